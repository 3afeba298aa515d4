/*
 * RSA helpers for raw key strings. parsePrivateKey and parsePublicKey decode Base64 PKCS#8 and
 * X.509 bytes into key objects. encrypt splits data into chunks sized from the public key's
 * modulus and encrypts each chunk with PKCS#1 v1.5 padding. The checked exceptions each method
 * lists are logged under the "RSA" tag and turned into a null return.
 */
package com.branovik.hearbysee.http;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaUtil{
    public static RSAPrivateKey parsePrivateKey(String key) {
        // A string that Base64.decode rejects throws IllegalArgumentException, which the catch
        // below does not cover.
        byte[] keyBytes = Base64.decode(key, Base64.NO_PADDING | Base64.NO_WRAP);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            return (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            Log.e("RSA", "Exception @ Parse Key", ex);
        }
        return null;
    }

    public static RSAPublicKey parsePublicKey(String key) {
        byte[] keyBytes = Base64.decode(key, Base64.NO_PADDING | Base64.NO_WRAP);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            Log.e("RSA", "Exception @ Parse Key", ex);
        }
        return null;
    }

    public static byte[] encrypt(byte[] src, RSAPublicKey pub) {
        if (src == null || pub == null) {
            return null;
        }
        // PKCS#1 v1.5 padding takes 11 bytes of each block, so a 2048-bit key allows 256 - 11 =
        // 245 plaintext bytes per chunk.
        int inputLen = pub.getModulus().bitLength() / 8 - 11;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pub);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int offset = 0;
            byte[] cache;

            // 对数据分段进行加密
            while (offset < src.length) {
                int remain = src.length - offset;
                cache = cipher.doFinal(src, offset, Math.min(remain, inputLen));
                if (cache != null) {
                    out.write(cache);
                }
                // offset advances a full chunk even after a short final chunk, which simply ends
                // the loop; 500 bytes with a 2048-bit key encrypt as 245, 245 and 10, giving 3 x
                // 256 = 768 output bytes.
                offset += inputLen;
            }
            return out.toByteArray();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | IOException ex) {
            Log.e("RSA", "Exception @ Encrypt", ex);
        }
        return null;
    }
}
