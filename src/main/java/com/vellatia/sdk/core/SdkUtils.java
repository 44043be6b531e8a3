/*
 * Stateless helpers for AES-decrypting Base64 text with a string key and for reading a whole
 * stream as UTF-8.
 */
package com.vellatia.sdk.core;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class SdkUtils {

    private SdkUtils() {
    }

    /**
     * The key's UTF-8 bytes must number 16, 24 or 32, or init throws InvalidKeyException; a wrong
     * key or altered data usually fails the padding check with BadPaddingException.
     */
    public static String decrypt(String data, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
    }

    public static String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decoding only after every chunk is collected keeps intact any multibyte UTF-8 character
        // that straddles a 1024-byte boundary; the stream is not closed here.
        return out.toString("UTF-8");
    }
}
