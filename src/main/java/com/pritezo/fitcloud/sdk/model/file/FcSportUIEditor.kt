/*
 * Holds a current selection, the full list of options and a maximum count, without checking them.
 */
package com.pritezo.fitcloud.sdk.model.file

class FcSportUIEditor(
        val current: ArrayList<Int>,
        val all: List<Int>,
        val max: Int
)
