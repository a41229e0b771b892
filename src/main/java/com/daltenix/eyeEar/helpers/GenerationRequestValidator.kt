/*
 * Checks three kinds of generation request bodies against fixed rules, and each validator throws
 * IllegalArgumentException at the first rule that fails, so later rules are not reported.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.data.ImageToImageBody
import com.daltenix.eyeEar.data.ImageToVideoBody
import com.daltenix.eyeEar.data.TextToImageBody

object GenerationRequestValidator {
    /**
     * These are the allowed text-to-image style names, and matching is exact, so a variant
     * spelling or extra spacing is rejected.
     */
    val STYLES = setOf(
        "漫画风格", "写实风格", "油画风格", "水彩风格", "3D卡通", "像素风格",
        "点彩画", "粘土风格", "陶瓷风格", "折纸风格", "国风水墨",
    )

    fun validateTextToImage(body: TextToImageBody) {
        // Length counts UTF-16 chars, so an empty prompt fails, and so does one longer than 1000
        // chars.
        require(body.prompt.length in 1..1000) { "图片描述长度必须为 1～1000 个字符" }
        require(body.width in 1..2048 && body.height in 1..2048) { "图片宽高必须在 1～2048 之间" }
        require(body.style in STYLES) { "不支持的图片风格：${body.style}" }
    }

    fun validateImageToImage(body: ImageToImageBody) {
        require(body.forwardPrompt.length in 1..4000) { "正向提示词长度必须为 1～4000 个字符" }
        // A null negative prompt or a null width skips its check, while height must always be in
        // range.
        require(body.negativePrompt == null || body.negativePrompt.length <= 4000) { "反向提示词不能超过 4000 个字符" }
        require(body.width == null || body.width in 1..1024) { "输出宽度必须在 1～1024 之间" }
        require(body.height in 1..1024) { "输出高度必须在 1～1024 之间" }
        require(body.pic.isNotBlank()) { "参考图片不能为空" }
    }

    fun validateImageToVideo(body: ImageToVideoBody) {
        require(body.mode == "i2v") { "当前仅支持 i2v 模式" }
        require(body.prompt.length in 1..2000) { "视频描述长度必须为 1～2000 个字符" }
        require(body.image.isNotBlank()) { "首帧图片不能为空" }
        // Dimensions must be multiples of 32 within 32..4096, so 1280 passes and 1000 fails
        // because 1000 % 32 = 8.
        require(body.width in 32..4096 && body.width % 32 == 0) { "视频宽度必须为不超过 4096 的 32 正整数倍" }
        require(body.height in 32..4096 && body.height % 32 == 0) { "视频高度必须为不超过 4096 的 32 正整数倍" }
        require(body.duration in 5.0..15.0) { "视频时长必须在 5～15 秒之间" }
        require(body.steps in 1..60) { "采样步数必须在 1～60 之间" }
        require(body.fps > 0.0 && body.fps <= 120.0) { "视频帧率必须大于 0 且不超过 120" }
    }
}
