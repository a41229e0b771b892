/*
 * Authenticates a watch connection through the SDK, either by logging in to a previously bound
 * device or by binding it anew, then stores which of the two succeeded along with a token from
 * ConnectionStorage. Callers set the user, mode and random code with applyAuth, then subscribe to
 * execute for an address. execute resolves the effective mode, calls connectBtDevice, and follows
 * the SDK connection-state stream until BIND_SUCCESS, failing once DISCONNECTED arrives. A
 * completed run ends the first-auth phase, so later runs log in instead of binding.
 */
package com.pritezo.wearkit.shenju.util

import com.base.sdk.entity.BindType
import com.base.sdk.entity.WmBindInfo
import com.base.sdk.entity.WmDeviceModel
import com.base.sdk.entity.apps.WmConnectState
import com.base.sdk.entity.apps.WmConnectStateInfo
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.exception.WKAuthException
import com.pritezo.wearkit.base.connector.AuthMode
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import timber.log.Timber
import java.util.concurrent.TimeUnit

class AuthFlow(
    private val rawSdk: SJUniWatch,
    private val storage: ConnectionStorage,
) {

    companion object {
        private const val TAG = "SJ#Auth"
    }

    /**
     * Set by applyAuth, attached only to bind requests and cleared after each completed execute.
     */
    private var randomCode: String? = null

    /**
     * Null until an execute completes; then the storage token for the auth kind that succeeded.
     */
    @Volatile
    private var token: String? = null
        private set
    fun getToken() = token

    /**
     * Set false by a successful login and true by a successful bind.
     */
    @Volatile
    private var bindMode = true
        private set
    fun isBindMode() = bindMode

    /**
     * While true, resolveMode returns the requested mode unchanged; cleared by a completed execute
     * and set again when applyAuth reports a change.
     */
    private var firstAuth = true

    private var userId = ""
    private var authMode = AuthMode.AUTO

    /**
     * Returns true for a different userId, or when a BIND request disagrees with whether a
     * first-phase BIND is pending. Example: same user, mode BIND, firstAuth false gives true !=
     * false, so it returns true and reopens the first phase; repeating that call before execute
     * completes gives true == true and returns false.
     */
    @Synchronized
    fun applyAuth(mode: AuthMode, randomCode: String?, userId: String): Boolean {
        Timber.tag(TAG).i("apply firstAuth:$firstAuth userId:$userId mode:$mode")
        var update = false
        if (this.userId != userId) {
            update = true
        } else if ((mode == AuthMode.BIND) != (firstAuth && authMode == AuthMode.BIND)) {
            update = true
        }
        this.userId = userId
        this.authMode = mode
        this.randomCode = randomCode
        if (update) {
            firstAuth = true
        }
        return update
    }

    /**
     * Clears the random code and ends the first-auth phase.
     */
    private fun resetFirstAuth() {
        randomCode = null
        synchronized(this) {
            if (firstAuth) {
                firstAuth = false
            }
        }
    }

    /**
     * After the first phase, LOGIN and BIND both become LOGIN and AUTO stays AUTO, so a bound
     * device reconnects by login.
     */
    private fun resolveMode(): Single<AuthMode> {
        return Single.just(synchronized(this) {
            if (firstAuth) authMode
            else if (authMode == AuthMode.AUTO) AuthMode.AUTO else AuthMode.LOGIN
        })
    }

    /**
     * Lets a state mapper remember a failure state and throw it when a later DISCONNECTED arrives.
     */
    private class ErrorRef {
        var element: Throwable? = null
    }

    /**
     * Thrown by an AUTO-mode login that saw BIND_FAIL_RESET; execute catches it to fall back to
     * bindAuth.
     */
    private class BindRetryException : RuntimeException()

    /**
     * Login uses CONNECT_BACK; binding uses SCAN_QR when a random code is present and DISCOVERY
     * when it is null or empty.
     */
    private fun createBindInfo(address: String, isBind: Boolean): WmBindInfo {
        val randomCode = randomCode
        val bindType = if (isBind) {
            if (randomCode.isNullOrEmpty()) BindType.DISCOVERY
            else BindType.SCAN_QR
        } else {
            BindType.CONNECT_BACK
        }
        val bindInfo = WmBindInfo(
            userId, "", address, bindType, "OSW-802N", WmDeviceModel.SJ_WATCH
        )
        if (isBind) {
            bindInfo.setRandomCode(randomCode)
        }
        return bindInfo
    }

    /**
     * Runs the login or bind authentication for the device at [address].
     */
    fun execute(address: String): Completable {
        // Deferring resolves the mode at subscription time. In AUTO mode only BindRetryException
        // leads to bindAuth; any other error is rethrown as IllegalStateException carrying just
        // the original's text.
        return Single.defer { resolveMode() }.flatMapCompletable { mode ->
            when (mode) {
                AuthMode.LOGIN -> loginAuth(address, false)
                AuthMode.BIND -> bindAuth(address, false)
                else -> {
                    loginAuth(address, true)
                        .doOnError { error -> Timber.tag(TAG).w(error) }
                        .onErrorResumeNext { throwable ->
                            if (throwable is BindRetryException) {
                                bindAuth(address, true)
                            } else throw IllegalStateException(throwable.toString())
                        }
                }
            }
        }.doOnComplete { resetFirstAuth() }
    }

    private fun loginAuth(address: String, hasBind: Boolean): Completable {
        Timber.tag(TAG).w("doLoginAuth:$hasBind")

        val errorRef = ErrorRef()
        // The connect call runs before the state stream is built; firstOrError completes on the
        // first BIND_SUCCESS and fails if the stream ends first.
        return Completable.fromAction { connectLogin(address) }
            .andThen(Observable.defer { observeLoginStates() })
            .map(LoginStateMapper(errorRef, hasBind, address))
            .filter(LoginSuccessFilter).firstOrError().ignoreElement()
            .doOnComplete { onLoginAuthed(address) }
    }

    private fun connectLogin(address: String) {
        rawSdk.connectBtDevice(createBindInfo(address, false))
    }

    private fun observeLoginStates(): Observable<WmConnectStateInfo> {
        // The current state comes first, so a BIND_SUCCESS reached before subscribing completes
        // the login at once.
        return rawSdk.observeConnectState.startWithItem(WmConnectStateInfo(rawSdk.connectState))
    }

    /**
     * BIND_FAIL_RESET only records an error (BindRetryException in AUTO mode, WKAuthException(1)
     * otherwise); the next DISCONNECTED throws it, or BleDisconnectedException if none was
     * recorded.
     */
    private class LoginStateMapper(
        private val ref: ErrorRef,
        private val hasBind: Boolean,
        private val address: String,
    ) : Function<WmConnectStateInfo, WmConnectStateInfo> {
        override fun apply(wmConnectStateInfo: WmConnectStateInfo): WmConnectStateInfo {
            Timber.tag(TAG).i("doLoginAuth state:$wmConnectStateInfo")
            val state = wmConnectStateInfo.state
            if (state === WmConnectState.BIND_FAIL_RESET) {
                val error: Throwable = if (hasBind) BindRetryException()
                else WKAuthException(1)
                ref.element = error
            } else if (state === WmConnectState.DISCONNECTED) {
                //disconnected
                throw ref.element ?: BleDisconnectedException(address)
            }
            return wmConnectStateInfo
        }
    }

    private object LoginSuccessFilter : Predicate<WmConnectStateInfo> {
        override fun test(wmConnectStateInfo: WmConnectStateInfo): Boolean {
            return wmConnectStateInfo.state === WmConnectState.BIND_SUCCESS
        }
    }

    private fun onLoginAuthed(address: String) {
        bindMode = false
        token = storage.loginToken(address)
        Timber.tag(TAG).i("Auth login")
    }

    private fun bindAuth(address: String, delay: Boolean): Completable {
        Timber.tag(TAG).w("doBindAuth")
        val errorRef = ErrorRef()
        var base = Completable.fromAction { connectBind(address) }
        // Only the AUTO fallback waits 1500 ms before connecting.
        if (delay) base = Completable.timer(1500, TimeUnit.MILLISECONDS).andThen(base)

        return base.andThen(Observable.defer { observeBindStates() })
            .map(BindStateMapper(errorRef, address))
            .filter(BindSuccessFilter).firstOrError().ignoreElement()
            .doOnComplete { onBindAuthed(address) }
    }

    private fun connectBind(address: String) {
        rawSdk.connectBtDevice(createBindInfo(address, true))
    }

    private fun observeBindStates(): Observable<WmConnectStateInfo> {
        return rawSdk.observeConnectState.startWithItem(WmConnectStateInfo(rawSdk.connectState))
    }

    /**
     * Whichever of BIND_FAIL_TIME_OUT or BIND_FAIL_RESET came last decides the exception thrown at
     * DISCONNECTED.
     */
    private class BindStateMapper(
        private val ref: ErrorRef,
        private val address: String
    ) : Function<WmConnectStateInfo, WmConnectStateInfo> {
        override fun apply(wmConnectStateInfo: WmConnectStateInfo): WmConnectStateInfo {
            Timber.tag(TAG).i("doBindAuth state:$wmConnectStateInfo")
            val state = wmConnectStateInfo.state
            when (state) {
                WmConnectState.BIND_FAIL_TIME_OUT -> {
                    ref.element = WKAuthException(3)
                }
                WmConnectState.BIND_FAIL_RESET -> {
                    ref.element = WKAuthException(5)
                }
                WmConnectState.DISCONNECTED -> {
                    //disconnected
                    throw ref.element ?: BleDisconnectedException(address)
                }
                else -> {}
            }
            return wmConnectStateInfo
        }
    }

    private object BindSuccessFilter : Predicate<WmConnectStateInfo> {
        override fun test(wmConnectStateInfo: WmConnectStateInfo): Boolean {
            return wmConnectStateInfo.state === WmConnectState.BIND_SUCCESS
        }
    }

    private fun onBindAuthed(address: String) {
        bindMode = true
        token = storage.bindToken(address)
        Timber.tag(TAG).i("Auth bind")
    }
}
