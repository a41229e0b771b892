package com.pellanex.sdk.core.feed.model;

/** Stand-in for the vendor SDK's reading state of one text tag. */
public class TextTagState {
    private Tag tag;
    private int readCount;
    private int totalCount;
    private int readPageNum;
    private int currentPageReadCount;
    private String cloudUpdateDate;

    public TextTagState(Tag tag) {
        this.tag = tag;
    }

    public Tag getTag() { return tag; }
    public int getReadCount() { return readCount; }
    public void setReadCount(int v) { readCount = v; }
    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int v) { totalCount = v; }
    public int getReadPageNum() { return readPageNum; }
    public void setReadPageNum(int v) { readPageNum = v; }
    public int getCurrentPageReadCount() { return currentPageReadCount; }
    public void setCurrentPageReadCount(int v) { currentPageReadCount = v; }
    public String getCloudUpdateDate() { return cloudUpdateDate; }
    public void setCloudUpdateDate(String v) { cloudUpdateDate = v; }

    /** Reading starts again from the first item (the total and date stay). */
    public void resetState() {
        readCount = 0;
        readPageNum = 0;
        currentPageReadCount = 0;
    }
}
