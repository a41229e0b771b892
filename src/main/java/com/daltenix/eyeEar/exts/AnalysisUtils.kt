/*
 * Normalizes loosely typed values: it turns "true"/"false" strings into booleans and whole-valued
 * floating numbers into the smallest integer type that holds them, and it recurses through maps,
 * lists and arrays. It also builds an AnalysisModel from the device settings and the app package
 * name.
 */
package com.daltenix.eyeEar.exts

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.AnalysisModel
import com.blankj.utilcode.util.AppUtils

/**
 * Only values are normalized; keys are kept as they are.
 */
fun Map<String, Any?>.normalizeMap(): Map<String, Any?> {
    return mapValues { normalizeValue(it.value) }
}

/**
 * For example, "TRUE" becomes true, 3.0 becomes the Int 3 and 2.5 stays a Double. An Array comes
 * back as a List, so callers must not expect the original container type.
 */
fun normalizeValue(value: Any?): Any? {
    return when (value) {
        // 1. "true"/"false" 字符串转换为布尔值（忽略大小写）
        is String -> when {
            value.equals("true", ignoreCase = true) -> true
            value.equals("false", ignoreCase = true) -> false
            else -> value
        }

        // 2. 数字判定整型
        is Double -> narrowNumber(value)
        is Float -> narrowNumber(value.toDouble())

        // 3. 递归处理
        is Map<*, *> -> value.mapValues { normalizeValue(it.value) }
        is List<*> -> value.map { normalizeValue(it) }
        is Array<*> -> value.map { normalizeValue(it) }

        else -> value
    }
}

/**
 * 规则：
 * - 有小数 → Double
 * - 无小数 → 尽量用最小整型（int < long < double）
 */
fun narrowNumber(d: Double): Number {
    // NaN and infinities have no integer form, so they are returned unchanged before the remainder
    // test.
    if (d.isInfinite() || d.isNaN()) return d

    // 小数 → 必须 Double
    if (d % 1 != 0.0) return d

    // For example, 3.0 becomes the Int 3, 3e9 is past the Int range and becomes a Long, and 1e19
    // is past the Long range and stays a Double.
    return when {
        d in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() ->
            d.toInt()

        d in Long.MIN_VALUE.toDouble()..Long.MAX_VALUE.toDouble() ->
            d.toLong()

        else ->
            d // 超大整数保持 Double
    }
}

/**
 * The action goes into reqUrl and tid into extra; the device id and MAC are read from the current
 * settings on each call.
 */
fun createAnalysisModel(
    action: String,
    tid: String
): AnalysisModel {
    return AnalysisModel(
        deviceId = AppConfig.settings.get().deviceInfo().deviceId,
        mac = AppConfig.settings.get().deviceInfo().mac,
        reqUrl = action,
        packName = AppUtils.getAppPackageName(),
        extra = tid,
    )
}
