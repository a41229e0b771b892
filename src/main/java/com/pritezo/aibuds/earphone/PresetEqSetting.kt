/*
 * Defines named equalizer presets, each pairing a string resource id with a ten-entry gain array,
 * and hands out the six listed ones as a fresh list.
 */
package com.pritezo.aibuds.earphone

import com.pritezo.aibuds.R

class PresetEqSetting(private val nameResId: Int, gains: ByteArray) {

    companion object {

        /**
         * Each table has ten entries; this all-zero one is shared by EQ_SETTING_DEFAULT and
         * EQ_SETTING_ADD.
         */
        private val EQ_GAINS_DEFAULT = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        private val EQ_GAINS_POP = byteArrayOf(3, 1, 0, -2, -4, -4, -2, 0, 1, 2)
        private val EQ_GAINS_ROCK = byteArrayOf(-2, 0, 2, 4, -2, -2, 0, 0, 4, 4)
        private val EQ_GAINS_JAZZ = byteArrayOf(0, 0, 0, 4, 4, 4, 0, 2, 3, 4)
        private val EQ_GAINS_CLASSIC = byteArrayOf(0, 8, 8, 4, 0, 0, 0, 0, 2, 2)
        private val EQ_GAINS_COUNTRY = byteArrayOf(-2, 0, 0, 2, 2, 0, 0, 0, 4, 4)

        val EQ_SETTING_DEFAULT = PresetEqSetting(R.string.function_equalizer_preset_default, EQ_GAINS_DEFAULT)
        val EQ_SETTING_POP = PresetEqSetting(R.string.function_equalizer_preset_pop, EQ_GAINS_POP)
        val EQ_SETTING_ROCK = PresetEqSetting(R.string.function_equalizer_preset_rock, EQ_GAINS_ROCK)
        val EQ_SETTING_JAZZ = PresetEqSetting(R.string.function_equalizer_preset_jazz, EQ_GAINS_JAZZ)
        val EQ_SETTING_CLASSIC = PresetEqSetting(R.string.function_equalizer_preset_classic, EQ_GAINS_CLASSIC)
        val EQ_SETTING_COUNTRY = PresetEqSetting(R.string.function_equalizer_preset_country, EQ_GAINS_COUNTRY)

        /**
         * Carries the default gains under the custom-add label and is left out of
         * allPresetEqSettings.
         */
        val EQ_SETTING_ADD = PresetEqSetting(R.string.function_equalizer_custom_add, EQ_GAINS_DEFAULT)

        /**
         * Builds a new list on each call, in the order default, pop, rock, jazz, classic, country,
         * so callers may change the list, though the presets in it are the shared companion
         * instances.
         */
        fun allPresetEqSettings(): ArrayList<PresetEqSetting> {
            return object : ArrayList<PresetEqSetting>() {
                init {
                    add(EQ_SETTING_DEFAULT)
                    add(EQ_SETTING_POP)
                    add(EQ_SETTING_ROCK)
                    add(EQ_SETTING_JAZZ)
                    add(EQ_SETTING_CLASSIC)
                    add(EQ_SETTING_COUNTRY)
                }
            }
        }
    }

    /**
     * Holds the passed array itself, so both presets built from EQ_GAINS_DEFAULT refer to the same
     * array.
     */
    private val gains: ByteArray = gains
}
