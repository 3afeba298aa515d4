/*
 * Shows download and upload figures as text beside a traffic icon at the start of the view. Every
 * constructor chains to the three-argument one, which sizes the icon, sets small white text in a
 * font loaded from a bundled asset and shows zero for both values. Each later showSpeed call
 * replaces the whole text.
 */
package com.branovik.hearbysee.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.branovik.hearbysee.R;

/**
 * Show network uploading and downloading speeds.
 *
 */

public class NetworkSpeedView extends android.support.v7.widget.AppCompatTextView {

    public NetworkSpeedView(Context context) {
        this(context, null);
    }

    public NetworkSpeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkSpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Resources resources = this.getResources();

        // The icon side is 20 scaled pixels; at scaledDensity 2.0 that is a 40 px square, and the
        // cast drops any fraction.
        int icon_size = (int) (20 * resources.getDisplayMetrics().scaledDensity);

        trafficIcon = resources.getDrawable(R.drawable.ic_network_traffic, null);
        trafficIcon.setBounds(0, 0, icon_size, icon_size);

        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        this.setTextColor(0xffffffff);
        this.setTypeface(Typeface.createFromAsset(getResources().getAssets(),
                "SourceCodePro-Regular.ttf"));

        // The bounds set above are what this call uses, because setCompoundDrawables does not size
        // the drawable itself.
        this.setCompoundDrawables(trafficIcon, null, null, null);
        this.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        showSpeed(0, 0);
    }

    /**
     * Show the two speeds using the network speed format string.
     */
    public void showSpeed(int downKBytes, int upKBytes) {
        // Both values go in as format arguments to the network_speed_format resource, so that
        // string decides their order and layout.
        this.setText(this.getResources().getString(R.string.network_speed_format, downKBytes, upKBytes));
    }

    private Drawable trafficIcon;
}
