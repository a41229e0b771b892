package com.pellanex.sdk.core.feed.model;

import java.util.Objects;

/** Stand-in for the vendor SDK's feed tag; two tags are the same tag when their ids are. */
public class Tag {
    private String tagId;
    private String tagName;

    public Tag(String tagId, String tagName) {
        this.tagId = tagId;
        this.tagName = tagName;
    }

    public String getTagId() { return tagId; }
    public String getTagName() { return tagName; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tag && Objects.equals(tagId, ((Tag) o).tagId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tagId);
    }
}
