/*
 * Keeps a normalized user profile, encodes it as a protobuf packet, and decodes a received
 * protobuf back into the profile model. Updates pass through normalization, so out-of-range age,
 * height, weight or sex are replaced with defaults before being stored. The boolean result tells
 * callers whether the stored profile changed. buildPacket needs at least one prior update or it
 * throws.
 */
package com.pritezo.wearkit.prototb.internal.builtin

import com.pritezo.wearkit.apis.model.WKUserInfo
import com.pritezo.wearkit.prototb.internal.PbTimeUtil
import com.pritezo.wearkit.prototb.internal.operation.PacketOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._UserInfo
import java.text.SimpleDateFormat
import java.util.Locale

internal class UserInfoOperation : PacketOperation() {

    /**
     * Volatile so a profile stored on one thread is visible to buildProto on another; null until
     * the first update.
     */
    @Volatile
    private var userInfo: WKUserInfo? = null

    /**
     * @return true only if value changed.
     */
    fun updateUserInfo(userInfo: WKUserInfo): Boolean {
        // Normalizing before the comparison means two inputs that normalize to equal values report
        // no change.
        val normalized = normalizeUserInfo(userInfo)
        if (this.userInfo == normalized) {
            return false
        }
        this.userInfo = normalized
        return true
    }

    fun updateUserInfoFields(
        male: Boolean,
        age: Int,
        heightCm: Float,
        weightKg: Float,
    ): Boolean {
        return updateUserInfo(
            WKUserInfo(
                sex = if (male) 1 else 0,
                age = age,
                height = heightCm,
                weight = weightKg,
                birthday = null,
                timestampSeconds = 0L,
            )
        )
    }

    override fun buildPacket(): ProtocolPacket {
        // Fails when no update has been applied yet.
        val pb = buildProto() ?: throw IllegalStateException("userInfo not applied")
        return ProtocolPacket(3.toByte(), 4.toByte(), pb.toByteArray())
    }

    fun buildProto(): _UserInfo? {
        val info = userInfo ?: return null
        // toInt truncates height toward zero, so 175.9 cm is sent as 175.
        return _UserInfo.newBuilder()
            .setHeight(info.height.toInt())
            .setWeight(info.weight)
            .setAge(info.age)
            .setGender(
                when (info.sex) {
                    0 -> 0
                    1 -> 1
                    else -> 2
                }
            )
            .setUpdateTime(
                if (info.timestampSeconds > 0) {
                    // Stored seconds are scaled to milliseconds before the device-time conversion.
                    PbTimeUtil.millisToDeviceSeconds(info.timestampSeconds * 1000L)
                } else {
                    // A zero or negative stored timestamp falls back to the current clock.
                    PbTimeUtil.millisToDeviceSeconds(System.currentTimeMillis())
                }
            )
            .apply {
                // Birthday is written as yyyy/MM/dd text only when present.
                info.birthday?.let {
                    setBirthday(createDateFormat().format(it))
                }
            }
            .build()
    }

    companion object {

        private fun normalizeUserInfo(userInfo: WKUserInfo): WKUserInfo {
            // Example: age 0 becomes 20, height 600 becomes 170, weight -1 becomes 50, and sex 5
            // becomes 2.
            val age = if (userInfo.age in 1..200) userInfo.age else 20
            val height = if (userInfo.height <= 0.0f || userInfo.height > 500.0f) 170.0f else userInfo.height
            val weight = if (userInfo.weight <= 0.0f || userInfo.weight > 500.0f) 50.0f else userInfo.weight
            val sex = when (userInfo.sex) {
                0 -> 0
                1 -> 1
                else -> 2
            }
            return WKUserInfo(
                sex = sex,
                age = age,
                height = height,
                weight = weight,
                birthday = userInfo.birthday,
                timestampSeconds = userInfo.timestampSeconds,
            )
        }

        /**
         * Returns a fresh formatter on each call, so no instance is shared.
         */
        private fun createDateFormat() = SimpleDateFormat("yyyy/MM/dd", Locale.US)

        internal fun fromProto(pb: _UserInfo): WKUserInfo {
            // An empty or unparseable birthday yields null instead of throwing.
            val birthday = if (pb.birthday.isNullOrEmpty()) {
                null
            } else {
                try {
                    SimpleDateFormat("yyyy/MM/dd", Locale.US).parse(pb.birthday)
                } catch (_: Exception) {
                    null
                }
            }
            val sex = when (pb.gender) {
                0 -> 0
                1 -> 1
                else -> 2
            }
            // Decoded values skip normalization, and the timestamp returns to seconds by integer
            // division of the milliseconds.
            return WKUserInfo(
                sex = sex,
                age = pb.age,
                height = pb.height.toFloat(),
                weight = (pb.weight).toFloat(),
                birthday = birthday,
                timestampSeconds = PbTimeUtil.secondsToDeviceMillis(pb.updateTime) / 1000L,
            )
        }
    }
}
