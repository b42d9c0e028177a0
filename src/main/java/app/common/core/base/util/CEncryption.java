/*
 * Symmetric DES encryption of text. The constructor turns a key string into a SecretKey once. Each
 * encrypt call builds a new Cipher with that key and returns the result as Base64 text without
 * line breaks.
 */
package app.common.core.base.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 주어진 키(앞 8바이트)로 DES/ECB/PKCS5Padding 암호화하고 Base64 문자열로 돌려준다.
 */
public class CEncryption {

    public SecretKey secretKey;

    public CEncryption(String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // DESKeySpec reads the first 8 bytes of the UTF-8 key. A key shorter than 8 bytes throws
        // InvalidKeyException, and bytes past the eighth are ignored.
        secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
    }

    public String encrypt(String text) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        // PKCS5 padding rounds the output up to the next 8-byte block. A 5-byte input gives 8
        // bytes (12 Base64 characters), and an 8-byte input gives 16 bytes (24 characters).
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
