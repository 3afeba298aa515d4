package com.branovik.hearbysee.util;

import android.content.Context;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The native library is loaded when the class initializes. The no-key and no-IV overloads take
 * their key and IV from native code.
 */
public class AESUtils {
    static {
        System.loadLibrary("host");
    }

    public static native boolean initAlgorithm(Context context, String path);

    private static native byte[] nativeGetKey();

    private static native byte[] nativeGetIV();

    public static byte[] decrypt(byte[] cipherText) {
        return decrypt(cipherText, nativeGetKey());
    }

    public static byte[] decrypt(byte[] cipherText, byte[] key) {
        return decrypt(cipherText, key, nativeGetIV());
    }

    /**
     * The transformation is AES in CBC mode with PKCS7 padding. The key length must be one AES
     * accepts, and the IV must be 16 bytes, or init throws.
     */
    public static byte[] decrypt(byte[] cipherText, byte[] key, byte[] iv) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES/CBC/PKCS7Padding");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));

            return cipher.doFinal(cipherText);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException |
                InvalidKeyException | BadPaddingException | IllegalBlockSizeException |
                InvalidAlgorithmParameterException e) {
            Log.e("AESUtils", "Exception @ Decrypt", e);
        }
        // Null means any listed crypto failure, including a wrong key or corrupted ciphertext (bad
        // padding). Callers must check for it.
        return null;
    }

    public static byte[] encrypt(byte[] clearText) {
        return encrypt(clearText, nativeGetKey());
    }

    public static byte[] encrypt(byte[] clearText, byte[] key) {
        return encrypt(clearText, key, nativeGetIV());
    }

    public static byte[] encrypt(byte[] clearText, byte[] key, byte[] iv) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES/CBC/PKCS7Padding");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));

            return cipher.doFinal(clearText);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException |
                InvalidKeyException | BadPaddingException | IllegalBlockSizeException |
                InvalidAlgorithmParameterException e) {
            Log.e("AESUtils", "Exception @ Encrypt", e);
        }
        return null;
    }
}
