/*
 * Reads watch-face dial binaries to get a screen code or, for single-module templates, the LCD
 * size, the module size and four module positions. parseFromUri loads a URI fully into memory and
 * passes a byte-backed random-access view to parseTemplate. parseTemplate finds a base address,
 * follows an offset table and scans the control records. readScreenCode works on a File on its
 * own. Unsupported input gives null, I/O errors from parsing propagate as IOException, and
 * readScreenCode wraps every error in RuntimeException.
 */
package com.pritezo.wearkit.fitcloud.ability.dial;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pritezo.fitcloud.sdk.v2.utils.dial.DialWriter;
import com.pritezo.fitcloud.sdk.v2.utils.dial.GUIWriter;
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint;
import com.pritezo.wearkit.base.io.BytesRandomAccess;
import com.pritezo.wearkit.base.io.IORandomAccess;
import com.pritezo.wearkit.base.utils.BytesUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import kotlin.io.ByteStreamsKt;

import timber.log.Timber;

public class DialTemplateParser {

    public static final String TAG = "DialTemplateUriParser";

    /**
     * Result of parseTemplate; positions holds module 2, 1, 3 and 0 in that order.
     */
    public static class TemplateInfo {
        public int lcdWidth;
        public int lcdHeight;
        public int moduleWidth;
        public int moduleHeight;
        public List<WKDialStyleConstraint.Position> positions;
    }

    /**
     * A four-byte signature at 0x600 picks the layout. If it matches, the code is a 24-bit
     * little-endian value at 0x608, so bytes 0x10 0x20 0x03 give 0x032010. Otherwise it is a
     * 16-bit little-endian value at 0x6D0.
     */
    public static int readScreenCode(File file) {
        byte[] buf = new byte[4];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(0x600);
            raf.read(buf);
            if (buf[0] == 0x54 && buf[1] == 0x42 && buf[2] == 0x55 && buf[3] == 0x49) {
                int result = 0;
                raf.seek(0x608);
                raf.read(buf);
                result |= buf[0] & 0xFF;
                result |= (buf[1] & 0xFF) << 8;
                result |= (buf[2] & 0xFF) << 16;
                return result;
            } else {
                raf.seek(0x6D0);
                raf.read(buf);
                int result = 0;
                result |= buf[0] & 0xFF;
                result |= (buf[1] & 0xFF) << 8;
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Returns null for a URI with no scheme, an unsupported scheme or no stream from the resolver.
     * Asset URIs open through AssetManager with the prefix stripped. When parseContent is false
     * the data is still read, but the method returns null.
     */
    public static TemplateInfo parseFromUri(Context context, Uri uri, boolean parseContent) throws IOException {
        String protocol = uri.getScheme();
        if (TextUtils.isEmpty(protocol)) {
            return null;
        }

        InputStream inputStream;
        if (uri.toString().startsWith("file:///android_asset/")) {
            inputStream = context.getAssets().open(uri.toString().substring("file:///android_asset/".length()));
        } else {
            switch (protocol) {
                case ContentResolver.SCHEME_FILE:
                case ContentResolver.SCHEME_CONTENT:
                case ContentResolver.SCHEME_ANDROID_RESOURCE:
                    inputStream = context.getContentResolver().openInputStream(uri);
                    break;
                default:
                    return null;
            }
        }
        if (inputStream == null) {
            return null;
        }
        byte[] data;
        try {
            data = ByteStreamsKt.readBytes(inputStream);
        } finally {
            // A close failure is only logged, so it cannot hide the read result or the read's own
            // exception.
            try {
                inputStream.close();
            } catch (Exception e) {
                Timber.w(e);
            }
        }
        BytesRandomAccess randomAccess = new BytesRandomAccess(data);
        if (parseContent) {
            return parseTemplate(randomAccess);
        }
        return null;
    }

    /**
     * The base address is 0x400 only when the seven-byte signature at offset 0 matches and the
     * 4-byte length at 0x0C equals the whole input length. Otherwise it is 0x600, so a file with
     * the signature but a different length falls back to 0x600. From the base, the offset-table
     * address is read at +0x10, and the 16-bit LCD width and height are read at +0x20 and +0x22.
     */
    public static TemplateInfo parseTemplate(IORandomAccess randomAccess) throws IOException {
        boolean is568x = false;

        byte[] buf = new byte[64];
        randomAccess.seek(0);
        randomAccess.read(buf, 0, 32);
        if ((buf[0] == 0x54) && (buf[1] == 0x4F) && (buf[2] == 0x50) && (buf[3] == 0x53) && (buf[4] == 0x54) && (buf[5] == 0x45) && (buf[6] == 0x50)) {
            int dataLength = BytesUtil.bytes2Int(buf, 0x0C, 4, false);
            if (dataLength == randomAccess.length()) {
                is568x = true;
            }
        }
        Timber.tag(TAG).i("is568x:%b", is568x);

        long baseAddress;
        if (is568x) {
            baseAddress = 0x400;
        } else {
            baseAddress = 0x600;
        }

        randomAccess.seek(baseAddress + 0x10);
        randomAccess.read(buf, 0, 4);
        long addressOffset = DialWriter.fourBytes2Long(buf, 0);

        randomAccess.seek(baseAddress + 0x20);
        randomAccess.read(buf, 0, 4);
        int lcdWidth = DialWriter.twoBytes2Int(buf, 0);
        int lcdHeight = DialWriter.twoBytes2Int(buf, 0 + 2);
        Timber.tag(TAG).i("addr_offset:%d  lcd_width:%d  lcd_height:%d", addressOffset, lcdWidth, lcdHeight);

        randomAccess.seek(baseAddress + addressOffset);
        GUIWriter.WatchFaceOffset_t faceOffset = GUIWriter.WatchFaceOffset_t.createFromFile(randomAccess);
        Timber.tag(TAG).i(faceOffset.toString());

        {
            Timber.tag(TAG).i(faceOffset.module[0].toString());
            Timber.tag(TAG).i(faceOffset.module[1].toString());
            Timber.tag(TAG).i(faceOffset.module[2].toString());
            Timber.tag(TAG).i(faceOffset.module[3].toString());
        }

        // Control i sits at base + control_offset + control_size * i. For example, an offset of
        // 0x100 and a size of 0x20 put control 2 at base + 0x140. The first type-9 control in a
        // one-module table ends the scan, and if there is none the method returns null.
        for (int i = 0; i < faceOffset.control_number; i++) {
            //定位到每个控件的偏移地址
            randomAccess.seek(baseAddress + (faceOffset.control_offset + (long) faceOffset.control_size * i));
            GUIWriter.WatchFaceControl_t control = GUIWriter.WatchFaceControl_t.createFromFile(randomAccess);
            Timber.tag(TAG).i(control.toString());
            if (control.control == 9 && faceOffset.module_number == 1) {
                TemplateInfo info = new TemplateInfo();
                info.lcdWidth = lcdWidth;
                info.lcdHeight = lcdHeight;
                info.moduleWidth = faceOffset.module[0].width;
                info.moduleHeight = faceOffset.module[0].height;
                // Width and height come from module 0 only, and the positions are added in the
                // order 2, 1, 3, 0.
                info.positions = new ArrayList<>(4);
                info.positions.add(new WKDialStyleConstraint.Position(faceOffset.module[2].x, faceOffset.module[2].y));
                info.positions.add(new WKDialStyleConstraint.Position(faceOffset.module[1].x, faceOffset.module[1].y));
                info.positions.add(new WKDialStyleConstraint.Position(faceOffset.module[3].x, faceOffset.module[3].y));
                info.positions.add(new WKDialStyleConstraint.Position(faceOffset.module[0].x, faceOffset.module[0].y));
                return info;
            }
        }
        return null;
    }

    public static TemplateInfo parseStub(IORandomAccess randomAccess) {
        return null;
    }
}
