package com.pellanex.sdk.core.feed.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the vendor SDK's device image format: the image scaled to the target size, as a
 * 4-byte header (width and height, 2 bytes each, little-endian) and RGB565 pixels, little-endian,
 * row by row.
 */
public final class ImageConverter {
    public static void convertRgb565WithHeader(String inputPath, String outputPath, int width, int height) throws IOException {
        Bitmap src = BitmapFactory.decodeFile(inputPath);
        if (src == null) {
            throw new IOException("can't decode " + inputPath);
        }
        Bitmap bmp = Bitmap.createScaledBitmap(src, width, height, true);
        try (OutputStream out = new FileOutputStream(outputPath)) {
            out.write(new byte[]{(byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8)});
            byte[] row = new byte[width * 2];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int c = bmp.getPixel(x, y);
                    int v = ((c >> 8) & 0xF800) | ((c >> 5) & 0x07E0) | ((c >> 3) & 0x001F);
                    row[x * 2] = (byte) v;
                    row[x * 2 + 1] = (byte) (v >> 8);
                }
                out.write(row);
            }
        }
    }
}
