/*
 * Runs the device authentication handshake over the protocol queue and keeps the session state it
 * produces. A caller sets the user id, mode and optional code through applyAuth. protectedRun then
 * chooses login, bind, or login that falls back to bind, sends a request packet and waits for the
 * matching response. On success a per-device token kept in SharedPreferences becomes the token,
 * and authRequired is set. finishAuth then clears the code and ends the first-auth phase, so later
 * runs use the reduced mode choice. State shared across threads is guarded by the instance lock or
 * marked volatile.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import android.content.SharedPreferences
import com.pritezo.fitcloud.sdk.exception.FcAuthException
import com.pritezo.fitcloud.sdk.internal.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.internal.adapter.FcQueueSimpleEmitterWrapper
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import com.pritezo.wearkit.base.connector.AuthMode
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.TimeUnit
import timber.log.Timber

internal class AuthOperation(
    private val preferences: SharedPreferences
) : FcProtocolOperation<Unit>() {

    companion object {
        private const val TAG = "Fc#AuthOperation"

        /**
         * These codes are read from the first key byte of a response, and any code with no branch
         * below becomes FcAuthException(-1).
         */
        const val RESULT_SUCCESS = 0x00.toByte()
        const val RESULT_LOGIN_REQUIRED = 0x01.toByte()
        const val RESULT_REJECTED = 0x02.toByte()
        const val RESULT_DENIED = 0x03.toByte()
        const val RESULT_BIND_REQUIRED = 0x05.toByte()

        private const val TOKEN_PREFIX = "token2_"
    }

    /**
     * This stays true until an authentication completes, and applyAuth sets it back when the user
     * or the bind request changes, so the requested mode is used in full again.
     */
    private var firstAuth = true
    private var userId: String = ""
    private var authMode: AuthMode = AuthMode.AUTO
    private var authCode: String? = null

    /**
     * These two fields are volatile because getToken, isAuthRequired and forceBond read them
     * without taking the lock.
     */
    @Volatile
    private var token: String? = null

    @Volatile
    private var authRequired: Boolean = true

    override fun protectedRun(
        emitter: ObservableEmitter<Unit>,
        semaphore: FcReleaseSemaphore,
        queue: FcProtocolQueue
    ) {
        // This early path completes at once with a fixed token and sends no packet. Like the test
        // path below it, it releases the semaphore itself because it does not go through
        // FcQueueSimpleEmitterWrapper.
        if (FcSDK.CONNECT_SKIP_AUTH) {
            token = "00000000"
            semaphore.release()
            emitter.onComplete()
            return
        }
        // In the test path the mock request is sent and the operation completes without waiting
        // for a reply, while a send error is passed to the emitter.
        if (FcSDK.ECG_PRODUCTION_TEST) {
            try {
                queue.sendProtocolPacket(ProtocolPacketCodec.mockRequestAuth(), semaphore)
                semaphore.release()
                emitter.onComplete()
            } catch (e: Exception) {
                semaphore.release()
                emitter.tryOnError(e)
            }
            return
        }

        val emitterWrapper = FcQueueSimpleEmitterWrapper(emitter, semaphore)

        // On the first run the requested mode is used as it is. After that, LOGIN and BIND both
        // become LOGIN, and AUTO stays AUTO. For example, after applyAuth(BIND) the device binds
        // once, and each later run logs in instead.
        val mode = synchronized(this) {
            if (firstAuth) {
                authMode
            } else {
                if (authMode != AuthMode.AUTO) AuthMode.LOGIN else AuthMode.AUTO
            }
        }

        when (mode) {
            AuthMode.LOGIN -> {
                loginAuth(queue, semaphore, false)
            }
            AuthMode.BIND -> {
                bindAuth(queue, semaphore)
            }
            else -> {
                // In AUTO mode a login is tried first. If the device answers LOGIN_REQUIRED, the
                // handler throws AuthRetryException and a bind is tried instead. Any other error,
                // including the 15-second timeout, is rethrown as an IllegalStateException that
                // carries only its text, so the FcAuthException type and code are not kept.
                loginAuth(queue, semaphore, true)
                    .doOnError { Timber.tag(TAG).w(it) }
                    .onErrorResumeNext {
                        if (it is AuthRetryException) {
                            //retry
                            bindAuth(queue, semaphore)
                        } else {
                            throw IllegalStateException(it.toString())
                        }
                    }
            }
        }
            .doOnComplete {
                // This runs only on success, so a failed attempt keeps firstAuth and authCode for
                // the next run.
                finishAuth()
            }
            .subscribe(emitterWrapper)
    }

    fun isAuthRequired(): Boolean {
        return authRequired
    }

    /** After a bind the phone bonds with the device without asking again. */
    val forceBond: Boolean
        get() = authRequired

    fun getToken(): String? {
        return token
    }

    fun getUserId(): String {
        return userId
    }

    fun applyAuth(mode: AuthMode, authCode: String?, userId: String): Boolean {
        synchronized(this) {
            Timber.tag(TAG).i("apply firstAuth:%b userId:%s mode:%s", firstAuth, userId, mode)

            // changed compares whether BIND is asked for now with whether a bind is still pending.
            // For example, after a finished bind firstAuth is false, so a new BIND gives true !=
            // false and forces another first run. A LOGIN gives false != false and keeps the
            // state, unless the userId differs.
            val changed = (this.userId != userId)
                    || (mode == AuthMode.BIND != (firstAuth && authMode == AuthMode.BIND))
            this.userId = userId
            this.authMode = mode
            this.authCode = authCode

            if (changed) {
                firstAuth = true
            }
            return changed
        }
    }

    private fun finishAuth() {
        authCode = null
        synchronized(this) {
            if (firstAuth) {
                firstAuth = false
            }
        }
    }

    private fun loginAuth(
        queue: FcProtocolQueue, semaphore: FcReleaseSemaphore, allowRetry: Boolean
    ): Observable<Unit> {
        Timber.tag(TAG).w("doLoginAuth:$allowRetry")
        val requestPacket = ProtocolPacketCodec.requestAuth(false, authCode, userId)
        val responseToggle = ProtocolPacketCodec.responseAuth(false)

        // The packet stream is subscribed before the merged Completable sends the request, so a
        // quick reply is not missed. Only the first packet matching the response cmdId and keyId
        // counts, and if none arrives within 15 seconds the result is a timeout error.
        return queue.receiveProtocolPacket()
            .filter { it.cmdId == responseToggle.cmdId && it.keyId == responseToggle.keyId }
            .firstOrError()
            .timeout(15L, TimeUnit.SECONDS)
            .toObservable()
            .map(LoginResponseHandler(allowRetry, this, queue))
            .mergeWith(Completable.fromAction { queue.sendProtocolPacket(requestPacket, semaphore) })
    }

    private fun bindAuth(queue: FcProtocolQueue, semaphore: FcReleaseSemaphore): Observable<Unit> {
        Timber.tag(TAG).w("doBindAuth")
        val requestPacket = ProtocolPacketCodec.requestAuth(true, authCode, userId)
        val responseToggle = ProtocolPacketCodec.responseAuth(true)

        return queue.receiveProtocolPacket()
            .filter { it.cmdId == responseToggle.cmdId && it.keyId == responseToggle.keyId }
            .firstOrError()
            .timeout(15L, TimeUnit.SECONDS)
            .toObservable()
            .map {
                val result = ProtocolPacketCodec.parseFirstKeyByte(it)
                Timber.tag(TAG).i("doBindAuth result:%s", result)
                // Unlike login, bind gives REJECTED, DENIED and BIND_REQUIRED their own error
                // codes, while any other code, including LOGIN_REQUIRED, becomes -1.
                when (result) {
                    RESULT_SUCCESS -> {
                        // A successful bind sets authRequired and always creates a new token,
                        // which replaces any token stored for this device.
                        authRequired = true
                        token = generateToken(queue.deviceMacAddress)
                        Timber.tag(TAG).i("Auth bind:%s", token)
                    }
                    RESULT_REJECTED -> throw FcAuthException(RESULT_REJECTED)
                    RESULT_DENIED -> throw FcAuthException(RESULT_DENIED)
                    RESULT_BIND_REQUIRED -> throw FcAuthException(RESULT_BIND_REQUIRED)
                    else -> throw FcAuthException(-1)
                }
            }
            .mergeWith(Completable.fromAction { queue.sendProtocolPacket(requestPacket, semaphore) })
    }

    private fun generateToken(deviceMacAddress: String): String {
        // The key is the prefix plus the MAC without colons, so AA:BB:CC:DD:EE:FF gives
        // token2_AABBCCDDEEFF. The value is the current millisecond time in base 36, where 1000
        // would be "rs", and apply() writes it asynchronously.
        val deviceKey = deviceMacAddress.replace(":", "")
        val tokenValue = System.currentTimeMillis().toString(36)
        preferences.edit().putString(TOKEN_PREFIX + deviceKey, tokenValue).apply()
        return tokenValue
    }

    private fun loadToken(deviceMacAddress: String): String {
        val deviceKey = deviceMacAddress.replace(":", "")
        val tokenValue = preferences.getString(TOKEN_PREFIX + deviceKey, "")
        // If the stored value is missing or empty, a new token is created and saved.
        return if (!tokenValue.isNullOrEmpty()) {
            tokenValue
        } else {
            generateToken(deviceMacAddress)
        }
    }

    /**
     * This signal is used only to switch an AUTO login over to bind.
     */
    internal class AuthRetryException : RuntimeException()

    /**
     * It maps the login reply to Unit or to an error. SUCCESS clears authRequired and loads the
     * device's stored token. LOGIN_REQUIRED becomes a retry signal only when allowRetry is set.
     * Every other code, including REJECTED, becomes FcAuthException(-1).
     */
    private class LoginResponseHandler(
        private val allowRetry: Boolean,
        private val authOperation: AuthOperation,
        private val queue: FcProtocolQueue
    ) : Function<FcProtocolPacket, Unit> {
        override fun apply(t: FcProtocolPacket) {
            val result = ProtocolPacketCodec.parseFirstKeyByte(t)
            Timber.tag(TAG).i("doLoginAuth result:%s", result)
            when (result) {
                RESULT_SUCCESS -> {
                    authOperation.authRequired = false
                    authOperation.token = authOperation.loadToken(queue.deviceMacAddress)
                    Timber.tag(TAG).i("Auth login:%s", authOperation.token)
                }
                RESULT_LOGIN_REQUIRED -> {
                    if (allowRetry) {
                        throw AuthRetryException()
                    }
                    throw FcAuthException(RESULT_LOGIN_REQUIRED)
                }
                else -> throw FcAuthException(-1)
            }
        }
    }
}
