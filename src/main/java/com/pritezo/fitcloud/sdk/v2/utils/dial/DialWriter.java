package com.pritezo.fitcloud.sdk.v2.utils.dial;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import timber.log.Timber;

/**
 * Writes the pictures of a custom dial into a dial template file (.bin), the file the watch then
 * takes as a dial.
 * <p>
 * The template holds a header, a table of controls and the pictures (the layout
 * {@link GUIWriter} reads and writes). The background goes into the background control, the
 * preview into the preview control, the style module is moved to the chosen
 * {@link DialDrawer.Position}, and the dial's number (the screen code) is set when one is given.
 * Templates of devices with the GUI format ({@code gui}) keep the screen code in their header at
 * {@code 0x608} (3 bytes, low byte first), the older ones at {@link #LEGACY_SCREEN_CODE_OFFSET}
 * (2 bytes, low byte first). The check value is written last.
 * <p>
 * With {@link #setCopyFile(File)} the template is copied first and only the copy is written.
 */
public class DialWriter {

    private static final String TAG = "Fc#DialWriter";

    /** Where the header of an older (not 568x) template starts. */
    public static final int LEGACY_HEADER_OFFSET = 0x600;
    /** Where an older template keeps its screen code. */
    public static final int LEGACY_SCREEN_CODE_OFFSET = 0x6D0;
    /** Where the check value of an older template is kept (2 bytes, low byte first). */
    public static final int LEGACY_CRC_OFFSET = 0x20C;

    /** Which picture of the dial a writer error is about. */
    public enum ControlType {
        BACKGROUND, PREVIEW
    }

    /**
     * A dial could not be written. Codes: {@link #ERROR_FILE} the template cannot be read or
     * written, {@link #ERROR_BACKGROUND_SCALE} / {@link #ERROR_PREVIEW_SCALE} the picture could not
     * be scaled, {@link #ERROR_BACKGROUND_SIZE} / {@link #ERROR_PREVIEW_SIZE} the picture does not
     * have the size of its slot and scaling it is not allowed.
     */
    public static class WriterException extends Exception {
        public static final int ERROR_FILE = 1;
        public static final int ERROR_BACKGROUND_SCALE = 2;
        public static final int ERROR_BACKGROUND_SIZE = 3;
        public static final int ERROR_PREVIEW_SCALE = 4;
        public static final int ERROR_PREVIEW_SIZE = 5;

        private final int errorCode;

        public WriterException(int errorCode) {
            this(errorCode, null);
        }

        public WriterException(int errorCode, Throwable cause) {
            super("dial writer error " + errorCode, cause);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private final File binFile;
    private final Bitmap background;
    private final Bitmap preview;
    private final DialDrawer.Position position;
    private final boolean gui;
    private final int bgColor;
    private final int autoDimming;

    private File copyFile;
    private boolean autoScaleBackground;
    private boolean autoScalePreview;
    private Integer customDialNum;

    /**
     * @param gui         whether the device takes the GUI template format
     * @param bgColor     the low 4 bits of the background colour mode, with {@code autoDimming}
     * @param autoDimming the 24-bit dimming colour; 0 leaves the template's value
     */
    public DialWriter(File binFile, Bitmap background, Bitmap preview, DialDrawer.Position position,
                      boolean gui, int bgColor, int autoDimming) {
        this.binFile = binFile;
        this.background = background;
        this.preview = preview;
        this.position = position;
        this.gui = gui;
        this.bgColor = bgColor;
        this.autoDimming = autoDimming;
    }

    public DialWriter(File binFile, Bitmap background, Bitmap preview, DialDrawer.Position position, boolean gui) {
        this(binFile, background, preview, position, gui, 0, 0);
    }

    /** Writes into a copy of the template at {@code dest} instead of the template itself. */
    public void setCopyFile(File dest) {
        this.copyFile = dest;
    }

    /** Whether a background of another size than its slot may be scaled to the slot. */
    public void setAutoScaleBackground(boolean autoScale) {
        this.autoScaleBackground = autoScale;
    }

    /** Whether a preview of another size than its slot may be scaled to the slot. */
    public void setAutoScalePreview(boolean autoScale) {
        this.autoScalePreview = autoScale;
    }

    /** The number (screen code) the written dial takes. */
    public void setCustomDialNum(int customDialNum) {
        this.customDialNum = customDialNum;
    }

    /** Writes the dial; returns the file written (the copy when one is set). */
    public File execute() throws WriterException {
        File target = binFile;
        try {
            if (copyFile != null) {
                File parent = copyFile.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                Files.copy(binFile.toPath(), copyFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                target = copyFile;
            }
            try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
                int screenCode = gui && customDialNum != null ? customDialNum : 0;
                new GUIWriter().writeWatchFace(file, background, preview, position,
                        autoScaleBackground, autoScalePreview, screenCode, bgColor, autoDimming);
                if (!gui && customDialNum != null) {
                    byte[] code = {(byte) (customDialNum & 0xFF), (byte) ((customDialNum >> 8) & 0xFF)};
                    file.seek(LEGACY_SCREEN_CODE_OFFSET);
                    file.write(code);
                    check_crc16(file);
                }
            }
            Timber.tag(TAG).i("dial written: %s", target);
            return target;
        } catch (IOException e) {
            Timber.tag(TAG).w(e, "write dial failed");
            throw new WriterException(WriterException.ERROR_FILE, e);
        }
    }

    /**
     * The check value of an older template: CRC-16 ({@link GUIWriter#calcCrc16}) over everything
     * after its header ({@link #LEGACY_HEADER_OFFSET} to the end), written at
     * {@link #LEGACY_CRC_OFFSET}, low byte first. A file no longer than its header is left alone.
     */
    public static void check_crc16(RandomAccessFile file) throws IOException {
        long size = file.length();
        if (size <= LEGACY_HEADER_OFFSET) {
            Timber.tag(TAG).w("check_crc16: file too short (%d)", size);
            return;
        }
        byte[] data = new byte[(int) (size - LEGACY_HEADER_OFFSET)];
        file.seek(LEGACY_HEADER_OFFSET);
        file.readFully(data);
        int crc = GUIWriter.calcCrc16(data);
        file.seek(LEGACY_CRC_OFFSET);
        file.write(new byte[]{(byte) (crc & 0xFF), (byte) ((crc >> 8) & 0xFF)});
    }

    /** The unsigned 4-byte value at {@code offset}, low byte first. */
    public static long fourBytes2Long(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFFL)
                | ((bytes[offset + 1] & 0xFFL) << 8)
                | ((bytes[offset + 2] & 0xFFL) << 16)
                | ((bytes[offset + 3] & 0xFFL) << 24);
    }

    /** The unsigned 2-byte value at {@code offset}, low byte first. */
    public static int twoBytes2Int(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
    }

    /** The unsigned byte at {@code offset}. */
    public static short oneBytes2Short(byte[] bytes, int offset) {
        return (short) (bytes[offset] & 0xFF);
    }
}
