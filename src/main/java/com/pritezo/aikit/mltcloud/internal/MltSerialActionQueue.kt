package com.pritezo.aikit.mltcloud.internal

import java.util.ArrayDeque

/**
 * Runs actions one at a time in the order their places were reserved, whatever the order in
 * which they are submitted: an action waits until every earlier reservation has been submitted
 * and run. The thread that fills the head of the queue runs it and everything ready behind it. A
 * failing action goes to onError and the queue goes on; a reservation runs at most once.
 */
internal class MltSerialActionQueue(private val onError: (Throwable) -> Unit) {

    private class Slot {
        var action: (() -> Unit)? = null
        var submitted = false
    }

    private val lock = Any()
    private val slots = ArrayDeque<Slot>()
    private var draining = false

    fun reserve(): ReservedAction {
        val slot = Slot()
        synchronized(lock) { slots.addLast(slot) }
        return ReservedAction { action -> submit(slot, action) }
    }

    private fun submit(slot: Slot, action: () -> Unit) {
        synchronized(lock) {
            if (slot.submitted) return
            slot.submitted = true
            slot.action = action
            if (draining) return
            draining = true
        }
        while (true) {
            val next = synchronized(lock) {
                val head = slots.peekFirst()
                if (head == null || !head.submitted) {
                    draining = false
                    return
                }
                slots.pollFirst()
                head.action
            }
            try {
                next?.invoke()
            } catch (t: Throwable) {
                onError(t)
            }
        }
    }
}
