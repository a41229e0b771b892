package com.daltenix.eyeEar.helpers

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Generation gate for the WebSocket lifecycle.
 *
 * Every [beginConnecting] allocates a new generation. Listener callbacks capture
 * the generation that started their socket, and only run while the gate is
 * still in that generation and not stopped. A late callback from a socket that
 * was superseded or stopped is therefore dropped.
 *
 * Opening a socket does not make the session ready: [markAwaitingSession]
 * moves the gate to [ConnectionState.AWAITING_SESSION], and only [markReady]
 * promotes it to [ConnectionState.READY].
 */
class ConnectionGate(
    // Monotonic clock in milliseconds by default.
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000 }
) {

    enum class ConnectionState { IDLE, CONNECTING, AWAITING_SESSION, READY, STOPPED }

    @Volatile var generation: Long = 0L
        private set

    private var deadlineMillis: Long = 0L

    @Volatile private var state: ConnectionState = ConnectionState.IDLE

    val isReady: Boolean get() = synchronized(this) { state == ConnectionState.READY }

    /**
     * True when [id] is the current generation, the attempt is still connecting
     * or awaiting its session, and its absolute deadline has passed.
     */
    fun isTimedOut(id: Long): Boolean = synchronized(this) {
        // The deadline applies only while CONNECTING or AWAITING_SESSION, so a READY session is
        // never expired by it.
        id == generation &&
            (state == ConnectionState.CONNECTING || state == ConnectionState.AWAITING_SESSION) &&
            nowMillis() >= deadlineMillis
    }

    /**
     * True while [id] still owns the gate, the lifecycle is running and the
     * connect attempt has not exceeded its absolute deadline. Once a
     * handshake exceeds this deadline, a slow callback is no longer allowed
     * to revive the attempt.
     */
    fun isLive(id: Long): Boolean = synchronized(this) {
        // Calling isTimedOut here is safe because synchronized is reentrant on the same monitor.
        id == generation && state != ConnectionState.IDLE && state != ConnectionState.STOPPED && !isTimedOut(id)
    }

    /**
     * A socket opened. This only advances the gate to AWAITING_SESSION —
     * readiness waits for [markReady].
     */
    fun markAwaitingSession(id: Long): Boolean = synchronized(this) {
        // Only CONNECTING can advance, so a duplicate open for the same id returns false.
        if (isLive(id) && state == ConnectionState.CONNECTING) {
            state = ConnectionState.AWAITING_SESSION
            true
        } else {
            false
        }
    }

    fun markReady(id: Long): Boolean = synchronized(this) {
        if (isLive(id) && state == ConnectionState.AWAITING_SESSION) {
            state = ConnectionState.READY
            true
        } else {
            false
        }
    }

    /** A new connect attempt begins; returns the id to pass to the socket callbacks. */
    fun beginConnecting(timeoutMillis: Long): Long = synchronized(this) {
        // A zero timeout would make the attempt timed out on its first check, since isTimedOut
        // uses >=.
        require(timeoutMillis > 0L)
        // Bumping alone invalidates every id captured by earlier attempts, even without stop().
        generation++
        state = ConnectionState.CONNECTING
        // Example: now 1000, timeout 5000 gives deadline 6000; isTimedOut is true from 6000 on.
        deadlineMillis = nowMillis() + timeoutMillis
        generation
    }

    /**
     * Terminal stop: the lifecycle ends. Invalidates the current generation
     * so that callbacks of any socket — including ones of a still-running
     * connect attempt — are discarded.
     *
     * Returns whether the state actually changed.
     */
    fun stop(): Boolean = synchronized(this) {
        // Repeated stops, or stopping before any connect, leave the generation unchanged.
        if (state == ConnectionState.IDLE || state == ConnectionState.STOPPED) {
            false
        } else {
            // A captured id now fails the id check as well as the state check.
            generation++
            state = ConnectionState.STOPPED
            true
        }
    }

    /**
     * Run [action] while holding the gate only when the captured generation
     * is still live. Stop cannot invalidate the generation in the middle of
     * state mutation because stop() takes the same lock.
     */
    fun runIfCurrent(id: Long, action: () -> Unit): Boolean = synchronized(this) {
        if (isLive(id)) {
            // The delegate runs under the gate's lock, so callbacks are serialized with stop() and
            // beginConnecting(), and a slow callback blocks them.
            action()
            true
        } else {
            false
        }
    }

    fun expireIfTimedOut(id: Long, onTimeout: () -> Unit): Boolean = synchronized(this) {
        if (isTimedOut(id)) {
            // This always returns true here, because a timed-out generation is CONNECTING or
            // AWAITING_SESSION. onTimeout then runs after the id is invalidated, so callbacks it
            // triggers are dropped.
            stop()
            onTimeout()
            true
        } else {
            false
        }
    }

    /**
     * Wraps [delegate] so every callback runs only while [id] is still the
     * current generation and not stopped — stale callbacks are discarded.
     */
    fun wrapListener(id: Long, delegate: WebSocketListener): WebSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!runIfCurrent(id) { delegate.onOpen(webSocket, response) }) {
                // A stale socket would otherwise stay open with no live listener.
                webSocket.cancel()
            }
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            runIfCurrent(id) { delegate.onMessage(webSocket, text) }
        }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            runIfCurrent(id) { delegate.onMessage(webSocket, bytes) }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            runIfCurrent(id) { delegate.onClosing(webSocket, code, reason) }
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            runIfCurrent(id) { delegate.onClosed(webSocket, code, reason) }
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            runIfCurrent(id) { delegate.onFailure(webSocket, t, response) }
        }
    }
}
