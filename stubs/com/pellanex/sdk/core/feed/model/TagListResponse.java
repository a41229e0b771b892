package com.pellanex.sdk.core.feed.model;

import java.util.List;

/** Stand-in for the vendor SDK's feed tag answer: the tags of each feed type. */
public class TagListResponse {
    private int code;
    private String msg;
    private List<TypeTagGroup> results;

    public boolean isSuccess() { return code == 200 || code == 0; }
    public String getMsg() { return msg; }
    public List<TypeTagGroup> getResults() { return results; }

    public static class TypeTagGroup {
        private String type;
        private List<Tag> tags;

        public String getType() { return type; }
        public List<Tag> getTags() { return tags; }
    }
}
