package com.pellanex.sdk.core.feed.model;

/** Stand-in for the vendor SDK's feed item with the tag it was pulled for. */
public class ContentWithTag {
    private final Content content;
    private final String tagId;
    private final String tagName;

    public ContentWithTag(Content content, String tagId, String tagName) {
        this.content = content;
        this.tagId = tagId;
        this.tagName = tagName;
    }

    public Content getContent() { return content; }
    public String getTagId() { return tagId; }
    public String getTagName() { return tagName; }
}
