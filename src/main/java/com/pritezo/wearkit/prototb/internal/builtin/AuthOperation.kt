/*
 * Runs the device authentication exchange and keeps its outcome in ready, token and
 * userCodeRequired. applyAuth records the user, mode and code to use and decides whether the next
 * run counts as a first auth again. runProtocol then picks bind, login or an automatic login that
 * falls back to binding. The chosen exchange goes through awaitResponse and listenSingle and maps
 * the device's result code. Only a completed run clears the code and the first-auth flag, so
 * applyAuth must be called before the run it is meant to affect.
 */
package com.pritezo.wearkit.prototb.internal.builtin

import android.os.Build
import com.pritezo.wearkit.apis.exception.WKAuthException
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.operation.emitter.QueueSimpleEmitterWrapper
import com.pritezo.wearkit.base.operation.semaphore.ReleaseSemaphore
import com.pritezo.wearkit.prototb.apis.PbSDK
import com.pritezo.wearkit.prototb.internal.PbTimeUtil
import com.pritezo.wearkit.prototb.internal.operation.ProtocolOperation
import com.pritezo.wearkit.prototb.internal.operation.awaitResponse
import com.pritezo.wearkit.prototb.internal.operation.listenSingle
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.packet.serialization.PacketProtocol
import com.pritezo.wearkit.prototb.internal.pb._AuthRequest
import com.pritezo.wearkit.prototb.internal.pb._AuthResponse
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import java.util.TimeZone
import timber.log.Timber

internal class AuthOperation(
    private val storage: ScreenJsonWriter,
    private val userInfoOperation: UserInfoOperation,
    private val timeSync: Boolean
) : ProtocolOperation<Unit>() {

    private companion object {

        private const val TAG = "Pb#AuthOperation"

        private class UserCodeRequiredException : RuntimeException()

        private val AuthErrorLogger = Consumer<Throwable> { e -> Timber.tag(TAG).w(e) }
    }

    /**
     * Set to true by a successful bind and to false by a successful login.
     */
    @Volatile
    var ready: Boolean = true
        private set

    @Volatile
    var token: String? = null
        private set

    /**
     * Set when a bind answers 6 and cleared by applyAuth; while it is set and authCode is not
     * empty, buildAuthRequest sends the fixed code instead of authCode.
     */
    @Volatile
    var userCodeRequired: Boolean = false

    /**
     * While true, runProtocol uses authMode as given; after a completed run, any mode other than
     * AUTO is sent as LOGIN.
     */
    private var firstAuth = true
    private var userId: String = ""
    private var authMode = AuthMode.AUTO
    private var authCode: String = ""

    /**
     * Returns whether firstAuth was set again, and it always clears userCodeRequired. Example with
     * the same userId: a BIND request while a first BIND is still pending gives true != true, so
     * no reset. A LOGIN request in that state gives false != true, so it resets. A different
     * userId always resets.
     */
    @Synchronized
    fun applyAuth(mode: AuthMode, code: String?, userId: String): Boolean {
        Timber.tag(TAG).i("apply firstAuth:%b userId:%s mode:%s", firstAuth, userId, mode)
        val reset = if (this.userId == userId) {
            //Same user: reset only when the bind request differs from a pending bind
            (mode == AuthMode.BIND) != (firstAuth && authMode == AuthMode.BIND)
        } else true
        this.userId = userId
        this.authMode = mode
        this.authCode = code ?: ""
        this.userCodeRequired = false

        if (reset) {
            //Data has changed
            this.firstAuth = true
        }
        return reset
    }

    override fun runProtocol(
        emitter: ObservableEmitter<Unit>,
        releaseSemaphore: ReleaseSemaphore,
        protocol: PacketProtocol
    ) {
        // Skips the exchange and completes at once, with the same fixed token buildToken returns
        // when bindTime is 0.
        if (PbSDK.CONNECT_SKIP_AUTH) {
            token = "00000000"
            releaseSemaphore.release()
            emitter.onComplete()
            return
        }

        //After a completed first auth, non AUTO modes log in instead of binding
        val mode = synchronized(this@AuthOperation) {
            // Example: firstAuth false and authMode BIND give LOGIN; firstAuth true and BIND give
            // BIND.
            when {
                firstAuth -> authMode
                authMode == AuthMode.AUTO -> AuthMode.AUTO
                else -> AuthMode.LOGIN
            }
        }

        val wrappedEmitter = QueueSimpleEmitterWrapper(emitter, releaseSemaphore)

        when (mode) {
            AuthMode.BIND -> {
                doBindAuth(protocol, releaseSemaphore)
            }
            AuthMode.LOGIN -> {
                doLoginAuth(protocol, releaseSemaphore, false)
            }
            else -> {
                // For AUTO, login runs with skipBindRequired, so a result of 1 turns into
                // UserCodeRequiredException and a bind follows. Any other login error is logged
                // and rethrown as IllegalStateException carrying the original's text. Errors from
                // the fallback bind pass through unchanged.
                doLoginAuth(protocol, releaseSemaphore, true)
                    .doOnError(AuthErrorLogger)
                    .onErrorResumeNext {
                        when (it) {
                            is UserCodeRequiredException -> {
                                doBindAuth(protocol, releaseSemaphore)
                            }
                            else -> {
                                throw IllegalStateException(it.toString())
                            }
                        }
                    }
            }
        }
            .doOnComplete {
                // Runs only on success, so after a failure the same code and first-auth state are
                // used again on the next run.
                authCode = ""
                synchronized(this@AuthOperation) {
                    if (firstAuth) {
                        firstAuth = false
                    }
                }
            }
            .subscribe(wrappedEmitter)
    }

    //Sends a bind request and maps the device's result
    private fun doBindAuth(protocol: PacketProtocol, releaseSemaphore: ReleaseSemaphore): Observable<Unit> {
        Timber.tag(TAG).w("doBindAuth")
        val packet = ProtocolPacket(
            cmd = 3,
            key = 1,
            data = buildAuthRequest().toByteArray()
        )
        // Bind waits up to 12000 ms, while login uses the default timeout of awaitResponse. The
        // send is passed to listenSingle on the response wait rather than done beforehand.
        return protocol.awaitResponse(packet, timeoutMs = 12000L)
            .listenSingle { protocol.send(packet, releaseSemaphore) }
            .toObservable()
            .map { packetResponse ->
                val authResponse = _AuthResponse.parseFrom(packetResponse.data)
                val code = authResponse.result
                Timber.tag(TAG).i(code.toString())
                // Device results are not passed through unchanged: 2 and 3 keep their numbers, 5
                // becomes 4, 7 becomes 5, and any other failure becomes 0.
                when (code) {
                    0 -> {
                        ready = true
                        token = buildToken(authResponse)
                        Timber.tag(TAG).i("Auth bind:%s", token)
                    }
                    6 -> {
                        userCodeRequired = true
                        throw UserCodeRequiredException()
                    }
                    2 -> throw WKAuthException(2)
                    3 -> throw WKAuthException(3)
                    5 -> throw WKAuthException(4)
                    7 -> throw WKAuthException(5)
                    else -> throw WKAuthException(0)
                }
            }
    }

    private fun doLoginAuth(
        protocol: PacketProtocol,
        releaseSemaphore: ReleaseSemaphore,
        skipBindRequired: Boolean
    ): Observable<Unit> {
        Timber.tag(TAG).w("doLoginAuth:$skipBindRequired")
        val packet = ProtocolPacket(
            cmd = 3,
            key = 2,
            data = buildAuthRequest().toByteArray()
        )
        return protocol.awaitResponse(packet)
            .listenSingle { protocol.send(packet, releaseSemaphore) }
            .toObservable()
            .map { packetResponse ->
                val authResponse = _AuthResponse.parseFrom(packetResponse.data)
                val code = authResponse.result
                Timber.tag(TAG).i(code.toString())
                // Only 0 and 1 are told apart here. A 1 means a bind is needed: in AUTO it leads
                // to the fallback bind, otherwise it is reported as WKAuthException(1).
                when (code) {
                    0 -> {
                        ready = false
                        token = buildToken(authResponse)
                        Timber.tag(TAG).i("Auth login:%s", token)
                    }
                    1 -> {
                        if (skipBindRequired) {
                            throw UserCodeRequiredException()
                        } else {
                            throw WKAuthException(1)
                        }
                    }
                    else -> throw WKAuthException(0)
                }
            }
    }

    private fun buildToken(authResponse: _AuthResponse): String {
        val bindTime = authResponse.bindTime
        if (bindTime == 0L) {
            Timber.tag(TAG).w("token error")
            return "00000000"
        } else {
            // The bind time is multiplied by 1000 and written in base 36. For example, bindTime 1
            // gives 1000, which is "rs" because 27*36+28 = 1000.
            return (bindTime * 1000).toString(36)
        }
    }

    private fun buildAuthRequest(): _AuthRequest {
        val builder = _AuthRequest.newBuilder()
        // An empty authCode is sent as empty even when userCodeRequired is set.
        builder.authCode = when {
            authCode.isEmpty() -> {
                ""
            }
            userCodeRequired -> {
                //Fixed code sent once the device has asked for a user code
                "888888"
            }
            else -> {
                authCode
            }
        }
        builder.userId = userId
        builder.system = 1
        builder.brand = Build.BRAND
        builder.model = Build.MODEL
        builder.version = Build.VERSION.RELEASE

        if (timeSync) {
            val currentTimeMillis = System.currentTimeMillis()
            // The offset comes from the default time zone at that same instant, so any daylight
            // saving in effect is included.
            builder.time = PbTimeUtil.buildTimeInfo(currentTimeMillis, TimeZone.getDefault().getOffset(currentTimeMillis))
        }

        // The user block is added only when buildProto returns one.
        val userInfo = userInfoOperation.buildProto()
        if (userInfo != null) {
            builder.user = userInfo
        }
        return builder.build()
    }
}
