/*
 * Folds an int into a running hash: adds it to base, then multiplies.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file;

public final class IntHashCombiner {
    public static int combine(int value, int base, int multiplier) {
        // Integer.hashCode returns the value itself, so combine(3, 10, 31) gives (10 + 3) * 31 =
        // 403.
        int hashcode = Integer.hashCode(value);
        return (base + hashcode) * multiplier;
    }
}
