package com.pellanex.sdk.utils;

import android.util.Base64;

/** Stand-in for the vendor SDK's Base64 helper (no line breaks). */
public final class Base64Tools {
    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
