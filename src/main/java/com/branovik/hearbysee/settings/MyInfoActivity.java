/*
 * onCreate builds the screen in code, takes the user id and nickname from the stored records, and
 * asks the backend for the profile. onResult fills the fields, and when the profile names an image
 * it loads it through HttpManager. That bitmap comes back through onResult as well. Every call
 * goes through request, which seals the payload for the server. A picture from the camera or the
 * gallery comes back in onActivityResult, where it is shown and uploaded. Leaving the screen saves
 * any changed fields.
 */
package com.branovik.hearbysee.settings;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.branovik.hearbysee.AppPreferences;
import com.branovik.hearbysee.R;
import com.branovik.hearbysee.RealmManager;
import com.branovik.hearbysee.c.EngineRecord;
import com.branovik.hearbysee.http.AESUtil;
import com.branovik.hearbysee.http.HttpManager;
import com.branovik.hearbysee.http.RsaCrypto;
import com.branovik.hearbysee.http.ThemeDataType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The signed-in user's profile: nickname, email and phone, and a picture taken with the camera or
 * picked from the gallery. The backend gives it (command 2); a new picture goes up (command 4) and
 * changed fields are saved on leaving (command 3).
 */
public class MyInfoActivity extends AppCompatActivity implements HttpManager.ResultListener {
    /**
     * Also used as the permission request code, so onRequestPermissionsResult can match the camera
     * grant.
     */
    static final int REQUEST_CAMERA = 1;
    static final int REQUEST_GALLERY = 2;

    TextView etNickname;
    TextView etEmail;
    TextView etPhone;
    /**
     * The last values known from the backend, compared with the fields in onPause to decide
     * whether to save.
     */
    ThemeDataType.User userInfo = new ThemeDataType.User();
    private ImageView picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        picture = new ImageView(this);
        picture.setImageResource(R.drawable.ic_launcher);
        // Each tap builds a new PopupMenu from the my_info menu resource. Its item-click and
        // dismiss listeners are both given this activity.
        picture.setOnClickListener(view -> {
            PopupMenu menu = new PopupMenu(this, view);
            menu.getMenuInflater().inflate(R.menu.my_info, menu.getMenu());
            menu.setOnMenuItemClickListener(new MyInfoMenuItemClickListener(this));
            menu.setOnDismissListener(new MyInfoMenuDismissListener(this));
            menu.show();
        });
        etNickname = new EditText(this);
        etEmail = new EditText(this);
        etPhone = new EditText(this);
        layout.addView(picture);
        layout.addView(etNickname);
        layout.addView(etEmail);
        layout.addView(etPhone);
        setContentView(layout);

        // Takes the first EngineRecord with level 1: its name becomes userId and its code the
        // nickname. If there is none, userId stays null.
        List<EngineRecord> users = RealmManager.getRealm().where(EngineRecord.class).equalTo("level", 1).findAll();
        if (!users.isEmpty()) {
            userInfo.userId = users.get(0).getName();
            userInfo.userNickname = users.get(0).getCode();
        }
        // Posted so it runs on the UI thread after onCreate returns.
        layout.post(new MyInfoTextUpdater(this));
        HttpManager.getInstance().setResultListener(this);
        request((byte) 2, new JSONObject());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Example: a stored null email and an empty field count as unchanged, so nothing is sent.
        // Typing anything into any one field sends all three.
        if (changed(etNickname, userInfo.userNickname) || changed(etEmail, userInfo.userEmail) || changed(etPhone, userInfo.userPhone)) {
            userInfo.userNickname = etNickname.getText().toString();
            userInfo.userEmail = etEmail.getText().toString();
            userInfo.userPhone = etPhone.getText().toString();
            try {
                request((byte) 3, new JSONObject().put("userNickname", userInfo.userNickname)
                        .put("userEmail", userInfo.userEmail).put("userPhone", userInfo.userPhone));
            } catch (JSONException e) {
                Log.w("MyInfoActivity", e);
            }
        }
    }

    private static boolean changed(TextView field, String stored) {
        // A null stored value is compared as "", so an empty field matches it.
        return !field.getText().toString().equals(stored == null ? "" : stored);
    }

    /** Sends the command for this user with a fresh reply key, sealed and signed as the backend reads it. */
    private void request(byte cmd, JSONObject payload) {
        // A new key for every call. It goes inside the encrypted payload and also to
        // requestByCommand.
        String aesKey = AESUtil.generateRandomKey();
        try {
            // org.json drops a key that is put with null, so a null userId leaves "userId" out of
            // the payload.
            payload.put("userId", userInfo.userId).put("aesKey", aesKey);
            String data = RsaCrypto.encryptWithPublicKey(payload.toString().getBytes(), AppPreferences.getServerPublicKey(this));
            // The signature covers the encrypted string, not the plain payload.
            JSONObject body = new JSONObject().put("data", data).put("sign", RsaCrypto.signMd5(data, AppPreferences.getRsaPrivateKey(this)));
            HttpManager.getInstance().requestByCommand(cmd, body.toString(), aesKey);
        } catch (Exception e) {
            Log.w("MyInfoActivity", e);
        }
    }

    @Override
    public void onResult(byte cmd, ThemeDataType.ErrorMsg msg, String data, Bitmap bitmap) {
        // A bitmap answer is handled first, so msg is not read for it.
        if (bitmap != null) {
            picture.setImageBitmap(bitmap);
        } else if (!"1".equals(msg.code)) {
            Toast.makeText(this, msg.msg + "," + getString(R.string.hint_error_code) + msg.code, Toast.LENGTH_SHORT).show();
        } else if (cmd == 2 && data != null) {
            ThemeDataType.User user = HttpManager.JsonParser.fromJson(data, ThemeDataType.User.class);
            userInfo.userNickname = user.userNickname;
            userInfo.userEmail = user.userEmail;
            userInfo.userPhone = user.userPhone;
            new MyInfoTextUpdater(this).run();
            if (!TextUtils.isEmpty(user.userImage)) {
                // The image arrives later in onResult as a bitmap.
                HttpManager.getInstance().loadBitmap((byte) 2, user.userImage);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result is ignored.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        try {
            // Without EXTRA_OUTPUT the camera returns only a thumbnail in the "data" extra. The
            // gallery image is decoded in full from its content URI.
            Bitmap bitmap = requestCode == REQUEST_CAMERA ? (Bitmap) data.getExtras().get("data")
                    : MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            picture.setImageBitmap(bitmap);
            // NO_WRAP keeps the Base64 text free of line breaks inside the JSON.
            request((byte) 4, new JSONObject().put("userImage", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
        } catch (Exception e) {
            Log.w("MyInfoActivity", e);
        }
    }

    void checkPermissions() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant calls checkPermissions again, which now opens the camera. A denial does nothing.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkPermissions();
        }
    }
}
