/*
 * Contract for looking up a string-to-string metadata map for the file identified by the md5
 * argument.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file;

import java.util.Map;

public interface FileMetadataReader {
    Map<String, String> readMetadata(String md5);
}
