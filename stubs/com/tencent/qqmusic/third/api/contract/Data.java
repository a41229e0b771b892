// Stand-in for the QQ Music OpenAPI SDK's Data models (a vendor AAR that can't be had): the song and
// folder that the app reads from the QQ Music app's JSON replies.
package com.tencent.qqmusic.third.api.contract;

public final class Data {
    private Data() {
    }

    public static class Song {
        private String id;
        private String mid;
        private String title;
        private Singer singer;
        private Album album;
        private long duration;

        public String getId() { return id; }
        public String getMid() { return mid; }
        public String getTitle() { return title; }
        public Singer getSinger() { return singer; }
        public Album getAlbum() { return album; }
        public long getDuration() { return duration; }
    }

    public static class Singer {
        private String id;
        private String name;

        public String getId() { return id; }
        public String getName() { return name; }
    }

    public static class Album {
        private String id;
        private String name;
        private String coverUri;

        public String getId() { return id; }
        public String getName() { return name; }
        public String getCoverUri() { return coverUri; }
    }

    public static class FolderInfo {
        private String id;
        private int type;
        private boolean isSongFolder;

        public void setId(String id) { this.id = id; }
        public void setType(int type) { this.type = type; }
        public void setSongFolder(boolean songFolder) { this.isSongFolder = songFolder; }
        public String getId() { return id; }
        public int getType() { return type; }
        public boolean isSongFolder() { return isSongFolder; }
    }
}
