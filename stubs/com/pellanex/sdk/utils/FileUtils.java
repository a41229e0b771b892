/*
 * getFileRoot ignores its context; writeFile creates missing parent folders first and encodes
 * strings as UTF-8.
 */
package com.pellanex.sdk.utils;

import android.content.Context;

import com.pellanex.sdk.core.AiAgentSdk;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Stand-in for the vendor SDK's file helpers. The file root is the SDK's own folder. */
public final class FileUtils {
    public static String getFileRoot(Context context) {
        return AiAgentSdk.getInstance().getSdkPath();
    }

    public static boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static String readFileToString(File file, Charset charset) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    public static void writeFile(String path, String content) throws IOException {
        writeFile(path, content.getBytes(StandardCharsets.UTF_8));
    }

    public static void writeFile(String path, byte[] content) throws IOException {
        File f = new File(path);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
    }
}
