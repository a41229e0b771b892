package com.pellanex.sdk.core.feed.model;

/** Stand-in for the vendor SDK's feed item: text, its audio and, for wallpapers, the image. */
public class Content {
    private String id;
    private String title;
    private String text;
    private String audioUrl;
    private String wallpaperUrl;

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getText() { return text; }
    public String getAudioUrl() { return audioUrl; }
    public String getWallpaperUrl() { return wallpaperUrl; }
}
