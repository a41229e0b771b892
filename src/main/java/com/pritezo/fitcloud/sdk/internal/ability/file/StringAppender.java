/*
 * Appends an int and then a character to the given builder, which is changed in place, and returns
 * its full text.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file;

public final class StringAppender {
    public static String appendPair(StringBuilder sb, int value, char c) {
        sb.append(value);
        return sb.append(c).toString();
    }
}
