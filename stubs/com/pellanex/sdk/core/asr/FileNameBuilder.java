package com.pellanex.sdk.core.asr;

/** Stand-in for the vendor SDK's path and url joining. */
public final class FileNameBuilder {
    /** Joins a base and a path with exactly one '/' between them. */
    public static String build(String base, String path) {
        if (base == null) return path;
        if (path == null || path.isEmpty()) return base;
        boolean a = base.endsWith("/");
        boolean b = path.startsWith("/");
        if (a && b) return base + path.substring(1);
        if (!a && !b) return base + "/" + path;
        return base + path;
    }

    public static String buildPath(String... parts) {
        String out = "";
        for (String p : parts) {
            out = out.isEmpty() ? p : build(out, p);
        }
        return out;
    }

    public static String buildFileName(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            sb.append(p);
        }
        return sb.toString();
    }
}
