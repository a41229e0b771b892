package com.pritezo.fitcloud.sdk.internal.ability.file.map

/**
 * 维护请求分片的重组状态机。
 * Maintains the request fragment reassembly state machine.
 *
 * Stateless aside from its own buffer state; thread-safety is provided by
 * [HttpProxy]'s single-thread scheduler.
 */
internal class FragmentAssembler {

    private var expectedTotal = -1
    private var receivedCount = 0
    private var fragments = Array<ByteArray?>(0) { null }

    /**
     * Returns the complete request body bytes once all fragments have arrived,
     * otherwise null. Does NOT decode.
     */
    fun addFragment(fragment: HttpTlvCodec.Fragment): ByteArray? {
        if (fragment.index == 0 || expectedTotal != fragment.total
            || fragments.size != fragment.total
        ) {
            start(fragment.total)
        }
        val buffer = fragments
        if (fragment.index !in 0 until buffer.size) {
            // Out-of-range index: treat as corrupt, return null.
            reset()
            return null
        }
        val existing = buffer[fragment.index]
        if (existing == null) {
            buffer[fragment.index] = fragment.data
            receivedCount++
        } else if (!existing.contentEquals(fragment.data)) {
            // Conflicting duplicate -> corrupt, reset (return null). Do NOT apply last-one-wins overwrite.
            reset()
            return null
        }
        // Identical duplicate -> ignored.
        if (receivedCount < expectedTotal) {
            return null
        }
        val total = fragments.sumOf { it?.size ?: 0 }
        val assembled = ByteArray(total)
        var pos = 0
        for (part in fragments) {
            if (part == null) {
                reset()
                return null
            }
            part.copyInto(assembled, pos)
            pos += part.size
        }
        reset()
        return assembled
    }

    private fun start(total: Int) {
        expectedTotal = total
        fragments = arrayOfNulls(total)
        receivedCount = 0
    }

    fun reset() {
        expectedTotal = -1
        fragments = arrayOfNulls(0)
        receivedCount = 0
    }
}
