/*
 * Five file categories handled by the file transfer code.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file;

public enum FileType2 {
    MUSIC,
    RECORD,
    MAP,
    EBOOK,
    ALBUM;

    /**
     * Builds a fresh array of all five constants in declaration order on each call.
     */
    public static final FileType2[] createValues() {
        return new FileType2[]{MUSIC, RECORD, MAP, EBOOK, ALBUM};
    }
}
