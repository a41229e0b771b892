/*
 * Works out which vendor Android build a device runs by probing system properties through a
 * RomProperties source, then reads a version string for that build and can reduce such a string to
 * a leading integer. getRomType checks vendor keys in a fixed priority order and, if none match,
 * compares Build.MANUFACTURER with each RomType's romMa. getRomVersion takes a RomType, reads the
 * key or keys mapped to it and falls back to the display id. parseVersionCode accepts any version
 * string, for example one returned by getRomVersion. Both lookups take an optional RomProperties,
 * so a caller can supply its own source instead of the shared instance.
 */
package com.github.rennelio.tool.system

import android.os.Build
import android.text.TextUtils
import java.util.regex.Pattern
import timber.log.Timber

object RomUtil {

    /**
     * Keys are grouped by vendor: some serve only detection (for example the Xiaomi version code),
     * some only version lookup (the incremental and release keys), and some serve both.
     */
    private const val KEY_XIAOMI_ROM = "ro.miui.ui.version.name"
    private const val KEY_XIAOMI_VERSION_CODE = "ro.miui.ui.version.code"
    private const val KEY_XIAOMI_INTERNAL_STORAGE = "ro.miui.internal.storage"

    private const val KEY_HUAWEI_ROM = "ro.build.version.emui"
    private const val KEY_HUAWEI_API_LEVEL = "ro.build.hw_emui_api_level"
    private const val KEY_HUAWEI_CONFIG_HW_SYS_VERSION = "ro.confg.hw_systemversion"

    private const val KEY_MEIZU_ICON_FALG = "persist.sys.use.flyme.icon"
    private const val KEY_MEIZU_SETUP_FALG = "ro.meizu.setupwizard.flyme"
    private const val KEY_MEIZU_PUBLISH_FALG = "ro.flyme.published"

    private const val KEY_SAMSUNG_SPEG_DISABLE = "com.samsung.speg.disable"
    private const val KEY_SAMSUNG_SERVICE_HEALTH = "init.svc.health-hal-2-1-samsung"

    private const val KEY_OPPO_ROM = "ro.build.version.opporom"
    private const val KEY_VIVO_ROM = "ro.vivo.os.build.display.id"
    private const val KEY_VIVO_OS_VERSION = "ro.vivo.os.version"

    private const val KEY_LETV_ROM = "ro.letv.release.version"

    private const val KEY_HTC_ROM = "ro.build.sense.version"
    private const val KEY_GOOGLE_ROM = "ro.build.version.release"

    private const val KEY_GOOGLE_CLIENT_ID_BASE = "ro.com.google.clientidbase"

    private const val KEY_CHUIZI_ROM = "ro.smartisan.version"

    private const val KEY_ONEPLUS_ROM = "ro.rom.version"

    private const val KEY_YUNOS_ROM = "ro.cta.yunos.version"

    private const val KEY_QIHOO_ROM = "ro.build.uiversion"

    private const val KEY_NUBIA_ROM = "ro.build.rom.id"
    private const val KEY_NUBIA_ROM_CODE = "ro.build.nubia.rom.code"

    private const val KEY_LG_ROM = "sys.lge.lgmdm_version"

    /**
     * Used as the AMIGO detection source and as the final fallback for every version lookup.
     */
    private const val KEY_DEFAULT_ROM = "ro.build.display.id"

    private const val KEY_VERSION_INCREMENTAL = "ro.build.version.incremental"

    /**
     *
     * @param romProperties  不填默认使用[RomProperties.getInstance()]
     */
    fun getRomType(romProperties: RomProperties? = null): RomType {
        // With no argument, the instance from RomProperties.getInstance() is used.
        val properties = romProperties ?: RomProperties.getInstance()

        // Holds the most recently probed value (null becomes ""); only the AMIGO branch reads it
        // after the probe.
        var name: String
        // Branches are tried top to bottom and the first non-empty key wins, so a device exposing
        // both a Xiaomi key and a later vendor key is reported as MIUI.
        if (properties[KEY_XIAOMI_ROM].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.MIUI
        } else if (properties[KEY_XIAOMI_VERSION_CODE].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.MIUI
        } else if (properties[KEY_XIAOMI_INTERNAL_STORAGE].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.MIUI
        } else if (properties[KEY_HUAWEI_ROM].also { name = it ?: "" }.isNotEmpty()) {
            // All three Huawei keys give the same answer: HONOR when the manufacturer equals
            // HONOR's romMa ignoring case, otherwise EMUI.
            return  if (RomType.HONOR.romMa.equals(Build.MANUFACTURER, ignoreCase = true)) {
                RomType.HONOR
            } else {
                RomType.EMUI
            }
        } else if (properties[KEY_HUAWEI_API_LEVEL].also { name = it ?: "" }.isNotEmpty()) {
            return  if (RomType.HONOR.romMa.equals(Build.MANUFACTURER, ignoreCase = true)) {
                RomType.HONOR
            } else {
                RomType.EMUI
            }
        } else if (properties[KEY_HUAWEI_CONFIG_HW_SYS_VERSION].also { name = it ?: "" }. isNotEmpty()) {
            return  if (RomType.HONOR.romMa.equals(Build.MANUFACTURER, ignoreCase = true)) {
                RomType.HONOR
            } else {
                RomType.EMUI
            }
        } else if (properties[KEY_MEIZU_ICON_FALG].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.FLYME
        } else if (properties[KEY_MEIZU_SETUP_FALG].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.FLYME
        } else if (properties[KEY_MEIZU_PUBLISH_FALG].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.FLYME
        } else if (properties[KEY_SAMSUNG_SPEG_DISABLE].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.ONEUI
        } else if (properties[KEY_SAMSUNG_SERVICE_HEALTH].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.ONEUI
        } else if (properties[KEY_OPPO_ROM].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.COLOR_OS
        } else if (properties[KEY_VIVO_ROM].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.FUNTOUCH_OS
        } else if (properties[KEY_VIVO_OS_VERSION].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.FUNTOUCH_OS
        } else if (properties[KEY_LETV_ROM].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.EUI
        } else if (properties[KEY_HTC_ROM].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.SENSE
        } else if ("android-google" == properties[KEY_GOOGLE_CLIENT_ID_BASE]) {
            return RomType.GOOGLE
        } else if (properties[KEY_CHUIZI_ROM].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.SMARTISAN
        } else if (properties[KEY_ONEPLUS_ROM].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.ONEPLUS
        } else if (properties[KEY_YUNOS_ROM].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.YUNOS
        } else if (properties[KEY_QIHOO_ROM].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.QIHOO
        } else if (properties[KEY_NUBIA_ROM].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.NUBIA
        } else if (properties[KEY_NUBIA_ROM_CODE].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.NUBIA
        } else if (properties[KEY_LG_ROM].also { name = it ?: "" }.isNotEmpty()) {
            return RomType.LGE
        } else if (properties[KEY_DEFAULT_ROM].also { name = it ?: "" }.isNotEmpty() && name.matches(
                Regex("amigo([\\d.]+)[a-zA-Z]*")
            )
        ) {
            return RomType.AMIGO
        }
        // Reached only when no key matched; a warning is logged on every such call.
        Timber.tag("RomUtil").w("find romType use manufacture:%s", Build.MANUFACTURER)
        // Enum declaration order decides ties: the first constant whose romMa equals the
        // manufacturer is returned, and OTHER is returned when none does.
        for (romType in RomType.values()) {
            if (romType.romMa.equals(Build.MANUFACTURER, ignoreCase = true)) {
                return romType
            }
        }
        return RomType.OTHER
    }

    fun getRomVersion(romType: RomType, romProperties: RomProperties? = null): String? {
        val properties = romProperties ?: RomProperties.getInstance()

        val name = when (romType) {
            // These types read the incremental build number rather than a vendor-specific key.
            RomType.MIUI, RomType.LENOVO, RomType.ONEUI -> properties[KEY_VERSION_INCREMENTAL]

            RomType.EMUI -> properties[KEY_HUAWEI_ROM]

            RomType.AMIGO, RomType.FLYME -> properties[KEY_DEFAULT_ROM]

            RomType.COLOR_OS -> properties[KEY_OPPO_ROM]

            // Prefers the display key; a null or empty value falls back to the OS version key.
            RomType.FUNTOUCH_OS -> {
                properties[KEY_VIVO_ROM].takeIf { !it.isNullOrEmpty() }
                    ?: properties[KEY_VIVO_OS_VERSION]
            }


            RomType.EUI -> properties[KEY_LETV_ROM]

            RomType.SENSE -> properties[KEY_HTC_ROM]

            RomType.GOOGLE -> properties[KEY_GOOGLE_ROM]

            RomType.SMARTISAN -> properties[KEY_CHUIZI_ROM]

            RomType.ONEPLUS -> properties[KEY_ONEPLUS_ROM]

            RomType.YUNOS -> properties[KEY_YUNOS_ROM]

            RomType.QIHOO -> properties[KEY_QIHOO_ROM]

            // The order is the reverse of detection: the rom code is tried first, then the rom id.
            RomType.NUBIA -> properties[KEY_NUBIA_ROM_CODE].takeIf { !it.isNullOrEmpty() }
                ?: properties[KEY_NUBIA_ROM]

            RomType.LGE -> properties[KEY_LG_ROM]

            else -> properties[KEY_DEFAULT_ROM]
        }

        // A null or empty result, from an unmapped type or a missing key, is replaced by the
        // display id, which can itself be null.
        return if (!TextUtils.isEmpty(name)) {
            name
        } else {
            properties[KEY_DEFAULT_ROM]
        }
    }

    /**
     * Returns the integer before the first dot of the first digit-and-dot run, e.g. "V12.5.3"
     * gives group "12.5.3" and then 12, and "MIUI 14" gives 14; null, empty or digit-free input
     * gives null.
     */
    fun parseVersionCode(versionName: String?): Int? {
        if (!versionName.isNullOrEmpty()) {
            // find() searches anywhere in the string; the trailing non-digit part does not affect
            // group 1.
            val matcher = Pattern.compile("([\\d.]+)[^\\d]*").matcher(versionName)
            if (matcher.find()) {
                try {
                    // A run starting with a dot, such as ".5", yields an empty first piece, and a
                    // run too long for Int also fails toInt; either exception is caught, so null
                    // is returned.
                    return Regex("\\.").split(matcher.group(1) ?: return null, 0)[0].toInt()
                } catch (e: Exception) {
                }
            }
        }
        return null
    }

}
