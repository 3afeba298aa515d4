/*
 * AES helpers: a generator of random 16-character alphanumeric keys, run once at class load into
 * randomKey, and a decryptor for Base64 text encrypted with AES in ECB mode with PKCS5 padding
 * through the Bouncy Castle provider. Decryption reports failure by returning null rather than
 * throwing.
 */
package com.branovik.hearbysee.http;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AESUtil{

    final static private Integer keySize = 128;

    static private String randomKey = null;

    final private static BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    static{
        randomKey = generateRandomKey();
    }

    public static String generateRandomKey(){
        StringBuilder sb = new StringBuilder();
        Random random = new SecureRandom();
        // keySize / 8 is 128 / 8 = 16 iterations of one character each, so the key is 16 ASCII
        // characters, or 16 bytes.
        for (int i = 0; i < (keySize / 8); i++) {
            int type = random.nextInt(3);
            switch (type) {
                case 0:
                    sb.append(random.nextInt(10));
                    break;
                case 1:
                    // 65 + nextInt(25) gives one of 25 capital letters starting at 'A'; case 2
                    // does the same from 'a' (97).
                    sb.append((char) (random.nextInt(25) + 65));
                    break;
                case 2:
                    sb.append((char) (random.nextInt(25) + 97));
                    break;
                default:
                    break;
            }
        }
        return sb.toString();
    }


    public static String decryptAes(String str,String k){

        try{
            byte[] canonicalBytes = Base64.decode(str, Base64.DEFAULT);
            Cipher Cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding",new BouncyCastleProvider());
            // The key bytes come straight from the string in the platform charset; AES takes only
            // 16, 24 or 32 bytes, and any other length throws from init and ends in the null
            // return.
            SecretKeySpec key_spec = new SecretKeySpec(k.getBytes(), "AES");
            Cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key_spec);
            byte[] decrypted = Cipher.doFinal(canonicalBytes);
            String res = new String(decrypted);
            return res;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
