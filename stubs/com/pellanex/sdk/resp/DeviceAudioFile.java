/*
 * Name and size come from the constructor; id, type and channel stay null or zero until set.
 */
package com.pellanex.sdk.resp;

/** Stand-in for the vendor SDK's audio file kept on the device. */
public class DeviceAudioFile {
    private String fileName;
    private long fileSize;
    private byte[] fileId;
    private int fileType;
    private int fileChannel;

    public DeviceAudioFile(String fileName, long fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public String getFileName() { return fileName; }
    public long getFileSize() { return fileSize; }
    public byte[] getFileId() { return fileId; }
    public void setFileId(byte[] fileId) { this.fileId = fileId; }
    public int getFileType() { return fileType; }
    public void setFileType(int fileType) { this.fileType = fileType; }
    public int getFileChannel() { return fileChannel; }
    public void setFileChannel(int fileChannel) { this.fileChannel = fileChannel; }
}
