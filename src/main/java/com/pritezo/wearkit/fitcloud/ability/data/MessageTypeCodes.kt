/*
 * Converts in both directions between the wrapper's message type numbers and the device's message
 * codes. Unknown inputs fall back to 0 on both sides.
 */
package com.pritezo.wearkit.fitcloud.ability.data

class MessageTypeCodes {

    companion object {

        /**
         * Returns the codes for a type as an array because type 20 maps to two codes. An unmapped
         * type yields the single code 0.
         */
        fun toCodes(type: Int): IntArray {
            return when (type) {
                1 -> intArrayOf(0x01)
                2 -> intArrayOf(0x02)
                3 -> intArrayOf(0x03)
                4 -> intArrayOf(0xFE)
                5 -> intArrayOf(0x04)
                6 -> intArrayOf(0x05)
                7 -> intArrayOf(0x12)
                8 -> intArrayOf(0x10)
                9 -> intArrayOf(0x83)
                10 -> intArrayOf(0x85)
                11 -> intArrayOf(0x84)
                12 -> intArrayOf(0x92)
                99 -> intArrayOf(0xFF)
                13 -> intArrayOf(0x11)
                14 -> intArrayOf(0x91)
                // Type 20 is the only entry with more than one code, so callers that send codes
                // must handle every element.
                20 -> intArrayOf(0xFD, 0x17)
                else -> intArrayOf(0)
            }
        }

        /**
         * @return Return 0 if the type cannot be mapped.
         */
        fun fromCode(type: Int): Int {
            // Both 0xFD and 0x17 map back to 20. This means each code returned by toCodes(20)
            // converts back to the same type.
            return when (type) {
                0x01 -> 1
                0x02 -> 2
                0x03 -> 3
                0xFF -> 99
                0xFE -> 4
                0x04 -> 5
                0x05 -> 6
                0x83 -> 9
                0x85 -> 10
                0x84 -> 11
                0x92 -> 12
                0x11 -> 13
                0x91 -> 14
                0xFD, 0x17 -> 20
                0x12 -> 7
                0x10 -> 8
                else -> 0
            }
        }
    }
}
