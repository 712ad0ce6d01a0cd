/*
 * Both calls use NO_WRAP, so encode output has no line breaks and decode reads the same
 * single-line form.
 */
package com.garbelor.tourist.utils.security;

import android.util.Base64;

/**
 * Base64 text of bytes, on one line (no wrapping), as AES stores its cipher text.
 */
public final class Base64_2 {

    private Base64_2() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
