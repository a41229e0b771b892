package com.pritezo.wearkit.prototb.internal

import com.google.protobuf.ByteString
import com.pritezo.wearkit.prototb.internal.pb._DeviceInfo
import com.pritezo.wearkit.prototb.util.isPbFlagEnabled

internal object PbDeviceAbility {

    @JvmStatic
    fun isAbilityFlagSet(info: _DeviceInfo, expression: String, index: Int): Boolean {
        val ability: ByteString = info.ability
        // Only the bit at index within the ability bytes decides the result.
        return ability.isPbFlagEnabled(index)
    }

    /** The same check on the ability bytes themselves. */
    @JvmStatic
    fun isAbilityFlagSet(ability: ByteString, index: Int): Boolean = ability.isPbFlagEnabled(index)
}

internal fun isAbilityFlagSet(info: _DeviceInfo, expression: String, index: Int): Boolean =
    PbDeviceAbility.isAbilityFlagSet(info, expression, index)

/** Whether bit [index] of the device's ability bytes is set. */
internal fun ByteString.isAbilityFlagSet(index: Int): Boolean = isPbFlagEnabled(index)
