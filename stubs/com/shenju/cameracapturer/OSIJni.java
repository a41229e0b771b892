// Stand-in for the vendor's camera-capturer JNI library (com.shenju.cameracapturer, not served):
// its H.264 encoder, handed on to the pure-Java encoder of jcodec. Frames are encoded as given
// (rotation and mirroring are not applied); the bitrate and mode arguments are not used. Its dial
// maker (makeDialNative) packs a dial directory in a plain format of the stand-in's own.
package com.shenju.cameracapturer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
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

    /**
     * Packs a dial directory (its config file and images) into one dial file and returns its
     * bytes, or null when dialDir is not a directory or can't be read. The vendor's dial format is
     * not known; the stand-in's is plain: "SJDL", then width, height, style and the file count
     * (big-endian ints), then each file under dialDir by its relative path in order: the path's
     * length (2 bytes), the path (UTF-8), the data's length (4 bytes), the data.
     */
    public byte[] makeDialNative(String dialDir, int width, int height, int style) {
        File root = new File(dialDir);
        if (!root.isDirectory()) {
            return null;
        }
        List<File> files = new ArrayList<>();
        collectFiles(root, files);
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, (a, b) -> names.get(a).compareTo(names.get(b)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.write("SJDL".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(style);
            out.writeInt(files.size());
            for (int i : order) {
                byte[] name = names.get(i).getBytes(StandardCharsets.UTF_8);
                byte[] data = Files.readAllBytes(files.get(i).toPath());
                out.writeShort(name.length);
                out.write(name);
                out.writeInt(data.length);
                out.write(data);
            }
        } catch (IOException e) {
            return null;
        }
        return bytes.toByteArray();
    }

    private static void collectFiles(File dir, List<File> into) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, into);
            } else {
                into.add(child);
            }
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
