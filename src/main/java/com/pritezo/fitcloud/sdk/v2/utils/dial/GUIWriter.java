/*
 * Updates a watch-face binary in place, replacing its background and preview images with caller
 * bitmaps and then rewriting the checksum. writeWatchFace first detects one of two header layouts,
 * then walks the control table. For each background or preview control it finds the image's index
 * entry, then fits the bitmap to the stored size, rotation and pixel format. It writes the pixels
 * back in that format: row-addressed, contiguous, BMP or PAR. Module controls have their position
 * copied from a slot chosen by the Position argument. The WatchFaceOffset_t, WatchFaceControl_t
 * and Module_t classes parse the fixed-size records the walk relies on, and the checksum step must
 * run last because it covers the bytes written before it.
 */
package com.pritezo.fitcloud.sdk.v2.utils.dial;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.galvozo.abpartool.ParTool;
import com.galvozo.abpartool.utils.ImageUtils;
import com.pritezo.fitcloud.sdk.v2.utils.palette.PaletteData;
import com.pritezo.fitcloud.sdk.v2.utils.palette.PaletteParser;
import com.pritezo.wearkit.base.io.FileRandomAccess;
import com.pritezo.wearkit.base.io.IORandomAccess;
import com.pritezo.wearkit.base.utils.BytesUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import timber.log.Timber;

public class GUIWriter {

    public static final String TAG = "Fc#GUIWriter";

    /**
     * 568x format: CRC-16 (poly = 0x8005, init = 0, xorout = 0) over the data from 1kB to the end of the file,
     * the result is written at offset 0x10.
     */
    public static void check_crc16_568x(RandomAccessFile file) throws IOException {
        long size = file.length();
        Timber.tag(TAG).w("check_crc16 fileSize:%d", size);
        // The file must be at least 1024 bytes long; for a shorter file the array length is
        // negative and NegativeArraySizeException is thrown before anything is read.
        byte[] dialData = new byte[(int) (size - 1024)];
        file.seek(1024);
        file.readFully(dialData, 0, dialData.length);
        int crc = calcCrc16(dialData);

        // Only the low 16 bits of the result are stored, low byte first, so a CRC of 0x8005 lands
        // at offset 16 as 05 80.
        byte[] crcBytes = new byte[2];
        crcBytes[0] = (byte) (crc & 0xff);
        crcBytes[1] = (byte) ((crc >> 8) & 0xff);
        file.seek(16);
        file.write(crcBytes);
    }

    /**
     * Bitwise MSB-first CRC: each byte is XORed into bits 8..15, then eight shifts each apply the
     * polynomial when bit 15 was set before the shift. Bits shifted above bit 15 are never masked
     * off but never feed back, so only the low 16 bits are the CRC. Example: the single byte 0x01
     * gives 0x0100, reaches 0x8000 after seven shifts, and the eighth gives 0x10000 ^ 0x8005, so
     * the low 16 bits are 0x8005.
     */
    public static int calcCrc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                int msb = crc & 0x8000;
                crc <<= 1;
                if (msb == 0x8000) {
                    crc ^= 0x8005;
                }
            }
        }
        Timber.tag(TAG).w("get checksum16 = 0x%04X", crc);
        return crc;
    }

    /**
     * Returns the same instance when degrees is a multiple of 360 (within 0.0001), otherwise a new
     * filtered bitmap. A 90-degree turn of a 240x280 bitmap yields 280x240, and a null degrees
     * fails on unboxing.
     */
    public static Bitmap rotateBitmap(Bitmap origin, Float degrees) {
        if (Math.abs(degrees % 360) < 0.0001f) {
            return origin;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
    }

    /**
     * Value of the control byte that marks a module control, whose position writeWatchFace may
     * move.
     */
    public static final int WF_C_MODULE = 9;

    /**
     * Control byte values that select the background (only together with module 0) and the preview
     * (only together with TYPE_PREVIEW).
     */
    public static final int CONTROL_BACKGROUND = 0;
    public static final int CONTROL_PREVIEW = 6;

    public static final int TYPE_PREVIEW = 1;

    /**
     * Static, so one shape is shared by every GUIWriter; it must be set before writeWatchFace for
     * the preview mask to use it.
     */
    public static boolean shapeIsCircle;
    /**
     * Shape size and corner radius of the preview mask; a width or height of 0 or less turns the
     * mask off.
     */
    public static int shapeW, shapeH, shapeCorner;

    /**
     * Each control is handled in table order, writing straight into the file, so an exception part
     * way leaves earlier images already written and the checksum not updated. WriterException
     * codes are 3 or 5 when the size or format does not match and scaling is not allowed, and 2 or
     * 4 when scaling fails, the first of each pair being for the background.
     */
    public void writeWatchFace(RandomAccessFile file, //
                               Bitmap bitmapBackground, Bitmap bitmapPreview, DialDrawer.Position position, boolean gpsShow, boolean expandPreview, //
                               int previewBg, int bgColor, int autoDimming) throws IOException, DialWriter.WriterException {

        // Scratch buffer reused for every header read and small write below; at most 32 bytes of
        // it are used at once.
        byte[] byte_four = new byte[64];

        // "PRITEZO" magic with matching file size marks the 568x format
        file.seek(0);
        file.read(byte_four, 0, 32);
        boolean is568x = false;
        if (byte_four[0] == 'T' && byte_four[1] == 'O' && byte_four[2] == 'P' && byte_four[3] == 'S' && byte_four[4] == 'T' && byte_four[5] == 'E' && byte_four[6] == 'P') {
            // The 4-byte size field at offset 12 must also equal the actual file length, otherwise
            // the file is handled as the legacy layout.
            if (BytesUtil.bytes2Int(byte_four, 12, 4, false) == file.length())
                is568x = true;
        }
        Timber.tag(TAG).i("is568x:%b", is568x);
        // Every address read from the file is relative to this base, so openOffset is added to
        // each seek below.
        int openOffset = is568x ? 1024 : DialWriter.LEGACY_HEADER_OFFSET;

        // Location of the offset table, relative to openOffset.
        file.seek(openOffset + 16);
        file.read(byte_four, 0, 4); //get addr_offset  4byte
        long addr_offset = DialWriter.fourBytes2Long(byte_four, 0);

        file.seek(openOffset + 32);
        file.read(byte_four, 0, 4);
        // Width and height are two 2-byte fields at +32 and +34.
        int lcd_width = DialWriter.twoBytes2Int(byte_four, 0);
        int lcd_height = DialWriter.twoBytes2Int(byte_four, 2);

        file.seek(openOffset + 38);
        file.read(byte_four, 0, 1);
        // Platform value 4 later selects the rawToParv3 conversion for PAR images.
        int platform = DialWriter.oneBytes2Short(byte_four, 0);

        int rotate = 0;
        // Only the 568x header has a rotation byte; it counts quarter turns, so 1 rotates images
        // by 90 degrees.
        if (is568x) {
            file.seek(openOffset + 39);
            file.read(byte_four, 0, 1);
            rotate = DialWriter.oneBytes2Short(byte_four, 0);
        }

        Timber.tag(TAG).i("addr_offset:%d  lcd_width:%d  lcd_height:%d  rotate=%d  platform=%d",  //
                addr_offset, lcd_width, lcd_height, rotate, platform);

        // createFromFile reads from the current file position, so this seek must come first.
        file.seek(addr_offset + openOffset);
        WatchFaceOffset_t watchFace568Offset = WatchFaceOffset_t.createFromFile(file);

        Timber.tag(TAG).i(watchFace568Offset.toString());
        // WatchFaceOffset_t.toString leaves out the module array, so the four slots are logged one
        // by one.
        Timber.tag(TAG).i(watchFace568Offset.module[0].toString());
        Timber.tag(TAG).i(watchFace568Offset.module[1].toString());
        Timber.tag(TAG).i(watchFace568Offset.module[2].toString());
        Timber.tag(TAG).i(watchFace568Offset.module[3].toString());

        // first byte: high nibble 0xA plus the low nibble of bgColor, then a 24-bit color
        if (bgColor != 0 && autoDimming != 0) {
            // Example: bgColor 0x5 and autoDimming 0x123456 are written as A5 12 34 56.
            byte_four[0] = (byte) ((bgColor & 0xf) | 0xA0);
            byte_four[1] = (byte) ((autoDimming >> 16) & 0xff);
            byte_four[2] = (byte) ((autoDimming >> 8) & 0xff);
            byte_four[3] = (byte) (autoDimming & 0xff);

            // Offset +76 is the first byte past the 76-byte offset table.
            file.seek(addr_offset + openOffset + 76);
            file.write(byte_four, 0, 4);
        }

        for (int i = 0; i < watchFace568Offset.control_number; i++) {
            // control_size is the stride between entries, so entry i starts i strides after the
            // table start.
            long control_offset = watchFace568Offset.control_offset + i * watchFace568Offset.control_size + openOffset;
            file.seek(control_offset);
            WatchFaceControl_t watchFaceControlIndex = WatchFaceControl_t.createFromFile(file);
            Timber.tag(TAG).i(watchFaceControlIndex.toString());

            Bitmap bitmap = null;
            DialWriter.ControlType controlType = null;
            boolean allowScale = false;
            String tag = "";
            // A background control counts only with module 0, and gpsShow decides whether a
            // mismatched bitmap may be rescaled.
            if (watchFaceControlIndex.control == CONTROL_BACKGROUND && watchFaceControlIndex.module == 0) {
                controlType = DialWriter.ControlType.BACKGROUND;
                tag = "background";
                bitmap = bitmapBackground;
                allowScale = gpsShow;
            } else if (watchFaceControlIndex.control == CONTROL_PREVIEW) {
                // Preview controls of any other type keep a null bitmap and are skipped below.
                if (watchFaceControlIndex.type == TYPE_PREVIEW) {
                    controlType = DialWriter.ControlType.PREVIEW;
                    tag = "preview";
                    bitmap = bitmapPreview;
                    allowScale = expandPreview;
                }
            } else if (watchFaceControlIndex.control == WF_C_MODULE) {

                int destX = 0;
                int destY = 0;
                // Positions are moved only when module_number is exactly 1: TOP uses slot 1,
                // BOTTOM slot 0, LEFT slot 2, RIGHT slot 3. Any other position, null included,
                // leaves destX and destY at 0.
                if (watchFace568Offset.module_number == 1) {
                    if (position == DialDrawer.Position.TOP) {
                        destX = watchFace568Offset.module[1].x;
                        destY = watchFace568Offset.module[1].y;
                    } else if (position == DialDrawer.Position.BOTTOM) {
                        destX = watchFace568Offset.module[0].x;
                        destY = watchFace568Offset.module[0].y;
                    } else if (position == DialDrawer.Position.LEFT) {
                        destX = watchFace568Offset.module[2].x;
                        destY = watchFace568Offset.module[2].y;
                    } else if (position == DialDrawer.Position.RIGHT) {
                        destX = (short) watchFace568Offset.module[3].x;
                        destY = (short) watchFace568Offset.module[3].y;
                    }

                    {
                        // The chosen coordinates are stored in three places: the in-memory
                        // control, the in-memory slot 0, and the file, written below.
                        watchFaceControlIndex.posX = (short) destX;
                        watchFaceControlIndex.posY = (short) destY;
                        watchFace568Offset.module[0].x = destX;
                        watchFace568Offset.module[0].y = destY;

                        // Coordinates are written as 16-bit little-endian, for example x = 308
                        // (0x0134) becomes 34 01.
                        byte_four[0] = (byte) destX;
                        byte_four[1] = (byte) (destX >> 8);
                        byte_four[2] = (byte) destY;
                        byte_four[3] = (byte) (destY >> 8);

                        // Offset table +38 is module[0].x, followed by module[0].y at +40, since
                        // the module slots start at byte 36.
                        file.seek(addr_offset + openOffset + 38);
                        file.write(byte_four, 0, 4);
                        // Control entry +4 holds posX and posY.
                        file.seek(control_offset + 4);
                        file.write(byte_four, 0, 4);
                    }
                }
            }
            // Module controls and unmatched controls always stop here, so only background and
            // preview controls get image data written.
            if (bitmap == null) {
                continue;
            }

            long bitmap_index_offset = watchFace568Offset.bitmapIndexOffset;
            // Index entries are 12 bytes; the 10 bytes read start 2 bytes into the entry: bpp at
            // 0, cf at 1, width at 2, height at 4 and the 4-byte data address at 6.
            file.seek(bitmap_index_offset + watchFaceControlIndex.imageId * 12 + 2 + openOffset);
            file.read(byte_four, 0, 10);
            short bitmap_bpp = DialWriter.oneBytes2Short(byte_four, 0);
            int bin_width = DialWriter.twoBytes2Int(byte_four, 2);
            int bin_height = DialWriter.twoBytes2Int(byte_four, 4);
            long bitmap_address = DialWriter.fourBytes2Long(byte_four, 6);
            short bitmap_cf = DialWriter.oneBytes2Short(byte_four, 1);
            Timber.tag(TAG).i("bitmap_bpp=%d bitmap_width=%d bitmap_height=%d bitmap_address=%d bitmap_cf=%d", //
                    bitmap_bpp, bin_width, bin_height, bitmap_address, bitmap_cf);

            Timber.tag(TAG).i("modifyBitmap[%s] bitmap size[%d,%d]", tag, bitmap.getWidth(), bitmap.getHeight());

            // Size, rotation and format are checked against the stored image before any
            // conversion.
            boolean mProHeight = bin_height == bitmap.getHeight();
            boolean mProWidth = bin_width == bitmap.getWidth();

            boolean mCompatibleFormat = bitmap.getConfig() == Bitmap.Config.ARGB_8888;

            boolean mHasRotate = rotate != 0;

            boolean isPreview = "preview".equals(tag);

            if (!mProHeight || !mProWidth || mHasRotate || !mCompatibleFormat) {
                // An ARGB_8888 bitmap needs allowScale to be resized or rotated, while a bitmap in
                // any other config is always converted, whatever allowScale is.
                if (mCompatibleFormat && !allowScale) {
                    if (controlType == DialWriter.ControlType.BACKGROUND) {
                        throw new DialWriter.WriterException(3);
                    } else {
                        throw new DialWriter.WriterException(5);
                    }
                }
                try {
                    Bitmap scaledBitmap = Bitmap.createBitmap(bin_width, bin_height, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(scaledBitmap);

                    // Cover scaling: the larger ratio fills the whole target and crops the
                    // overflow. Example: target 240x280 from 480x480 gives scale max(0.5, 0.583) =
                    // 0.583, so the result is 280x280, shifted 20 px left by the translate below.
                    float scaleX = Math.max((float) bin_width / bitmap.getWidth(), (float) bin_height / bitmap.getHeight());
                    float scaleY = scaleX;

                    canvas.translate((bin_width - scaleX * bitmap.getWidth()) / 2f, (bin_height - scaleY * bitmap.getHeight()) / 2f);

                    canvas.scale(scaleX, scaleY);

                    Paint paint = new Paint();
                    paint.setFilterBitmap(true);
                    canvas.drawBitmap(bitmap, new Matrix(), paint);
                    // Rotation happens after fitting, so for an odd number of quarter turns the
                    // stored width and height are swapped by the updates below.
                    bitmap = rotateBitmap(scaledBitmap, rotate * 90f);

                    bin_width = bitmap.getWidth();
                    bin_height = bitmap.getHeight();

                } catch (Exception e) {
                    Timber.tag(TAG).w(e, "Scale Bitmap[%s] failed", tag);
                    // Any failure while scaling, including a rotation failure, is turned into code
                    // 2 for the background or 4 for other images.
                    if (controlType == DialWriter.ControlType.BACKGROUND) {
                        throw new DialWriter.WriterException(2);
                    } else {
                        throw new DialWriter.WriterException(4);
                    }
                }
            }

            // Preview: mask the bitmap with the shape (circle or rounded rect),
            // pixels outside the shape stay black.
            if (isPreview && shapeW > 0 && shapeH > 0) {
                try {
                    // The shape's corner is scaled with the same cover ratio as the image.
                    // Example: shape 240x280 with corner 40 on a 120x140 image gives scale 0.5 and
                    // corner 20.
                    float scale = Math.max((float) bin_width / shapeW, (float) bin_height / shapeH);
                    int cornerRadius = (int) (shapeCorner * scale);
                    Bitmap clipped = Bitmap.createBitmap(bin_width, bin_height, Bitmap.Config.ARGB_8888);
                    Canvas clipCanvas = new Canvas(clipped);
                    clipCanvas.drawColor(Color.BLACK);
                    Paint clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    RectF clipRect = new RectF(0, 0, bin_width, bin_height);
                    // A separate layer is needed so SRC_IN keeps image pixels only where the shape
                    // was drawn, not where the black fill is.
                    int layer = clipCanvas.saveLayer(clipRect, null);
                    if (shapeIsCircle) {
                        float cx = bin_width / 2f;
                        float cy = bin_height / 2f;
                        clipCanvas.drawCircle(cx, cy, Math.min(cx, cy), clipPaint);
                    } else {
                        clipCanvas.drawRoundRect(clipRect, cornerRadius, cornerRadius, clipPaint);
                    }
                    clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    clipCanvas.drawBitmap(bitmap, 0, 0, clipPaint);
                    // Restoring composites the masked layer over the black background drawn first.
                    clipCanvas.restoreToCount(layer);
                    // An intermediate bitmap created by scaling is freed, but the caller's
                    // bitmapPreview is left untouched.
                    if (bitmap != bitmapPreview) bitmap.recycle();
                    bitmap = clipped;
                    Timber.tag(TAG).i("preview re-cropped at %dx%d corner=%d", bin_width, bin_height, cornerRadius);
                } catch (Exception e) {
                    // On failure the unmasked bitmap is written instead and no exception is
                    // thrown.
                    Timber.tag(TAG).w(e, "preview re-crop failed");
                }
            }

            PaletteData paletteData = null;
            // For 8-bit images the palette is built from the final bitmap, so its indexes match
            // the written pixels only when its size equals bin_width x bin_height.
            if (bitmap_bpp == 8) {
                paletteData = PaletteParser.INSTANCE.paletteDataFromBitmap(bitmap);
                int color_numer = paletteData.getPalette().length;
                Timber.tag(TAG).i("color_number=%d", color_numer);
                // The colour count goes (bin_height + 1) 4-byte words past bitmap_address, as a
                // 4-byte little-endian value; the palette follows directly because the file
                // pointer keeps advancing.
                file.seek(bitmap_address + (bin_height + 1) * 4 + openOffset);
                byte_four[0] = (byte) (color_numer & 0xff);
                byte_four[1] = (byte) ((color_numer >> 8) & 0xff);
                byte_four[2] = 0;
                byte_four[3] = 0;
                file.write(byte_four, 0, 4);

                //write RGB565
                byte[] colors = new byte[color_numer * 2];
                int[] pallettes = paletteData.getPalette();
                for (int i1 = 0; i1 < color_numer; i1++) {
                    int color = pallettes[i1];
                    int red = (byte) ((color >> 16) & 0xff);
                    int green = (byte) ((color >> 8) & 0xff);
                    int blue = (byte) (color & 0xff);

                    // Palette entries are RGB565 with the high byte first. Pure red gives F8 00,
                    // pure green 07 E0, white FF FF. The byte casts above sign-extend, but the
                    // masks remove the extra bits.
                    colors[i1 * 2] = (byte) ((red & 0xf8) | ((green & 0xFF) >> 5));
                    colors[i1 * 2 + 1] = (byte) (((green << 3) & 0xe0) | ((blue & 0xFF) >> 3));
                }

                file.write(colors, 0, colors.length);
                Timber.tag(TAG).i("buff={%d,%d,%d,%d,%d}", color_numer, byte_four[0] & 0xFF, byte_four[1] & 0xFF, byte_four[2] & 0xFF, byte_four[3] & 0xFF);
            }

            long requiredSize;
            // Formats 12, 13 and 14 are written as one contiguous block, so the buffer must hold
            // the whole image.
            if (bitmap_bpp == 12) {
                requiredSize = 2L * bin_width * bin_height;
            } else if (bitmap_bpp == 13) {
                requiredSize = 3L * bin_width * bin_height;
            } else if (bitmap_bpp == 14) {
                // BMP header + rows padded to 4 bytes + final alignment
                requiredSize = 0x46 + (bin_width + 1L) / 2 * 4 * bin_height + 4;
            } else {
                // Row-by-row formats reuse the buffer for one row at a time, and 2 bytes per pixel
                // is the widest row they need.
                requiredSize = 2L * bin_width;
            }
            // The buffer length must fit in an int array, so a larger size is rejected before
            // allocating.
            if (requiredSize > Integer.MAX_VALUE - 8) {
                throw new IOException("Bitmap size too large: " + bin_width + "x" + bin_height);
            }

            byte[] buff;
            if (bitmap_bpp == 12 || bitmap_bpp == 13 || bitmap_bpp == 14) {
                // At least 2 MB is allocated for whole-image formats, at least 2 KB for single
                // rows. A 240x280 RGB565 image needs 134400 bytes and so gets the 2 MB minimum.
                buff = new byte[(int) Math.max(1024 * 1024 * 2, requiredSize)];
            } else {
                buff = new byte[(int) Math.max(1024 * 2, requiredSize)];
            }

            // Alpha from a bitmap in another config is not trusted by the 12 and 14 branches.
            boolean hasAlpha = (bitmap.getConfig() == Bitmap.Config.ARGB_8888);

            if (bitmap_bpp == 1) { // RGB565 rows, each row at the address found in the row table
                for (int row = 0; row < bin_height; row++) {
                    for (int col = 0; col < bin_width; col++) {
                        int pixel = bitmap.getPixel(col, row);
                        int blue = pixel & 0xff;
                        int green = pixel >> 8 & 0xff;
                        int red = pixel >> 16 & 0xff;
                        int alpha = pixel >> 24 & 0xff;

                        // Alpha of 90 or less writes 0x0000, so mostly transparent pixels become
                        // black. This branch applies the threshold whatever the bitmap config.
                        if ((alpha & 0xff) > 90) {
                            buff[col * 2] = (byte) (((red & 0xf8)) | ((green & 0xff) >> 5));
                            buff[col * 2 + 1] = (byte) (((blue & 0xff) >> 3) | ((green << 3) & 0xe0));

                        } else {
                            buff[col * 2] = 0;
                            buff[col * 2 + 1] = 0;
                        }
                    }
                    // bitmap_address starts a table of 4-byte row addresses; each entry is read,
                    // and that row's bytes are written where it points.
                    long data_address = bitmap_address + row * 4L;
                    file.seek(data_address + openOffset);
                    file.read(byte_four, 0, 4);
                    data_address = DialWriter.fourBytes2Long(byte_four, 0);
                    file.seek(data_address + openOffset);
                    file.write(buff, 0, 2 * bin_width);
                }
            } else if (bitmap_bpp == 8) { // palette indexes
                for (int row = 0; row < bin_height; row++) {
                    for (int col = 0; col < bin_width; col++) {
                        // Indexes are row-major, so pixel (col, row) is at row * bin_width + col.
                        buff[col] = paletteData.getColorIndexes()[row * bin_width + col];
                    }
                    long data_address = bitmap_address + row * 4L;

                    file.seek(data_address + openOffset);
                    file.read(byte_four, 0, 4);
                    data_address = DialWriter.fourBytes2Long(byte_four, 0);
                    file.seek(data_address + openOffset);
                    file.write(buff, 0, bin_width);
                }
            } else if (bitmap_bpp == 12) { // RGB565, little endian
                // writer_i grows to 2 bytes per pixel with no row padding, so it ends at 2 * width
                // * height.
                int writer_i = 0;
                for (int row = 0; row < bin_height; row++) {
                    for (int col = 0; col < bin_width; col++) {
                        int pixel = bitmap.getPixel(col, row);
                        byte blue = (byte) (pixel & 0xff);
                        byte green = (byte) (pixel >> 8 & 0xff);
                        byte red = (byte) (pixel >> 16 & 0xff);

                        byte alpha = (byte) (pixel >> 24 & 0xff);
                        // Transparent pixels are zeroed only for ARGB_8888 bitmaps, using the same
                        // threshold of 90.
                        if (hasAlpha && ((alpha & 0xff) <= 90)) {
                            buff[writer_i++] = 0;
                            buff[writer_i++] = 0;
                        } else {
                            // Unlike bpp 1 and the palette, this layout is little-endian RGB565:
                            // pure red is written as 00 F8.
                            buff[writer_i++] = (byte) (((blue) & 0xff) >> 3 | (green << 3) & 0xe0);
                            buff[writer_i++] = (byte) (((green) & 0xff) >> 5 | (red) & 0xf8);
                        }
                    }
                }
                long data_address = bitmap_address;
                file.seek(data_address + openOffset);
                file.write(buff, 0, writer_i);
            } else if (bitmap_bpp == 13) { // RGB565 followed by an alpha byte
                int writer_i = 0;
                for (int row = 0; row < bin_height; row++) {
                    for (int col = 0; col < bin_width; col++) {
                        int pixel = bitmap.getPixel(col, row);
                        byte blue = (byte) (pixel & 0xff);
                        byte green = (byte) (pixel >> 8 & 0xff);
                        byte red = (byte) (pixel >> 16 & 0xff);
                        byte alpha = (byte) (pixel >> 24 & 0xff);
                        // Three bytes per pixel: RGB565 low byte, high byte, then alpha unchanged,
                        // for example opaque red is 00 F8 FF.
                        buff[writer_i++] = (byte) (((blue) & 0xff) >> 3 | (green << 3) & 0xe0);
                        buff[writer_i++] = (byte) (((green) & 0xff) >> 5 | (red) & 0xf8);
                        buff[writer_i++] = (byte) ((alpha) & 0xff);
                    }
                }
                long data_address = bitmap_address;
                file.seek(data_address + openOffset);
                file.write(buff, 0, writer_i);
            } else if (bitmap_bpp == 14) {
                if (bitmap_cf == 5) { // BMP with premultiplied RGB565 pixels, bottom-up rows
                    // writeBmpHeader fills the first 70 (0x46) bytes, and pixel data starts right
                    // after them.
                    int writer_i = writeBmpHeader(buff, bin_width, bin_height);

                    // Rows are written bottom-up, matching the positive height in the header.
                    for (int row = bin_height - 1; row >= 0; row--) {
                        for (int col = 0; col < bin_width; col++) {
                            int pixel = bitmap.getPixel(col, row);
                            byte blue = (byte) (pixel & 0xff);
                            byte green = (byte) (pixel >> 8 & 0xff);
                            byte red = (byte) (pixel >> 16 & 0xff);
                            byte alpha = (byte) (pixel >> 24 & 0xff);
                            if (hasAlpha) {
                                // Colour is premultiplied by alpha before packing. Example: pixel
                                // 0x80FF0000 gives red 255 * 128 / 255 = 128, packed as 00 80.
                                blue = (byte) ((blue & 0xff) * (alpha & 0xff) / 255);
                                green = (byte) ((green & 0xff) * (alpha & 0xff) / 255);
                                red = (byte) ((red & 0xff) * (alpha & 0xff) / 255);
                            }

                            buff[writer_i++] = (byte) (((blue) & 0xff) >> 3 | (green << 3) & 0xe0);
                            buff[writer_i++] = (byte) (((green) & 0xff) >> 5 | (red) & 0xf8);
                        }
                        // Rows of odd width get 2 zero bytes so each row is a multiple of 4 bytes.
                        if (bin_width % 2 != 0) {
                            buff[writer_i++] = 0;
                            buff[writer_i++] = 0;
                        }

                    }

                    // The total is padded to 4 bytes. Example: 240x280 gives 70 + 134400 = 134470,
                    // which gets 2 more bytes, matching the file size in the header.
                    if (writer_i % 4 != 0) {
                        int erro4_num = 4 - writer_i % 4;
                        for (int j = 0; j < erro4_num; j++) {
                            buff[writer_i++] = 0;
                        }
                    }

                    long data_address = bitmap_address;
                    file.seek(data_address + openOffset);
                    file.write(buff, 0, writer_i);
                } else if (bitmap_cf == 1 || bitmap_cf == 2) {
                    // cf 2 means compressed output, and fully black pixels are first made
                    // transparent for it; for any cf other than 1, 2 or 5, nothing is written for
                    // this image.
                    boolean isCompress = (bitmap_cf == 2);
                    if (isCompress) {
                        bitmap = clearBlackPixels(bitmap);
                    }
                    byte[] par = ImageUtils.getRawImageData(bitmap);
                    // Platform 4 uses the v3 PAR conversion; every other platform uses rawToPar.
                    if (platform == 4) {
                        par = ParTool.rawToParv3(par, bin_width, bin_height, isCompress, false);
                    } else {
                        par = ParTool.rawToPar(par, bin_width, bin_height, isCompress, false, false);
                    }
                    if (par != null) {
                        //Align by 4 bytes
                        int alignedSize = bin_width * bin_height * 2;
                        if ((alignedSize % 4) != 0) {
                            alignedSize += (4 - alignedSize % 4);
                        }
                        Timber.tag(TAG).i("Convert image to PAR successfully.\n" + "PAR info: size=" + par.length + "\n maxLen=" + alignedSize);
                        long data_address = bitmap_address;
                        file.seek(data_address + openOffset);
                        // The whole converter output is written at the image address, whatever its
                        // length.
                        file.write(par, 0, par.length);
                    } else {
                        Timber.tag(TAG).i("Failed to convert image to PAR.");
                        // The exception ends the method before the checksum is rewritten.
                        throw new IOException("Failed to convert image to PAR: " + tag);
                    }
                }
            }
        }

        // The preview background colour is written as 3 bytes, low byte first, at header +8:
        // 0x112233 becomes 33 22 11.
        if (previewBg > 0) {
            file.seek(openOffset + 8);
            byte_four[0] = (byte) (previewBg & 0xff);
            byte_four[1] = (byte) ((previewBg >> 8) & 0xff);
            byte_four[2] = (byte) ((previewBg >> 16) & 0xff);
            file.write(byte_four, 0, 3);
        }

        // update the checksum
        if (is568x) {
            // The checksum must come after every write above, since it covers the image and header
            // bytes changed here.
            check_crc16_568x(file);
        } else {
            DialWriter.check_crc16(file);
        }

    }

    /**
     * Builds the 70-byte BMP header for 16-bit RGB565 pixels into the front of header and returns
     * 70, the index where pixel data starts; the array must hold at least 70 bytes.
     */
    public final int writeBmpHeader(byte[] header, int width, int height) {
        // Each row holds 2 bytes per pixel padded to 4 bytes. Example: width 241, height 10 gives
        // 242 / 2 * 4 = 484 bytes per row, 4840 in total, plus 70 gives 4910, rounded up to 4912.
        int pad_number = (width + 1) / 2 * 4 * height + 0x46;

        // file size: header + pixel data, aligned to 4 bytes
        pad_number = pad_number % 4 == 0 ? pad_number : pad_number + (4 - pad_number % 4);

        int i = 0;
        header[i++] = 0x42;//B
        header[i++] = 0x4D;//M

        //Bfsize
        header[i++] = (byte) (pad_number & 0xff);
        header[i++] = (byte) ((pad_number >> 8) & 0xff);
        header[i++] = (byte) ((pad_number >> 16) & 0xff);
        header[i++] = (byte) ((pad_number >> 24) & 0xff);

        //reserved
        header[i++] = 0;
        header[i++] = 0;
        header[i++] = 0;
        header[i++] = 0;

        //pixel data offset
        header[i++] = 0x46;
        header[i++] = 0;
        header[i++] = 0;
        header[i++] = 0;

        //Bisize
        header[i++] = 0x38;
        header[i++] = 0x00;
        header[i++] = 0x00;
        header[i++] = 0x00;

        //Biwidth
        header[i++] = (byte) (width & 0xff);
        header[i++] = (byte) ((width >> 8) & 0xff);
        header[i++] = (byte) ((width >> 16) & 0xff);
        header[i++] = (byte) ((width >> 24) & 0xff);

        //Biheight
        int hei = height;
        // A positive height marks the rows as bottom-up.
        header[i++] = (byte) (hei & 0xff);
        header[i++] = (byte) ((hei >> 8) & 0xff);
        header[i++] = (byte) ((hei >> 16) & 0xff);
        header[i++] = (byte) ((hei >> 24) & 0xff);

        //Biplanes;
        header[i++] = 0x01;
        header[i++] = 0x00;

        //Bibitcount 16bit
        header[i++] = 0x10;
        header[i++] = 0x00;

        //Bicompresstion
        header[i++] = 0x03;
        header[i++] = 0x00;
        header[i++] = 0x00;
        header[i++] = 0x00;

        //birawszsize
        pad_number = (width + 1) / 2 * 4 * height;
        header[i++] = (byte) (pad_number & 0xff);
        header[i++] = (byte) ((pad_number >> 8) & 0xff);
        header[i++] = (byte) ((pad_number >> 16) & 0xff);
        header[i++] = (byte) ((pad_number >> 24) & 0xff);

        //bixpixlepermeter
        header[i++] = 0x00;
        header[i++] = 0x00;
        header[i++] = 0x00;
        header[i++] = 0x00;

        //biypixlepermeterw
        header[i++] = 0x00;
        header[i++] = 0x00;
        header[i++] = 0x00;
        header[i++] = 0x00;

        //biclrused
        header[i++] = 0x00;
        header[i++] = 0x00;
        header[i++] = 0x00;
        header[i++] = 0x00;

        //biclrimportant
        header[i++] = 0x00;
        header[i++] = 0x00;
        header[i++] = 0x00;
        header[i++] = 0x00;

        //Red bit mask (RGB565)
        header[i++] = 0x00;
        header[i++] = (byte) 0xf8;
        header[i++] = 0x00;
        header[i++] = 0x00;

        //Green bit mask

        header[i++] = (byte) 0xE0;
        header[i++] = 0x07;
        header[i++] = 0x00;
        header[i++] = 0x00;

        //Blue bit Mask
        header[i++] = 0x1f;
        header[i++] = 0x00;
        header[i++] = 0x00;
        header[i++] = 0x00;

        //Alpha bit Mask
        header[i++] = 0x00;
        header[i++] = 0x00;
        header[i++] = 0x00;
        header[i++] = 0x00;

        // i is 70 here, equal to the pixel data offset written above.
        return i;
    }

    /**
     * Returns a mutable ARGB_8888 copy in which every pixel with RGB 0 becomes fully transparent
     * 0, whatever its alpha, so 0xFF000000 turns into 0x00000000.
     */
    public static Bitmap clearBlackPixels(Bitmap origin) {
        Bitmap bitmap = origin.copy(Bitmap.Config.ARGB_8888, true);
        // If the copy cannot be made, the input is returned unchanged, without clearing.
        if (bitmap == null) return origin;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0, len = pixels.length; i < len; i++) {
            if ((pixels[i] & 0x00FFFFFF) == 0) {
                pixels[i] = 0;
            }
        }


        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * A 10-byte module slot: enable and style number are 1 byte each, followed by 2-byte x, y,
     * width and height.
     */
    public static class Module_t {
        public short enable;
        public short styleNumber;
        public int x;
        public int y;
        public int width;
        public int height;

        /**
         * Bytes per slot; the offset table holds four slots back to back.
         */
        public static final int SIZE = 10;

        public static Module_t fromBytes(byte[] bytes, int offset) {
            return parse(bytes, offset);
        }

        /**
         * Reads from any offset in the array without bounds checks of its own, so offset + 10 must
         * not exceed its length.
         */
        public static Module_t parse(byte[] bytes, int offset) {
            Module_t module_t = new Module_t();
            module_t.enable = DialWriter.oneBytes2Short(bytes, offset);
            module_t.styleNumber = DialWriter.oneBytes2Short(bytes, offset + 1);
            module_t.x = DialWriter.twoBytes2Int(bytes, offset + 2);
            module_t.y = DialWriter.twoBytes2Int(bytes, offset + 4);
            module_t.width = DialWriter.twoBytes2Int(bytes, offset + 6);
            module_t.height = DialWriter.twoBytes2Int(bytes, offset + 8);
            return module_t;
        }

        @Override
        public String toString() {
            return new StringBuilder("Module_t{enable=").append(enable)
                    .append(", style_number=").append(styleNumber)
                    .append(", x=").append(x)
                    .append(", y=").append(y)
                    .append(", width=").append(width)
                    .append(", height=").append(height)
                    .append('}').toString();
        }
    }

    /**
     * Offset table of the watch face file (76 bytes).
     */
    public static class WatchFaceOffset_t {
        public long control_offset;      //0. control_offset Control table start address
        public int control_number;  //4. control_number Control table number
        public int control_size;    //6. control_size Control table entry size, unit: Byte
        public long bitmapIndexOffset;  //8.  bitmap_index_offset Picture index table start address
        public int bitmapIndexNumber;   //12. bitmap_index_number Picture index table entries
        public int bitmapIndexSize; //14. bitmap_index_size Picture index table size, unit: Byte
        public long bmFontIndexOffset;  //16. bm_font_index_offset Font index table start address
        public int bmFontIndexNumber;   //20. bm_font_index_number Font index table entries
        public int bmFontAsciiNumber;   //22. bm_font_ascii_number
        public int bmFontIndexSize; //24. bm_font_index_size Font index table size, unit: Byte
        public int reserved;    //26. reserved 2byte
        public long bitmapDataOffset;   //28. bitmap_data_offset Picture data start address
        public int previewId;   //32. preview_id Preview image ID
        public short isHaveModule;  //34. is_have_module Non-zero if the watch face has a module
        public short module_number; //35. module_number Number of modules

        /**
         * Always four slots, parsed from bytes 36 to 75 whatever module_number says.
         */
        public Module_t[] module;

        /**
         * 36 bytes of fields plus 4 * 10 bytes of module slots.
         */
        public static final int SIZE = 76;
        /**
         * Wraps the file so both overloads share one parser.
         */
        public static WatchFaceOffset_t createFromFile(RandomAccessFile file) throws IOException {
            return createFromFile(new FileRandomAccess(file));
        }

        /**
         * Reads 76 bytes from the current position, so the caller must seek to the table first.
         */
        public static WatchFaceOffset_t createFromFile(IORandomAccess file) throws IOException {
            WatchFaceOffset_t text = new WatchFaceOffset_t();
            byte[] bytes = new byte[SIZE];
            file.read(bytes);
            text.control_offset = DialWriter.fourBytes2Long(bytes, 0);
            text.control_number = DialWriter.twoBytes2Int(bytes, 4);
            text.control_size = DialWriter.twoBytes2Int(bytes, 6);
            text.bitmapIndexOffset = DialWriter.fourBytes2Long(bytes, 8);
            text.bitmapIndexNumber = DialWriter.twoBytes2Int(bytes, 12);
            text.bitmapIndexSize = DialWriter.twoBytes2Int(bytes, 14);
            text.bmFontIndexOffset = DialWriter.fourBytes2Long(bytes, 16);
            text.bmFontIndexNumber = DialWriter.twoBytes2Int(bytes, 20);
            text.bmFontAsciiNumber = DialWriter.twoBytes2Int(bytes, 22);
            text.bmFontIndexSize = DialWriter.twoBytes2Int(bytes, 24);
            text.reserved = DialWriter.twoBytes2Int(bytes, 26);
            text.bitmapDataOffset = DialWriter.fourBytes2Long(bytes, 28);
            text.previewId = DialWriter.twoBytes2Int(bytes, 32);
            text.isHaveModule = DialWriter.oneBytes2Short(bytes, 34);
            text.module_number = DialWriter.oneBytes2Short(bytes, 35);
            text.module = new Module_t[4];
            text.module[0] = Module_t.parse(bytes, 36);
            text.module[1] = Module_t.parse(bytes, 36 + Module_t.SIZE);
            text.module[2] = Module_t.parse(bytes, 36 + 2 * Module_t.SIZE);
            text.module[3] = Module_t.parse(bytes, 36 + 3 * Module_t.SIZE);

            return text;
        }

        @Override
        public String toString() {
            // The module array is left out; each slot has its own toString.
            return new StringBuilder("WatchFaceOffset_t{control_offset=").append(control_offset)
                    .append(", control_number=").append(control_number)
                    .append(", control_size=").append(control_size)
                    .append(", bitmap_index_offset=").append(bitmapIndexOffset)
                    .append(", bitmap_index_number=").append(bitmapIndexNumber)
                    .append(", bitmap_index_size=").append(bitmapIndexSize)
                    .append(", bm_font_index_offset=").append(bmFontIndexOffset)
                    .append(", bm_font_index_number=").append(bmFontIndexNumber)
                    .append(", bm_font_ascii_number=").append(bmFontAsciiNumber)
                    .append(", bm_font_index_size=").append(bmFontIndexSize)
                    .append(", reserved=").append(reserved)
                    .append(", bitmap_data_offset=").append(bitmapDataOffset)
                    .append(", preview_id=").append(previewId)
                    .append(", is_have_module=").append(isHaveModule)
                    .append(", module_number=").append(module_number)
                    .append('}').toString();
        }
    }

    /**
     * Control table entry of the watch face file (32 bytes).
     */
    public static class WatchFaceControl_t {
        public short index; //1. index
        public short control;   //2. control display mode
        public short enable;    //3. enable
        public short type;  //4. type
        public short posX;  //5.6. x
        public short posY;  //7.8. y
        public short unionWidth;    //9.10. union_x0_width_x_add: x0:width/x_add
        public short unionHeight;   //11.12. union_y0_height_y_add: y0:height/y_add
        /**
         * The image index entry is found at bitmapIndexOffset + imageId * 12.
         */
        public int imageId; //13.14. image_id. Picture index value
        public short align; //15. align Alignment
        public short unionTimeStyleNumberLanguage;//16. union_time_style_number_language: time:style/number:language
        public short number;    //17. number Number
        public short module;    //18. module Module
        public short style; //19. style Image style
        public short reserved;  //20. reserved
        /**
         * Six 2-byte ids taking bytes 20 to 31.
         */
        public int[] styleIds;  //21-32. style_id Style index array

        /**
         * Also the usual control_size stride, though the walk in writeWatchFace steps by the size
         * stored in the file.
         */
        public static final int SIZE = 32;
        public static WatchFaceControl_t createFromFile(RandomAccessFile file) throws IOException {
            return createFromFile(new FileRandomAccess(file));
        }

        /**
         * Reads 32 bytes from the current position, so the caller must seek to the entry first.
         */
        public static WatchFaceControl_t createFromFile(IORandomAccess file) throws IOException {
            WatchFaceControl_t text = new WatchFaceControl_t();
            byte[] bytes = new byte[SIZE];
            file.read(bytes);
            text.index = DialWriter.oneBytes2Short(bytes, 0);
            text.control = DialWriter.oneBytes2Short(bytes, 1);
            text.enable = DialWriter.oneBytes2Short(bytes, 2);
            text.type = DialWriter.oneBytes2Short(bytes, 3);
            text.posX = (short) DialWriter.twoBytes2Int(bytes, 4);
            text.posY = (short) DialWriter.twoBytes2Int(bytes, 6);
            text.unionWidth = (short) DialWriter.twoBytes2Int(bytes, 8);
            text.unionHeight = (short) DialWriter.twoBytes2Int(bytes, 10);
            text.imageId = DialWriter.twoBytes2Int(bytes, 12);

            text.align = DialWriter.oneBytes2Short(bytes, 14);
            text.unionTimeStyleNumberLanguage = DialWriter.oneBytes2Short(bytes, 15);
            text.number = DialWriter.oneBytes2Short(bytes, 16);
            text.module = DialWriter.oneBytes2Short(bytes, 17);
            text.style = DialWriter.oneBytes2Short(bytes, 18);
            text.reserved = DialWriter.oneBytes2Short(bytes, 19);
            // The six style ids fill the rest of the 32-byte entry.
            text.styleIds = new int[6];
            text.styleIds[0] = DialWriter.twoBytes2Int(bytes, 20);
            text.styleIds[1] = DialWriter.twoBytes2Int(bytes, 22);
            text.styleIds[2] = DialWriter.twoBytes2Int(bytes, 24);
            text.styleIds[3] = DialWriter.twoBytes2Int(bytes, 26);
            text.styleIds[4] = DialWriter.twoBytes2Int(bytes, 28);
            text.styleIds[5] = DialWriter.twoBytes2Int(bytes, 30);
            return text;
        }

        @Override
        public String toString() {
            return "WatchFaceControl_t{" +
                    "index=" + index +
                    ", control=" + control +
                    ", enable=" + enable +
                    ", type=" + type +
                    ", x=" + posX +
                    ", y=" + posY +
                    ", union_x0_width_x_add=" + unionWidth +
                    ", union_y0_height_y_add=" + unionHeight +
                    ", Imageid=" + imageId +
                    ", align=" + align +
                    ", union_time_style_number_language=" + unionTimeStyleNumberLanguage +
                    ", number=" + number +
                    ", module=" + module +
                    ", style=" + style +
                    ", reserved=" + reserved +
                    ", styleId=" + Arrays.toString(styleIds) +
                    '}';
        }
    }
}
