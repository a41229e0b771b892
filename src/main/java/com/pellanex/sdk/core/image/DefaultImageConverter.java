/*
 * Converts a source image into a stored RGB565 file with a header and reports the result through
 * the callback. convert logs the request and lets the base-class parameter check gate the work. It
 * then hands the pixel work to ImageConverter with the configured target width and height. Any
 * exception becomes a failure callback with code 2001 and the exception message.
 */
package com.pellanex.sdk.core.image;

import com.pellanex.sdk.DebugLogger;
import com.pellanex.sdk.core.feed.utils.ImageConverter;
import com.pellanex.sdk.utils.SobLog;

import java.io.IOException;

/**
 * 默认图片转换器（SDK 版）
 * <p>
 * 将原始图片转换为存储格式（RGB565 + 文件头）。
 * 开发者可继承 {@link BaseImageConverter} 实现自定义转换逻辑。
 */
public class DefaultImageConverter extends BaseImageConverter {

    private static final String TAG = "DefaultImageConverter";

    @Override
    public void convert(String imageId,
                        String inputPath,
                        String outputPath,
                        ImageConvertConfig config,
                        ImageConvertCallback callback) {
        DebugLogger.appendAndLog(new StringBuilder("convert image: ").append(imageId).append(", from ")
                .append(inputPath).append(" to "), outputPath, TAG);

        if (!checkParameters(imageId, inputPath, outputPath, callback)) {
            return;
        }

        try {
            convertToRgb565(inputPath, outputPath, config);
            // onSuccess is reached only when the conversion returned without throwing, so the
            // output path is reported only after the file was written.
            callback.onSuccess(imageId, outputPath);
        } catch (Exception e) {
            SobLog.d(TAG, "convert failed.");
            // Catching Exception rather than only IOException also turns runtime errors from the
            // conversion into this same failure callback.
            callback.onFailure(imageId, 2001, "转换失败: " + e.getMessage());
        }
    }

    private void convertToRgb565(String inputPath, String outputPath, ImageConvertConfig config) throws IOException {
        ImageConverter.convertRgb565WithHeader(inputPath, outputPath,
                config.targetWidth, config.targetHeight);
    }
}
