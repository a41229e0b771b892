package com.pritezo.wearkit.apis.util

import com.pritezo.wearkit.apis.model.data.WKSportHeartRateItem
import com.pritezo.wearkit.apis.model.data.WKSportItem
import com.pritezo.wearkit.apis.model.data.WKSportRecord
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.io.File

/**
 * Writes the details of a sport record (its pieces and heart rate items) to a file beside the
 * stored record, as JSON.
 */
object SportDetailWriter {

    @JvmStatic
    fun write(record: WKSportRecord, file: File) {
        val items = JSONArray()
        record.items?.forEach {
            items.put(JSONObject().put("ts", it.timestampSeconds).put("dur", it.duration)
                .put("dis", it.distance).put("cal", it.calories).put("step", it.steps))
        }
        val hrItems = JSONArray()
        record.hrItems?.forEach {
            hrItems.put(JSONObject().put("ts", it.timestampSeconds).put("dur", it.duration).put("hr", it.hr))
        }
        file.parentFile?.mkdirs()
        file.writeText(JSONObject().put("items", items).put("hr", hrItems).toString())
    }
}

/** Reads back what [SportDetailWriter] wrote into a record; a missing or bad file leaves it as it is. */
class SportDetailReader {

    fun read(record: WKSportRecord, file: File) {
        if (!file.exists()) return
        try {
            val root = JSONObject(file.readText())
            val items = root.optJSONArray("items")
            if (items != null) {
                record.items = List(items.length()) { i ->
                    val o = items.getJSONObject(i)
                    WKSportItem(o.getLong("ts"), o.getInt("dur"), o.getDouble("dis"), o.getDouble("cal"), o.getInt("step"))
                }
            }
            val hrItems = root.optJSONArray("hr")
            if (hrItems != null) {
                record.hrItems = List(hrItems.length()) { i ->
                    val o = hrItems.getJSONObject(i)
                    WKSportHeartRateItem(o.getLong("ts"), o.getInt("dur"), o.getInt("hr"))
                }
            }
        } catch (e: Exception) {
            Timber.w(e)
        }
    }
}
