package com.daltenix.tts

/**
 * 线程安全的会话引用持有者，同一时刻只持有一个引用。
 *
 * 典型场景：手写 **connect / disconnect** 的单连接客户端（SDK/网关）。
 * 持有的引用为 null 表示未持有。
 */
class SessionHolder {

    /** 唯一会话引用 */
    private var session: Any? = null
    private val lock = Any()

    /** 取当前引用（无则 null）。 */
    fun get(): Any? = synchronized(lock) { session }

    /**
     * 原子判断是否为唯一上下文，
     * **判断 + 业务** 整块落在 synchronized 内
     * 完全消除 TOCTOU 漏洞。
     *
     * @param session 要比较的引用
     * @param action 仅当 session 为当前引用时在锁内执行
     * @return 是否执行了 action
     */
    fun runIfCurrent(session: Any, action: () -> Unit): Boolean = synchronized(lock) {
            // This is an identity comparison, not equals.
            if (this.session !== session) {
                return false
            }

            // This runs while holding the lock, so swap and clearIfCurrent on other threads wait
            // until it returns.
            action()
            true
        }

    /**
     * 判断是否为唯一上下文（引用相等）。
     * @param session 要比较的引用
     */
    fun isCurrent(session: Any): Boolean = synchronized(lock) { this.session === session }

    /**
     * 替换持有的引用，并返回被替换的旧引用（无则 null）。
     * @param next 新引用
     */
    fun swap(next: Any): Any? = synchronized(lock) {
        // The old reference is returned so the caller can deal with the replaced session.
        val prev = this.session
        this.session = next
        prev
    }

    /**
     * 仅当“本 holder 当前持有的引用就是 session”时，将其清空（置为 null）。
     *
     * 典型用法：连接异常/断开时，把“当前连接”从 holder 移除，
     * 避免后续逻辑误把已失效的会话当成可用会话。
     */
    fun clearIfCurrent(session: Any): Boolean = synchronized(lock) {
            // A stale session's disconnect cannot clear a newer session installed by swap.
            if (this.session !== session) {
                return false
            }

            this.session = null
            true
        }
}
