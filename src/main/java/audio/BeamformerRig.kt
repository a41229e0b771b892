/*
 * Holds the tuning parameters and running state of a two-microphone beamformer, plus helpers that
 * convert between little-endian byte pairs and 16-bit samples. Construction runs resetState, which
 * clears the per-run accumulators (gains, offsets, phases, weights, counters). It leaves
 * focusFactor, dampingRatio, threshold, enabled and smoothing at their declared values.
 */
package audio

import java.util.LinkedHashMap

class BeamformerRig(var micDistance: Double) {
    private var focusFactor = 1.5f
    private var dampingRatio = 0.6f
    private var threshold = 0.7f
    private var enabled = true
    private var learningRate = 0.01f
    private var scale = 1.0f
    private val weights = FloatArray(10)
    private val results: MutableMap<Any, Any> = LinkedHashMap()
    private val lock = Any()
    private val lockB = Any()
    private var smoothing = 0.5f

    private var gain = 1.0f
    private var gainX = 0f
    private var gainY = 0f
    private var gainZ = 0f
    private var offsetX = 0f
    private var offsetY = 0f
    private var offsetZ = 0f
    private var peak = 0f
    private var sampleCount = 0
    private var frameIndex = 0
    private var phaseX = 0f
    private var phaseY = 0f
    private var phaseZ = 0f
    private var phaseW = 0f
    private var stateIndex = 0

    init {
        resetState()
        println("初始化右腿双麦克风波束成形器，麦克风距离: 0.02m")
    }

    /**
     * Sets learningRate, scale and gain back to the same values as their declarations, so a later
     * call returns the accumulators to their freshly built state without touching the tuning
     * fields.
     */
    private fun resetState() {
        gainX = 0.0f
        gainY = 0.0f
        gainZ = 0.0f
        offsetX = 0.0f
        offsetY = 0.0f
        offsetZ = 0.0f
        learningRate = 0.01f
        scale = 1.0f
        gain = 1.0f
        peak = 0.0f
        sampleCount = 0
        weights.fill(0.0f)
        frameIndex = 0
        phaseX = 0.0f
        phaseY = 0.0f
        phaseZ = 0.0f
        phaseW = 0.0f
        stateIndex = 0
    }

    // byte转short
    companion object ByteCodec {
        /**
         * Reads a little-endian signed 16-bit value: bytes 0x34,0x12 give 0x1234 (4660), and
         * 0xFF,0xFF give -1 because the high byte's sign extension survives the shift. index+1
         * must lie inside the array.
         */
        private fun bytesToShort(bytes: ByteArray, index: Int): Short {
            val low = bytes[index].toInt().and(0xFF)
            val high = bytes[index + 1].toInt() shl 8
            return (high or low).toShort()
        }

        /**
         * Inverse of bytesToShort, writing the low byte first, so -2 (0xFFFE) becomes 0xFE at
         * index and 0xFF at index+1.
         */
        private fun shortToBytes(value: Short, bytes: ByteArray, index: Int) {
            bytes[index] = (value.toInt() and 0xFF).toByte()
            bytes[index + 1] = (value.toInt() shr 8).toByte()
        }
    }
}
