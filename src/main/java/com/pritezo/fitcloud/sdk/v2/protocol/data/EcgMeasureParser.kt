package com.pritezo.fitcloud.sdk.v2.protocol.data

import com.pritezo.fitcloud.sdk.v2.model.data.FcEcgMeasureEvent
import com.pritezo.fitcloud.sdk.v2.model.data.FcEcgMeasureSummary
import com.pritezo.wearkit.base.utils.BytesUtil

/**
 * Parser for V2 ECG measurement responses.
 *
 * Decodes frames split by [FrameBuffer] into [FcEcgMeasureEvent] instances.
 */
object EcgMeasureParser {

    // ================== Waveform/Metrics TLV Tags ==================
    private const val TAG_LEAD_CONTACT = 0x01
    private const val TAG_HEART_RATE = 0x02
    private const val TAG_QTC_INDEX = 0x03
    private const val TAG_RMSSD_INTERVAL = 0x04
    private const val TAG_PROGRESS = 0x05

    // ================== Summary TLV Tags ==================
    private const val TAG_SUMMARY_HEART_RATE = 0x01
    private const val TAG_SUMMARY_AVERAGE_HEART_RATE = 0x02
    private const val TAG_SUMMARY_MINIMUM_HEART_RATE = 0x03
    private const val TAG_SUMMARY_DURATION = 0x04
    private const val TAG_SUMMARY_HR_ZONE_NORMAL = 0x05
    private const val TAG_SUMMARY_HR_ZONE_FAST = 0x06
    private const val TAG_SUMMARY_HR_ZONE_SLOW = 0x07
    private const val TAG_SUMMARY_QTC_INDEX = 0x08
    private const val TAG_SUMMARY_RMSSD_INTERVAL = 0x09
    private const val TAG_SUMMARY_QRS_AMPLITUDE = 0x0A
    private const val TAG_SUMMARY_QRS_DURATION = 0x0B

    /**
     * Parse a decoded TLV summary payload into a single [FcEcgMeasureEvent].
     *
     * The first byte of [data] is the reason code. If non-zero, returns
     * [FcEcgMeasureEvent.Failed] immediately without parsing TLV fields.
     * Returns [FcEcgMeasureEvent.Completed] wrapping a [FcEcgMeasureSummary] when
     * all required fields (tags 0x01..0x07) are present, otherwise a failure with code 0xFF.
     */
    fun parseSummary(data: ByteArray): List<FcEcgMeasureEvent> {
        // An empty payload has no reason byte, so the failure carries a null reason code.
        if (data.isEmpty()) return listOf(FcEcgMeasureEvent.Failed(reasonCode = null))

        // First byte is the reason code (0 = success)
        val reason = data[0].toInt() and 0xFF
        // A non-zero reason skips TLV parsing entirely, even if fields follow.
        if (reason != 0) {
            return listOf(FcEcgMeasureEvent.Failed(reasonCode = reason))
        }

        var heartRate: Int? = null
        var averageHeartRate: Int? = null
        var minimumHeartRate: Int? = null
        var durationSeconds: Int? = null
        var hrZoneNormalPercent: Int? = null
        var hrZoneFastPercent: Int? = null
        var hrZoneSlowPercent: Int? = null
        var qtcIndex: Int? = null
        var rmssdInterval: Int? = null
        var rawQrsAmplitude: Int? = null
        var qrsDuration: Int? = null

        // Each field is tag(1), length(1), value(length). A field whose declared length runs past
        // the end stops the loop, and fields already read are kept.
        var offset = 1 // skip reason byte
        while (offset + 2 <= data.size) {
            val tag = data[offset].toInt() and 0xFF
            val length = data[offset + 1].toInt() and 0xFF
            offset += 2
            if (offset + length > data.size) break
            // Unknown tags are skipped by length. A repeated tag overwrites the earlier value.
            val value = data.copyOfRange(offset, offset + length)
            offset += length

            // Optional 2-byte fields use 0 to mean "not available"
            when (tag) {
                TAG_SUMMARY_HEART_RATE -> if (value.isNotEmpty()) heartRate = value[0].toInt() and 0xFF
                TAG_SUMMARY_AVERAGE_HEART_RATE -> if (value.isNotEmpty()) averageHeartRate = value[0].toInt() and 0xFF
                TAG_SUMMARY_MINIMUM_HEART_RATE -> if (value.isNotEmpty()) minimumHeartRate = value[0].toInt() and 0xFF
                // Duration keeps 0, unlike the optional 2-byte fields below, because it is a
                // required field.
                TAG_SUMMARY_DURATION -> if (value.size >= 2) durationSeconds = BytesUtil.bytes2Int(value, 0, 2, true)
                TAG_SUMMARY_HR_ZONE_NORMAL -> if (value.isNotEmpty()) hrZoneNormalPercent = value[0].toInt() and 0xFF
                TAG_SUMMARY_HR_ZONE_FAST -> if (value.isNotEmpty()) hrZoneFastPercent = value[0].toInt() and 0xFF
                TAG_SUMMARY_HR_ZONE_SLOW -> if (value.isNotEmpty()) hrZoneSlowPercent = value[0].toInt() and 0xFF
                TAG_SUMMARY_QTC_INDEX -> if (value.size >= 2) qtcIndex = BytesUtil.bytes2Int(value, 0, 2, true).takeIf { it != 0 }
                TAG_SUMMARY_RMSSD_INTERVAL -> if (value.size >= 2) rmssdInterval = BytesUtil.bytes2Int(value, 0, 2, true).takeIf { it != 0 }
                TAG_SUMMARY_QRS_AMPLITUDE -> if (value.size >= 2) rawQrsAmplitude = BytesUtil.bytes2Int(value, 0, 2, true).takeIf { it != 0 }
                TAG_SUMMARY_QRS_DURATION -> if (value.size >= 2) qrsDuration = BytesUtil.bytes2Int(value, 0, 2, true).takeIf { it != 0 }
            }
        }

        // Tags 0x01..0x07 are required. A value too short for its tag leaves the field null and
        // counts as missing. The reason byte was 0 here, so 0xFF marks this parser-side failure.
        if (heartRate == null || averageHeartRate == null || minimumHeartRate == null || durationSeconds == null ||
            hrZoneNormalPercent == null || hrZoneFastPercent == null || hrZoneSlowPercent == null
        ) {
            return listOf(FcEcgMeasureEvent.Failed(reasonCode = 0xFF))
        }

        val summary = FcEcgMeasureSummary(
            maxHr = heartRate,
            avgHr = averageHeartRate,
            minHr = minimumHeartRate,
            actualDurationSec = durationSeconds,
            qtc = qtcIndex,
            rmssd = rmssdInterval,
            qrsAmplitudeMv = rawQrsAmplitude?.toFloat()?.div(100f),
            qrsDurationMs = qrsDuration,
            hrZoneNormalPct = hrZoneNormalPercent,
            hrZoneFastPct = hrZoneFastPercent,
            hrZoneSlowPct = hrZoneSlowPercent,
        )
        return listOf(FcEcgMeasureEvent.Completed(summary))
    }

    // ================== Transport-Level Parsing ==================

    /**
     * Parse a raw transport frame into a list of events.
     *
     * Handles all three frame types:
     * - [FrameBuffer.TYPE_WAVEFORM] — Waveform: ECG samples.
     * - [FrameBuffer.TYPE_METRICS] — Metrics: lead contact, heart rate, QTc/RMSSD, progress.
     * - [FrameBuffer.TYPE_SUMMARY] — Summary: complete measurement summary.
     *
     * Frame format: `55 AA`, type (1), length (2, big-endian), payload..., `A5 5A`
     *
     * @param frame Complete frame bytes with head and end marks
     * @return List of parsed events (may be empty for unknown frame types)
     */
    fun parseFrame(frame: ByteArray): List<FcEcgMeasureEvent> {
        // Below 7 bytes there is no room for header and end marks, so the type and length bytes
        // cannot be read.
        if (frame.size < FrameBuffer.FRAME_OVERHEAD) return emptyList()

        val type = FrameBuffer.FrameUtils.getFrameType(frame)
        // getPayload extracts the payload region (offset 5 to payloadEnd), excluding header and end marks
        val payload = FrameBuffer.FrameUtils.getPayload(frame)

        return when (type) {
            FrameBuffer.TYPE_WAVEFORM -> parseWaveform(payload)
            FrameBuffer.TYPE_METRICS -> parseMetrics(payload)
            FrameBuffer.TYPE_SUMMARY -> parseSummary(payload)
            else -> emptyList()
        }
    }

    /**
     * Parse a Waveform frame into a single [FcEcgMeasureEvent.Waveform].
     *
     * Frame layout: `[55 AA] [01] [Len(2)] [startIndex(4)] [sampleCount(2)] [samples(N×4)] [A5 5A]`
     */
    private fun parseWaveform(payload: ByteArray): List<FcEcgMeasureEvent> {
        if (payload.size < 6) return emptyList()
        var offset = 0

        val startIndex = BytesUtil.bytes2Int(payload, offset, 4, true)
        offset += 4
        val sampleCount = BytesUtil.bytes2Int(payload, offset, 2, true)
        offset += 2

        // Any mismatch between sampleCount and the bytes present drops the whole frame. For
        // example, 3 samples require a payload of exactly 6 + 3×4 = 18 bytes.
        if (sampleCount < 0 || payload.size != offset + sampleCount * 4) return emptyList()

        val samples = IntArray(sampleCount)
        for (i in 0 until sampleCount) {
            samples[i] = BytesUtil.bytes2Int(payload, offset, 4, true)
            offset += 4
        }

        return listOf(FcEcgMeasureEvent.Waveform(sampleIndex = startIndex, samples = samples))
    }

    /**
     * Parse a Metrics frame into a list of events.
     *
     * Frame layout: `[55 AA] [02] [Len(2)] [startIndex(4)] [TLV pairs...] [A5 5A]`
     * TLV tags: 0x01=LeadContact(1), 0x02=HR(2), 0x03=QTc(2), 0x04=RMSSD(2), 0x05=Progress(1).
     *
     * Only returns [FcEcgMeasureEvent.Metrics] when at least one data field is present.
     */
    private fun parseMetrics(payload: ByteArray): List<FcEcgMeasureEvent> {
        // The first 4 bytes are startIndex. Every event built from this frame carries it, except
        // Progress.
        if (payload.size < 4) return emptyList()
        var offset = 0

        val startIndex = BytesUtil.bytes2Int(payload, offset, 4, true)
        offset += 4

        var heartRate: Int? = null
        var qtcIndex: Int? = null
        var rmssdInterval: Int? = null
        var hasData = false
        val events = mutableListOf<FcEcgMeasureEvent>()

        forEachField(payload, offset) { tag, value ->
            when (tag) {
                TAG_LEAD_CONTACT -> {
                    if (value.isNotEmpty()) {
                        // Only the value 1 means contact. Any other byte is reported as no
                        // contact.
                        events.add(FcEcgMeasureEvent.LeadContact(startIndex, value[0].toInt() and 0xFF == 1))
                    }
                }
                TAG_HEART_RATE -> {
                    if (value.size >= 2) {
                        // Unlike the summary, a 0 here is passed through as-is and not turned into
                        // null.
                        heartRate = BytesUtil.bytes2Int(value, 0, 2, true)
                        hasData = true
                    }
                }
                TAG_QTC_INDEX -> {
                    if (value.size >= 2) {
                        qtcIndex = BytesUtil.bytes2Int(value, 0, 2, true)
                        hasData = true
                    }
                }
                TAG_RMSSD_INTERVAL -> {
                    if (value.size >= 2) {
                        rmssdInterval = BytesUtil.bytes2Int(value, 0, 2, true)
                        hasData = true
                    }
                }
                // Progress and lead contact do not set hasData. A frame carrying only these yields
                // no Metrics event.
                TAG_PROGRESS -> {
                    if (value.isNotEmpty()) {
                        events.add(FcEcgMeasureEvent.Progress(value[0].toInt() and 0xFF))
                    }
                }
            }
        }

        if (hasData) {
            // Metrics is appended after any LeadContact and Progress events, which stay in TLV
            // order.
            events.add(FcEcgMeasureEvent.Metrics(startIndex, heartRate, qtcIndex, rmssdInterval))
        }

        return events
    }

    // ================== Utility ==================

    /**
     * Iterate TLV fields in a byte array, calling [onField] for each (tag, value) pair.
     *
     * @param data byte array containing TLV-encoded fields
     * @param startOffset where to start parsing (skips special prefix if needed)
     * @param onField callback invoked for each tag-value pair
     */
    private inline fun forEachField(
        data: ByteArray,
        startOffset: Int,
        onField: (tag: Int, value: ByteArray) -> Unit
    ) {
        var pos = startOffset
        while (pos + 2 <= data.size) {
            val tag = data[pos].toInt() and 0xFF
            val len = data[pos + 1].toInt() and 0xFF
            pos += 2
            // A truncated final field ends iteration without calling onField for it.
            if (pos + len > data.size) break
            onField(tag, data.copyOfRange(pos, pos + len))
            pos += len
        }
    }
}
