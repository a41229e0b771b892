package com.pellanex.sdk.core.feed.model;

import java.util.List;

/** Stand-in for the vendor SDK's feed content answer: per tag, its date, total and items. */
public class ContentListResponse {
    private int code;
    private String msg;
    private List<TagContentGroup> results;

    public boolean isSuccess() { return code == 200 || code == 0; }
    public String getMsg() { return msg; }
    public List<TagContentGroup> getResults() { return results; }

    public TagContentGroup getFirstTagContent() {
        return results == null || results.isEmpty() ? null : results.get(0);
    }

    public static class TagContentGroup {
        private String tagId;
        private String date;
        private int total;
        private List<Content> contents;

        public String getTagId() { return tagId; }
        public String getDate() { return date; }
        public int getTotal() { return total; }
        public List<Content> getContents() { return contents; }
    }
}
