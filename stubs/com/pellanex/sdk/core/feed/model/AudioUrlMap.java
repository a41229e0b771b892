package com.pellanex.sdk.core.feed.model;

import java.util.HashMap;

/** Stand-in for the vendor SDK's map from feed item id to its audio url, for one feed type. */
public class AudioUrlMap {
    private int type;
    private HashMap<String, String> urlMap = new HashMap<>();

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public void setUrlMap(HashMap<String, String> urlMap) { this.urlMap = urlMap; }

    public String getUrl(String contentId) {
        return urlMap == null ? null : urlMap.get(contentId);
    }
}
