/*
 * Builds a translucent vertical panel in code: a horizontal level bar, the source and translation
 * texts, and a send-or-cancel hint. Final pieces of text build up in two builders, while the
 * latest interim pair is held apart and shown after them, so each refresh writes final plus
 * interim. clearText empties both for a new session, and setVolumeLevel posts its update to the
 * main thread.
 */
package com.branovik.hearbysee.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branovik.hearbysee.R;

/**
 * The overlay shown while the audio button is held: the input level, the recognized text (final
 * lines kept, the interim line replaced) with its translation, and whether releasing sends or
 * cancels.
 */
public class AudioInputView extends LinearLayout {
    private final ProgressBar level;
    private final TextView sourceView;
    private final TextView translationView;
    private final TextView hintView;
    /**
     * The final source and translation builders grow in step, and an interim pair never enters
     * them.
     */
    private final StringBuilder finalSource = new StringBuilder();
    private final StringBuilder finalTranslation = new StringBuilder();
    private String interimSource = "";
    private String interimTranslation = "";
    private boolean showTranslation;

    public AudioInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xCC000000);
        level = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Full scale is 32768, the magnitude of the most negative signed 16-bit value, so a peak
        // of 16384 fills half the bar.
        level.setMax(32768);
        sourceView = new TextView(context);
        translationView = new TextView(context);
        hintView = new TextView(context);
        sourceView.setTextColor(Color.WHITE);
        translationView.setTextColor(Color.LTGRAY);
        addView(level, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(sourceView);
        addView(translationView);
        addView(hintView);
        // Sets the first hint and hides the translation until a caller turns it on.
        setWillCancel(false);
        setShowTranslation(false);
    }

    public void setWillCancel(boolean willCancel) {
        hintView.setText(willCancel ? R.string.audio_input_release_cancel : R.string.audio_input_release_send);
        // Red for cancel, green for send, written as ARGB.
        hintView.setTextColor(willCancel ? 0xFFFF5252 : 0xFF69F0AE);
    }

    public void clearText() {
        finalSource.setLength(0);
        finalTranslation.setLength(0);
        interimSource = "";
        interimTranslation = "";
        refresh();
    }

    public void setShowTranslation(boolean show) {
        showTranslation = show;
        // Only visibility changes here; the text itself is shown again at the next refresh.
        translationView.setVisibility(show ? VISIBLE : GONE);
    }

    public void appendText(String text, boolean interim) {
        // Passes a null translation, which appendTexts turns into an empty string.
        appendTexts(text, null, interim);
    }

    /** An interim pair replaces the last interim pair; a final pair is kept. */
    public void appendTexts(String source, String translation, boolean interim) {
        if (interim) {
            interimSource = source == null ? "" : source;
            interimTranslation = translation == null ? "" : translation;
        } else {
            // Nulls become empty strings so the text never shows "null". Pieces are joined with no
            // separator, so "hello " then "world" reads "hello world" only because the first piece
            // ends in a space.
            finalSource.append(source == null ? "" : source);
            finalTranslation.append(translation == null ? "" : translation);
            // A final result takes the place of the interim one it completes, and clearing the
            // interim text here keeps it from showing twice.
            interimSource = "";
            interimTranslation = "";
        }
        refresh();
    }

    /** May be called off the main thread. */
    public void setVolumeLevel(int peak) {
        // post runs the update on the UI thread, where the ProgressBar must be changed.
        post(() -> level.setProgress(peak));
    }

    private void refresh() {
        sourceView.setText(finalSource + interimSource);
        translationView.setText(finalTranslation + interimTranslation);
        // Visibility is set again, so text set while the translation is off stays hidden.
        translationView.setVisibility(showTranslation ? VISIBLE : GONE);
    }
}
