/*
 * Host part (stubs/host): an installed Android package is signed, and the package manager reports
 * its signing certificate. Robolectric installs the app unsigned, so this shadow reports the
 * certificate of this machine's debug signing (the bytes below) for the app's own package.
 * Registered in robolectric.properties.
 */
package com.branovik.hearbysee.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignedPackageManager extends ShadowApplicationPackageManager {
    static final byte[] DEBUG_CERTIFICATE = "CN=Android Debug,O=Android,C=US (this machine)".getBytes(StandardCharsets.US_ASCII);

    @Override
    @Implementation
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null) {
            info.signatures = new Signature[]{new Signature(DEBUG_CERTIFICATE)};
        }
        return info;
    }
}
