package com.pellanex.sdk.core.feed.utils;

import com.pellanex.sdk.core.feed.model.Content;
import com.pellanex.sdk.core.feed.model.ContentWithTag;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-in for the vendor SDK's text feed file for the device: the feed type (1 byte), the item
 * count (2 bytes), then per item its id, tag name, title and text, each as a 2-byte length and
 * UTF-8 bytes; all numbers little-endian.
 */
public final class TextBinConveter {
    private static final TextBinConveter INSTANCE = new TextBinConveter();

    public static TextBinConveter getInstance() {
        return INSTANCE;
    }

    public static byte[] convertToBinary(int fileType, List<ContentWithTag> items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(fileType);
        int n = items == null ? 0 : items.size();
        out.write(n);
        out.write(n >> 8);
        for (int i = 0; i < n; i++) {
            ContentWithTag item = items.get(i);
            Content c = item.getContent();
            field(out, c == null ? null : c.getId());
            field(out, item.getTagName());
            field(out, c == null ? null : c.getTitle());
            field(out, c == null ? null : c.getText());
        }
        return out.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, String s) {
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        int len = Math.min(b.length, 0xFFFF);
        out.write(len);
        out.write(len >> 8);
        out.write(b, 0, len);
    }
}
