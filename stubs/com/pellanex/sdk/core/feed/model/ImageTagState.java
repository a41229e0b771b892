package com.pellanex.sdk.core.feed.model;

/** Stand-in for the vendor SDK's reading state of one wallpaper tag. */
public class ImageTagState {
    private Tag tag;
    private int readCount;
    private int totalCount;

    public ImageTagState(Tag tag) {
        this.tag = tag;
    }

    public Tag getTag() { return tag; }
    public int getReadCount() { return readCount; }
    public void setReadCount(int v) { readCount = v; }
    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int v) { totalCount = v; }
}
