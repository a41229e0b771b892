// Stand-in for the vendor's camera-capturer JNI library (com.shenju.cameracapturer, not served):
// its H.264 encoder, handed on to the pure-Java encoder of jcodec. Frames are encoded as given
// (rotation and mirroring are not applied); the bitrate and mode arguments are not used. Its dial
// maker packs a dial folder into one file (makeDialNative).
package com.shenju.cameracapturer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class OSIJni {

    private H264Encoder encoder;
    private int width;
    private int height;

    /** Opens an encoder for frames of width x height, a key frame every fps frames. */
    public int initEncoder(int width, int height, int bitrate, int fps, int mode) {
        this.width = width;
        this.height = height;
        encoder = H264Encoder.createH264Encoder();
        encoder.setKeyInterval(Math.max(1, fps));
        return 0;
    }

    /**
     * Encodes one I420 frame (planes y, u, v of width x height) into frameData. Returns 0, or -1
     * when no encoder is open.
     */
    public int runEncoder(byte[] y, byte[] u, byte[] v, int width, int height, int rotationDegrees,
                          FrameData frameData, boolean isFrontCamera) {
        if (encoder == null) {
            return -1;
        }
        Picture picture = Picture.create(width & ~1, height & ~1, ColorSpace.YUV420J);
        copyPlane(y, width, picture.getPlaneData(0), picture.getWidth(), picture.getHeight());
        copyPlane(u, width / 2, picture.getPlaneData(1), picture.getWidth() / 2, picture.getHeight() / 2);
        copyPlane(v, width / 2, picture.getPlaneData(2), picture.getWidth() / 2, picture.getHeight() / 2);
        VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture,
                ByteBuffer.allocate(encoder.estimateBufferSize(picture)));
        ByteBuffer data = frame.getData();
        frameData.frameData = new byte[data.remaining()];
        data.get(frameData.frameData);
        frameData.frameType = frame.isKeyFrame() ? 2 : 1;
        return 0;
    }

    public void closeEncoder() {
        encoder = null;
    }

    /**
     * Encodes the images of files (in order) as one H.264 stream of width x height into
     * outputPath. Returns 0, or -1 when an image can't be read or the file can't be written.
     */
    public int runEncoderFromImageList(List<String> files, String outputPath, int width, int height,
                                       int fps, int bitrate, int mode) {
        initEncoder(width, height, bitrate, fps, mode);
        try (FileOutputStream out = new FileOutputStream(outputPath)) {
            for (String file : files) {
                Bitmap bitmap = BitmapFactory.decodeFile(file);
                if (bitmap == null) {
                    return -1;
                }
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width & ~1, height & ~1, true);
                Picture picture = toPicture(scaled);
                VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture,
                        ByteBuffer.allocate(encoder.estimateBufferSize(picture)));
                ByteBuffer data = frame.getData();
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                out.write(bytes);
            }
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            closeEncoder();
        }
    }

    // jcodec keeps samples as value - 128 (full range, as in JPEG).
    private static void copyPlane(byte[] src, int srcStride, byte[] dst, int w, int h) {
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int index = row * srcStride + col;
                int value = index < src.length ? src[index] & 0xFF : 0;
                dst[row * w + col] = (byte) (value - 128);
            }
        }
    }

    /**
     * Packs the files of the dial folder [dir] into one dial file, little-endian: its whole length
     * (4), style (4), width and height (2 each), file count (2), then each file as its name length
     * (1), name, data length (4) and data; preview.jpg first, so that it is the file's first picture.
     */
    public byte[] makeDialNative(String dir, int width, int height, int style) {
        java.util.List<java.io.File> files = new java.util.ArrayList<>();
        java.util.ArrayDeque<java.io.File> folders = new java.util.ArrayDeque<>();
        folders.add(new java.io.File(dir));
        while (!folders.isEmpty()) {
            java.io.File[] children = folders.poll().listFiles();
            if (children == null) continue;
            java.util.Arrays.sort(children);
            for (java.io.File child : children) {
                if (child.isDirectory()) folders.add(child);
                else if (child.getName().equals("preview.jpg")) files.add(0, child);
                else files.add(child);
            }
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            ByteBuffer head = ByteBuffer.allocate(14).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            head.putInt(0).putInt(style).putShort((short) width).putShort((short) height).putShort((short) files.size());
            out.write(head.array());
            java.nio.file.Path root = new java.io.File(dir).toPath();
            for (java.io.File file : files) {
                byte[] name = root.relativize(file.toPath()).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
                out.write(name.length);
                out.write(name);
                out.write(ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
                out.write(data);
            }
            byte[] dial = out.toByteArray();
            ByteBuffer.wrap(dial).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(0, dial.length);
            return dial;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static Picture toPicture(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        Picture picture = Picture.create(w, h, ColorSpace.YUV420J);
        byte[] py = picture.getPlaneData(0);
        byte[] pu = picture.getPlaneData(1);
        byte[] pv = picture.getPlaneData(2);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = argb[row * w + col];
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                py[row * w + col] = (byte) (((77 * r + 150 * g + 29 * b + 128) >> 8) - 128);
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int i = (row / 2) * (w / 2) + col / 2;
                    pu[i] = (byte) ((-43 * r - 85 * g + 128 * b + 128) >> 8);
                    pv[i] = (byte) ((128 * r - 107 * g - 21 * b + 128) >> 8);
                }
            }
        }
        return picture;
    }
}
