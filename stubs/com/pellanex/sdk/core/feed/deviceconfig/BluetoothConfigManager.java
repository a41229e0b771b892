package com.pellanex.sdk.core.feed.deviceconfig;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendor SDK's device feed settings. The device sends them (data type 18) as the
 * type byte and a JSON object of the same shape as {@link DevConfig}; until then the defaults hold.
 */
public class BluetoothConfigManager {
    private static final BluetoothConfigManager INSTANCE = new BluetoothConfigManager();
    private volatile DevConfig config = new DevConfig();

    public static BluetoothConfigManager getInstance() {
        return INSTANCE;
    }

    public DevConfig getConfig() {
        return config;
    }

    public void parseDevConfig(byte[] data) throws IOException {
        if (data == null || data.length < 2) {
            throw new IOException("device config too short");
        }
        try {
            DevConfig parsed = new Gson().fromJson(new String(data, 1, data.length - 1, StandardCharsets.UTF_8), DevConfig.class);
            if (parsed != null) config = parsed;
        } catch (RuntimeException e) {
            throw new IOException("device config unreadable", e);
        }
    }

    public static class DevConfig {
        public Text text = new Text();
        public Image wallpaper = new Image(320, 172);
        public AiImage aiImage = new AiImage();
        public AudioPlay audioPlay = new AudioPlay();
    }

    public static class Text {
        public int newsCount = 10;
        public int isTextSyncLowLatency = 0;
    }

    public static class Image {
        public int originalWidth;
        public int originalHeight;

        public Image(int w, int h) {
            originalWidth = w;
            originalHeight = h;
        }
    }

    public static class AiImage extends Image {
        public int maxStoreCount = 4;

        public AiImage() {
            super(320, 172);
        }
    }

    public static class AudioPlay {
        public int isSupportA2dp = 0;
    }
}
