package com.pellanex.sdk.core.image;

import android.text.TextUtils;

import java.io.File;

/** Stand-in for the vendor SDK's image converter base: the conversion, and the check of its inputs. */
public abstract class BaseImageConverter {
    public abstract void convert(String imageId, String inputPath, String outputPath,
                                 ImageConvertConfig config, ImageConvertCallback callback);

    /** False, after telling the callback (code 2000), when an argument is missing or the input file does not exist. */
    protected boolean checkParameters(String imageId, String inputPath, String outputPath, ImageConvertCallback callback) {
        if (callback == null) {
            return false;
        }
        if (TextUtils.isEmpty(inputPath) || TextUtils.isEmpty(outputPath) || !new File(inputPath).exists()) {
            callback.onFailure(imageId, 2000, "参数错误");
            return false;
        }
        return true;
    }
}
