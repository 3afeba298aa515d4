/*
 * RSA helpers that take Base64 key strings. signMd5 signs text with an MD5withRSA signature from a
 * PKCS#8 private key. encryptWithPublicKey encrypts bytes with an X.509 public key and PKCS#1 v1.5
 * padding, splitting the input into 117-byte blocks through encryptInBlocks. A static block also
 * generates a 1024-bit key pair into keyMap at class load, printing and swallowing any error.
 */
package com.branovik.hearbysee.http;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCrypto {
    /**
     * The static block fills this with "publicKey" and "privateKey" entries; it stays empty if key
     * generation fails.
     */
    private static Map<String, Object> keyMap = new HashMap<String, Object>();

    /**
     * 静态块初始化密钥对
     */
    static {
        try {
            keyMap.putAll(generateKeyMap());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用私钥对信息生成数字签名
     *
     * @param content   待签名的数据
     * @param secretKey 私钥
     */
    public static String signMd5(String content, String secretKey) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {

        byte[] keyBytes = Base64.decode(secretKey, Base64.DEFAULT);
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateK = keyFactory.generatePrivate(pkcs8KeySpec);
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initSign(privateK);
        // getBytes uses the platform default charset, so signer and verifier must agree on it; the
        // DEFAULT Base64 result contains line breaks.
        signature.update(content.getBytes());
        byte[] bytes = signature.sign();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * 用公钥加密
     *
     * @param input     需加密的字
     * @param publicKey 公钥
     */
    public static String encryptWithPublicKey(byte[] input, String publicKey) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        //取得公钥
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicK = keyFactory.generatePublic(x509KeySpec);
        //对数据加密
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicK);
        // 117 is the PKCS#1 v1.5 limit for a 1024-bit key: 128 modulus bytes minus 11 bytes of
        // padding. Each block encrypts to a full modulus length, so for a 1024-bit key, 300 bytes
        // become blocks of 117, 117 and 66, giving 3 x 128 = 384 output bytes.
        byte[] result = encryptInBlocks(input, cipher, 117);
        return Base64.encodeToString(result, Base64.DEFAULT);
    }

    /**
     * 生成秘钥对
     *
     * @throws NoSuchAlgorithmException
     */
    private static Map<String, Object> generateKeyMap() throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        // The 1024-bit modulus matches the 117-byte block size used by encryptWithPublicKey.
        keyPairGenerator.initialize(1024);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        Map<String, Object> keyMap = new HashMap<String, Object>(2);
        keyMap.put("publicKey", publicKey);
        keyMap.put("privateKey", privateKey);
        return keyMap;
    }

    /**
     * 分块进行加密
     *
     * @param data
     * @param cipher
     * @param blocksize
     * @throws IOException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    private static byte[] encryptInBlocks(byte[] data, Cipher cipher, int blocksize) throws IOException,
            BadPaddingException, IllegalBlockSizeException {
        int len = data.length;
        ByteArrayOutputStream outPutStream = new ByteArrayOutputStream();

        byte enc[] = null;
        int i = 0;
        // i counts finished blocks; the loop ends once i * blocksize reaches len, so empty input
        // yields an empty array and the last block takes only the remainder.
        while (len - i * blocksize > 0) {
            if (len - i * blocksize > blocksize) {
                enc = cipher.doFinal(data, i * blocksize, blocksize);
            } else {
                enc = cipher.doFinal(data, i * blocksize, len - i * blocksize);
            }
            outPutStream.write(enc, 0, enc.length);
            i++;
        }
        byte[] bytes = outPutStream.toByteArray();
        outPutStream.close();
        return bytes;
    }
}
