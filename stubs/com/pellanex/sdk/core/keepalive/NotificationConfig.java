package com.pellanex.sdk.core.keepalive;

import android.app.NotificationManager;

/** Stand-in for the vendor SDK's foreground-service notification settings, made by its Builder. */
public class NotificationConfig {
    private final String channelId;
    private final String channelName;
    private final int importance;
    private final int iconResId;
    private final String title;
    private final String content;

    private NotificationConfig(Builder b) {
        channelId = b.channelId;
        channelName = b.channelName;
        importance = b.importance;
        iconResId = b.iconResId;
        title = b.title;
        content = b.content;
    }

    public String getChannelId() { return channelId; }
    public String getChannelName() { return channelName; }
    public int getImportance() { return importance; }
    public int getIconResId() { return iconResId; }
    public String getTitle() { return title; }
    public String getContent() { return content; }

    public static class Builder {
        private String channelId;
        private String channelName;
        private int importance = NotificationManager.IMPORTANCE_LOW;
        private int iconResId;
        private String title;
        private String content;

        public Builder setChannelId(String v) { channelId = v; return this; }
        public Builder setChannelName(String v) { channelName = v; return this; }
        public Builder setImportance(int v) { importance = v; return this; }
        public Builder setIconResId(int v) { iconResId = v; return this; }
        public Builder setTitle(String v) { title = v; return this; }
        public Builder setContent(String v) { content = v; return this; }

        public NotificationConfig build() {
            return new NotificationConfig(this);
        }
    }
}
