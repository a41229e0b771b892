package com.pellanex.sdk.core.device.bt.domain;

/** Stand-in for the vendor SDK's listed file: name, size, path and time of change. */
public class FileInfo {
    private final String name;
    private final long size;
    private final String path;
    private final long lastModified;

    public FileInfo(String name, long size, String path, long lastModified) {
        this.name = name;
        this.size = size;
        this.path = path;
        this.lastModified = lastModified;
    }

    public String getName() { return name; }
    public long getSize() { return size; }
    public String getPath() { return path; }
    public long getLastModified() { return lastModified; }
}
