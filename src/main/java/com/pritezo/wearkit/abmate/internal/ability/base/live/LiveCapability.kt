package com.pritezo.wearkit.abmate.internal.ability.base.live

/**
 * Live (video/audio) stream capability & coprocessor helpers.
 *
 * - Capability bit (ability byte[0], mask 0x40): whether device supports starting a live stream.
 * - Coprocessor value (1/2 = RTSP, 3/4/5 = JPEG): decides the transport type.
 */
internal object LiveCapability {

    /**
     * Bit 6 of ability[0]; for example 0x41 has it set and 0x01 does not.
     */
    const val FLAG_LIVE = 0x40

    /**
     * Whether ability flags indicate live support, without checking the coprocessor.
     */
    fun hasLiveBit(ability: ByteArray?): Boolean {
        // Null or empty ability data counts as no live support.
        if (ability == null || ability.isEmpty()) return false
        return (ability[0].toInt() and FLAG_LIVE) != 0
    }

    /**
     * Whether live can start.
     */
    fun isSupportLive(ability: ByteArray?, coprocessor: Int): Boolean {
        // Needs a JPEG coprocessor (3..5) as well; an RTSP value of 1 or 2 returns false here.
        return hasLiveBit(ability) && isJpegCoprocessor(coprocessor)
    }

    /** True when reported coprocessor value identifies the JPEG live transport. */
    fun isJpegCoprocessor(value: Int): Boolean = value in 3..5

    /** True when reported coprocessor value identifies the RTSP live transport. */
    fun isRtspCoprocessor(value: Int): Boolean = value in 1..2


    /**
     * Whether RTSP is supported.
     */
    fun isSupportRtsp(ability: ByteArray?, coprocessor: Int): Boolean {
        // With the live bit set, coprocessor 2 gives true and 4 gives false.
        return hasLiveBit(ability) && isRtspCoprocessor(coprocessor)
    }


}
