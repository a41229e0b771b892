/*
 * Wraps the connector's game-lock and screen-lock settings. Each call first checks the matching
 * device feature and fails with WKUnsupportedException when it is missing; setters then validate
 * the password against the device's passwordLength before sending. Passwords travel as bytes: an
 * empty password is sent as passwordLength zero bytes, and reading pads or cuts to that length and
 * strips trailing NULs, so it reads back as empty. A false reply from the device becomes
 * WKOperationException.
 */
package com.pritezo.wearkit.fitcloud.ability.special

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.wearkit.apis.ability.special.WKLockAbility
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.special.WKGameLock
import com.pritezo.wearkit.apis.model.special.WKScreenLock
import com.pritezo.wearkit.fitcloud.ability.b2b.DeviceFeatureSupport
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function

class LockAbility(
    private val rawConnector: FcConnector
) : WKLockAbility {

    /**
     * Turns the device's boolean reply into Unit, throwing on false so the Single errors;
     * ignoreElement then leaves a Completable that completes only on true.
     */
    private object GameLockCheck : Function<Boolean, Unit> {
        override fun apply(success: Boolean) {
            if (!success) {
                throw WKOperationException()
            }
        }
    }

    /**
     * Same check as GameLockCheck, used for screen-lock writes.
     */
    private object ScreenLockCheck : Function<Boolean, Unit> {
        override fun apply(success: Boolean) {
            if (!success) {
                throw WKOperationException()
            }
        }
    }

    override val compat = object : WKLockAbility.Compat {

        override val isSupportGameLock: Boolean get() {
            return DeviceFeatureSupport.isFeatureSupported(rawConnector, FcDeviceInfo.Feature.GAME)
        }

        override val isSupportScreenLock: Boolean get() {
            return DeviceFeatureSupport.isFeatureSupported(rawConnector, FcDeviceInfo.Feature.SCREEN_LOCK)
        }

        // Read from the config feature on every access, so validation, encoding and decoding each
        // fetch it separately.
        override val passwordLength: Int
            get() {
                return rawConnector.configFeature().getPasswordLength()
            }
    }

    override fun requestScreenLock(): Single<WKScreenLock> {
        // The support check runs when the method is called, not on subscription, returning an
        // already-failed Single.
        if (!compat.isSupportScreenLock) {
            return Single.error(WKUnsupportedException())
        }
        // The second element of the returned pair is the raw password bytes, which are decoded to
        // a string.
        return rawConnector.settingsFeature()
            .getLockScreenInfo()
            .map { pair ->
                WKScreenLock(
                    pair.first, decodePassword(pair.second)
                )
            }
    }

    override fun setGameLock(lock: WKGameLock): Completable {
        if (!compat.isSupportGameLock) {
            return Completable.error(WKUnsupportedException())
        }
        // Validation errors are returned as errored Completables rather than thrown, so callers
        // only see them on subscribe.
        validatePassword(lock.password)?.let {
            return Completable.error(it)
        }
        // Unlike the screen lock, the game lock also sends the lock's start and end values.
        return rawConnector.settingsFeature()
            .setLockGame(lock.isEnabled, encodePassword(lock.password), lock.start, lock.end)
            .map(GameLockCheck)
            .ignoreElement()
    }

    override fun setScreenLock(lock: WKScreenLock): Completable {
        if (!compat.isSupportScreenLock) {
            return Completable.error(WKUnsupportedException())
        }
        validatePassword(lock.password)?.let {
            return Completable.error(it)
        }
        return rawConnector.settingsFeature()
            .setLockScreen(lock.isEnabled, encodePassword(lock.password))
            .map(ScreenLockCheck)
            .ignoreElement()
    }

    /**
     * Must be empty or exactly passwordLength ASCII digits; with length 4, "" and "0123" pass,
     * "123" and "12a4" fail.
     */
    private fun validatePassword(password: String): IllegalArgumentException? {
        // With length 4, "12345" fails the length check, while "" skips it and leaves the digit
        // loop nothing to reject.
        val length = compat.passwordLength
        if (password.isNotEmpty() && password.length != length) {
            return IllegalArgumentException("password must be length $length")
        }
        password.forEach { c ->
            if (c !in '0'..'9') {
                return IllegalArgumentException("password must be numeric")
            }
        }

        return null
    }

    /**
     * A non-empty password is sent as its UTF-8 bytes, which for validated digits means one byte
     * per digit, so "0123" becomes four bytes.
     */
    private fun encodePassword(password: String): ByteArray {
        val length = compat.passwordLength
        if (password.isEmpty()) {
            // For length 4 this sends four zero bytes, which decodePassword turns back into "".
            return ByteArray(length)
        }
        return password.toByteArray()
    }

    // Pads or cuts to the password length, then strips trailing NUL bytes
    private fun decodePassword(password: ByteArray): String {
        val length = compat.passwordLength
        // copyOf pads with zeros or truncates; with length 4 and the bytes of "12", this gives
        // "12" plus two NULs, trimmed back to "12".
        val bytes = password.copyOf(length)
        return String(bytes).trimEnd('\u0000')
    }
}
