/*
 * Holds at most one pending device speech session for a flow to claim. Every method is
 * synchronized on the object, so offer, take and release never interleave, and a newer offer
 * releases the older session with reason UNKNOWN. Inactive sessions are dropped when take or the
 * scoped releasePending meets them, while hasPending only reports and changes nothing.
 */
package com.pritezo.aibuds.ai

import com.pritezo.wearkit.apis.model.speech.WKSpeechSession

import timber.log.Timber

/**
 * 待处理语音会话的缓存，新会话到来时释放旧的待处理会话。
 */
object SpeechSessionStore {

    private const val TAG = "SpeechSessionStore"

    @Volatile
    private var pending: WKSpeechSession? = null

    @Synchronized
    fun offer(session: WKSpeechSession) {
        pending?.let {
            Timber.tag(TAG).w("offer: release stale pending scene=%s", it.scene.name)
            it.release(WKSpeechSession.Reason.UNKNOWN)
        }
        pending = session
    }

    @Synchronized
    fun take(scenes: Set<WKSpeechSession.Scene>): WKSpeechSession? {
        // An inactive session is discarded even if its scene was not requested; a live session of
        // another scene stays pending for the flow that accepts it.
        val session = pending ?: return null
        if (!session.isActive) {
            pending = null
            return null
        }
        if (session.scene !in scenes) {
            return null
        }
        pending = null
        return session
    }

    /**
     * 查看是否存在指定场景、仍活跃的待处理会话（不取出 [WKSpeechSession]）。
     *
     * @param scenes 当前流程允许接受的场景集合。
     * @return 指定场景的会话尚待消费时返回 `true`，否则返回 `false`。
     */
    @Synchronized
    fun hasPending(scenes: Set<WKSpeechSession.Scene>): Boolean {
        val session = pending ?: return false
        if (!session.isActive) {
            return false
        }
        return session.scene in scenes
    }

    @Synchronized
    fun releasePending(reason: WKSpeechSession.Reason): Boolean {
        val session = pending ?: return false
        pending = null
        session.release(reason)
        return true
    }

    @Synchronized
    fun releasePending(
        scenes: Set<WKSpeechSession.Scene>,
        reason: WKSpeechSession.Reason,
    ): Boolean {
        val session = pending ?: return false
        val contains = session.scene in scenes
        // An inactive session in scope still yields true although it is only dropped; an inactive
        // one out of scope is dropped and yields false.
        if (!session.isActive) {
            // 已失效的会话直接丢弃，无需释放
            pending = null
            return contains
        }
        if (!contains) {
            return false
        }
        pending = null
        session.release(reason)
        return true
    }

    @Synchronized
    fun clear() {
        // The reference is dropped without calling release on the session.
        pending = null
    }
}
