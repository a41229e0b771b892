/*
 * Appends the decimal id to the prefix, e.g. "dev" and 7 give "dev7".
 */
package com.pritezo.fitcloud.sdk.internal.ability.base;

public final class KeyBuilder {
    public static String buildKey(String prefix, int id) {
        return new StringBuilder(prefix).append(id).toString();
    }
}
