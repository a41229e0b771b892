/*
 * Immutable set of five flags, each telling whether the earphone case supports one feature.
 */
package com.pritezo.aibuds.model

data class EarphoneCaseSupportFunction(
    val isSupportCamera: Boolean, //是否支持遥控拍照
    val isSupportWallPaper: Boolean, //是否支持放大仓屏上传壁纸
    val isSupportFindEarphoneCase: Boolean, //是否支持查找仓
    val isSupportContact: Boolean, // 是否支持联系人
    val isSupportTimeFormat: Boolean //是否支持仓屏时间格式切换
)
