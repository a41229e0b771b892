/*
 * Reads and writes the device's screen lock and game lock with protocol packets of command 2. Key
 * 0x55 reads the screen lock, 0x56 writes it and 0x58 writes the game lock. Before a write, the
 * password is validated: it must be empty or exactly six ASCII digits. It is then encoded, with an
 * empty password becoming six zero bytes. Reads reverse this by fitting the bytes to six and
 * trimming trailing NULs, so an empty password round-trips as "". Support for each lock comes from
 * device ability flags 25 and 26.
 */
package com.pritezo.wearkit.prototb.internal.ability.special

import com.google.protobuf.ByteString
import com.pritezo.wearkit.apis.ability.special.WKLockAbility
import com.pritezo.wearkit.apis.model.special.WKGameLock
import com.pritezo.wearkit.apis.model.special.WKScreenLock
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._LockObj
import com.pritezo.wearkit.prototb.internal.requestPacket
import com.pritezo.wearkit.prototb.internal.sendPacketWithTimeout
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

internal class LockAbility(private val connector: PbConnector) : WKLockAbility {

    companion object {
        private const val PASSWORD_LENGTH = 6
    }

    /**
     * Returns the error instead of throwing, so setters can wrap it in Completable.error. It
     * requires an empty password or exactly passwordLength ASCII digits. For example, "12345"
     * fails on length and "12a456" fails as non-numeric.
     */
    private fun validatePassword(password: String): IllegalArgumentException? {
        // Read through compat, so the length rule and the encode/decode width all follow
        // passwordLength.
        val expectedLength = compat.passwordLength
        if (password.isNotEmpty() && password.length != expectedLength) {
            return IllegalArgumentException("password must be length $expectedLength")
        } else {
            // This branch runs both for an empty password, where the loop does nothing, and for
            // one of exactly the expected length.
            password.forEach {
                // Only ASCII '0'..'9' pass; other Unicode digits such as full-width ones are
                // rejected.
                if (it !in '0'..'9') {
                    return IllegalArgumentException("password must be numeric")
                }
            }
        }
        return null
    }

    /**
     * Assumes validatePassword has passed. Empty becomes passwordLength zero bytes, and six ASCII
     * digits encode to six bytes in UTF-8, so both cases send six bytes.
     */
    private fun encodePassword(password: String): ByteArray {
        val expectedLength = compat.passwordLength
        return if (password.isEmpty()) {
            ByteArray(expectedLength)
        } else {
            password.toByteArray()
        }
    }

    private fun decodePassword(bs: ByteArray): String {
        // copyOf pads with zeros or truncates. For example, the 4 bytes "1234" become "1234" plus
        // two NULs, and 8 bytes keep only their first 6.
        val valid = bs.copyOf(compat.passwordLength)
        // Only trailing NULs are removed, so six zero bytes decode to "", matching what
        // encodePassword sends for no password.
        return String(valid).trimEnd('\u0000')
    }

    /**
     * Built once; the support getters re-read deviceInfoManager.ability on every access.
     */
    override val compat: WKLockAbility.Compat = object : WKLockAbility.Compat {
        override val isSupportScreenLock: Boolean
            get() {
                return PbDeviceAbility.isAbilityFlagSet(
                    connector.deviceInfoManager.ability,
                    "connector.configFeature.getDeviceInfo().ability",
                    25
                )
            }
        override val isSupportGameLock: Boolean
            get() {
                return PbDeviceAbility.isAbilityFlagSet(
                    connector.deviceInfoManager.ability,
                    "connector.configFeature.getDeviceInfo().ability",
                    26
                )
            }
        override val passwordLength: Int
            get() {
                return PASSWORD_LENGTH
            }
    }

    /**
     * If the reply data is not a valid _LockObj, the exception thrown inside map reaches
     * subscribers as an error of the Single.
     */
    override fun requestScreenLock(): Single<WKScreenLock> {
        return connector.requestPacket(ProtocolPacket(2, 0x55))
            .map {
                val screenLock = _LockObj.parseFrom(it.data)
                WKScreenLock(screenLock.isEnabled, decodePassword(screenLock.password.toByteArray()))
            }
    }

    override fun setScreenLock(lock: WKScreenLock): Completable {
        // An invalid password returns the error before any packet is built, so nothing is sent.
        validatePassword(lock.password)?.let {
            return Completable.error(it)
        }
        val packet = ProtocolPacket(
            cmd = 2,
            key = 0x56,
            data = _LockObj.newBuilder().apply {
                isEnabled = lock.isEnabled
                password = ByteString.copyFrom(encodePassword(lock.password))
            }.build().toByteArray()
        )
        return connector.sendPacketWithTimeout(packet)
    }

    /**
     * Same password rules as the screen lock; start and end are copied from the model without any
     * check here.
     */
    override fun setGameLock(lock: WKGameLock): Completable {
        validatePassword(lock.password)?.let {
            return Completable.error(it)
        }
        val packet = ProtocolPacket(
            cmd = 2,
            key = 0x58,
            data = _LockObj.newBuilder().apply {
                isEnabled = lock.isEnabled
                password = ByteString.copyFrom(encodePassword(lock.password))
                start = lock.start
                end = lock.end
            }.build().toByteArray()
        )
        return connector.sendPacketWithTimeout(packet)
    }
}
