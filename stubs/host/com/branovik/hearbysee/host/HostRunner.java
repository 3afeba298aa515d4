/*
 * Host part (stubs/host): runs the app under Robolectric as the phone would. Android supplies
 * BouncyCastle as a security provider (the app's AES/CBC/PKCS7Padding needs it); the JVM does not,
 * so it is registered here, once, before any app code runs.
 */
package com.branovik.hearbysee.host;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

public class HostRunner extends RobolectricTestRunner {
    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
