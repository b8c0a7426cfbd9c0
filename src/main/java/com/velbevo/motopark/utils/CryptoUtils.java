/*
 * Turns a Base64 response body back into UTF-8 text in one static call. The 16-byte AES key and IV
 * come from the two constants' UTF-8 bytes.
 */
package com.velbevo.motopark.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decodes the server's responses: AES/CBC/PKCS5Padding over Base64 text.
 */
public class CryptoUtils {

    public static final String KEY = "mp4rk-r3sp0nse-k";
    public static final String IV = "mp4rk-r3sp0nse-v";

    public static String decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(IV.getBytes("UTF-8")));
        // Whitespace is trimmed before Base64 decoding. Bad padding makes doFinal throw, and
        // decrypt passes that to its caller.
        return new String(cipher.doFinal(Base64.decode(text.trim(), Base64.DEFAULT)), "UTF-8");
    }
}
