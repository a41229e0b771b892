/*
 * Holds one constant per ROM, each carrying the manufacturer string its devices report; the
 * strings keep mixed casing, such as samsung and nubia in lower case.
 */
package com.github.rennelio.tool.system

/**
 * 系统 ROM 类型；[romMa] 为该 ROM 设备的厂商名（Build.MANUFACTURER，比较时忽略大小写）
 */
enum class RomType(val romMa: String) {
    MIUI("Xiaomi"),
    EMUI("HUAWEI"),
    HONOR("HONOR"),
    FLYME("Meizu"),
    ONEUI("samsung"),
    COLOR_OS("OPPO"),
    FUNTOUCH_OS("vivo"),
    EUI("LeMobile"),
    SENSE("HTC"),
    GOOGLE("Google"),
    SMARTISAN("smartisan"),
    ONEPLUS("OnePlus"),
    YUNOS("Alibaba"),
    QIHOO("QiKU"),
    NUBIA("nubia"),
    LGE("LGE"),
    AMIGO("GIONEE"),
    LENOVO("LENOVO"),
    OTHER(""),
}
