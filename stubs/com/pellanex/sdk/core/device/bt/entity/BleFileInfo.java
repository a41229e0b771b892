package com.pellanex.sdk.core.device.bt.entity;

/** Stand-in for the vendor SDK's file to send or received: name without suffix, type, size, CRC and contents. */
public class BleFileInfo {
    /** File type codes and their name suffixes. */
    public static final String[] SUFFIXES = {"", ".txt", ".mp3", ".wav", ".jpg", ".png", ".bin", ".opus"};

    private final String fileName;
    private final int fileType;
    private final int fileSize;
    private final int crc;
    private final byte[] contents;

    public BleFileInfo(String fileName, int fileType, int fileSize, int crc, byte[] contents) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileSize = fileSize;
        this.crc = crc;
        this.contents = contents;
    }

    public String getFileName() { return fileName; }
    public int getFileType() { return fileType; }
    public String getFileTypeStr() { return fileType >= 0 && fileType < SUFFIXES.length ? SUFFIXES[fileType] : ""; }
    public int getFileSize() { return fileSize; }
    public int getCRC() { return crc; }
    public byte[] getFlieContents() { return contents; }

    @Override
    public String toString() {
        return "BleFileInfo{name=" + fileName + ", type=" + fileType + ", size=" + fileSize + ", crc=" + crc + "}";
    }
}
