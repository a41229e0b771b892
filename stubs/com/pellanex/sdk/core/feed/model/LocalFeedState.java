package com.pellanex.sdk.core.feed.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the vendor SDK's stored feed state: tag states per type and the last tag sync. */
public class LocalFeedState {
    private List<TextTagState> newsTagStates = new ArrayList<>();
    private List<TextTagState> jokeTagStates = new ArrayList<>();
    private List<ImageTagState> wallpaperTagStates = new ArrayList<>();
    private String lastTagSyncTime;

    public List<TextTagState> getNewsTagStates() { return newsTagStates; }
    public void setNewsTagStates(List<TextTagState> v) { newsTagStates = v; }
    public List<TextTagState> getJokeTagStates() { return jokeTagStates; }
    public void setJokeTagStates(List<TextTagState> v) { jokeTagStates = v; }
    public List<ImageTagState> getWallpaperTagStates() { return wallpaperTagStates; }
    public void setWallpaperTagStates(List<ImageTagState> v) { wallpaperTagStates = v; }
    public String getLastTagSyncTime() { return lastTagSyncTime; }
    public void setLastTagSyncTime(String v) { lastTagSyncTime = v; }
}
