/*
 * Adds an offset to a string's hash and multiplies by the prime; int arithmetic wraps on overflow.
 */
package com.pritezo.fitcloud.sdk.internal.ability.base;

public final class HashUtils {
    public static int hashOf(String str, int base35, int prime) {
        return prime * (str.hashCode() + base35);
    }
}
