/*
 * Keeps the pieces of a recognition in a TreeMap keyed by sn, so joining the values yields the
 * text in order even after pieces replace earlier ones.
 */
package com.daltenix.ctc.helper.resultUtils

import android.util.Base64
import org.json.JSONObject
import java.util.TreeMap

/**
 * Joins the pieces of a streamed recognition. Each piece is JSON (plain or base64 encoded):
 * {"sn":2,"pgs":"rpl","rg":[1,1],"ws":[{"cw":[{"w":"..."}]}]}; "rpl" replaces the pieces sn rg[0]..rg[1].
 */
class Decoder {
    private val pieces = TreeMap<Int, String>()

    fun decode(text: String) {
        val raw = text.trim()
        val json = JSONObject(if (raw.startsWith("{")) raw else String(Base64.decode(raw, Base64.DEFAULT), Charsets.UTF_8))
        // A piece without sn goes after the highest key, or gets 1 when the map is empty; keys 1
        // and 2 give 3.
        val sn = json.optInt("sn", (pieces.lastKeyOrNull() ?: 0) + 1)
        if (json.optString("pgs") == "rpl") {
            val rg = json.optJSONArray("rg")
            if (rg != null && rg.length() == 2) {
                // The range is inclusive: rg [1,1] removes piece 1 before the new piece is stored.
                for (i in rg.getInt(0)..rg.getInt(1)) pieces.remove(i)
            }
        }
        val words = StringBuilder()
        val ws = json.optJSONArray("ws")
        for (i in 0 until (ws?.length() ?: 0)) {
            // Only the first candidate word of each cw list is kept.
            words.append(ws!!.getJSONObject(i).optJSONArray("cw")?.optJSONObject(0)?.optString("w").orEmpty())
        }
        pieces[sn] = words.toString()
    }

    fun toResultString(): String = pieces.values.joinToString("")

    /**
     * Pieces persist across decode calls, so anything left over would lead the next
     * toResultString.
     */
    fun discard() = pieces.clear()

    private fun TreeMap<Int, String>.lastKeyOrNull(): Int? = if (isEmpty()) null else lastKey()
}
