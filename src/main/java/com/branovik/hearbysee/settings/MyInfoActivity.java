package com.branovik.hearbysee.settings;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.branovik.hearbysee.R;
import com.branovik.hearbysee.RealmManager;
import com.branovik.hearbysee.c.EngineRecord;
import com.branovik.hearbysee.http.ThemeDataType;

import java.util.List;

/**
 * The signed-in user's profile: nickname, email and phone, and a picture taken with the camera or
 * picked from the gallery.
 */
public class MyInfoActivity extends AppCompatActivity {
    static final int REQUEST_CAMERA = 1;
    static final int REQUEST_GALLERY = 2;

    TextView etNickname;
    TextView etEmail;
    TextView etPhone;
    ThemeDataType.User userInfo = new ThemeDataType.User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView picture = new ImageView(this);
        picture.setImageResource(R.drawable.ic_launcher);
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

        List<EngineRecord> users = RealmManager.getRealm().where(EngineRecord.class).a("level", 1).b();
        if (!users.isEmpty()) {
            userInfo.userId = users.get(0).getName();
            userInfo.userNickname = users.get(0).getCode();
        }
        layout.post(new MyInfoTextUpdater(this));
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
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkPermissions();
        }
    }
}
