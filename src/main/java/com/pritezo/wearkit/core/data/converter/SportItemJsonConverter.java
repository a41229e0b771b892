/*
 * Serializes a list of sport items to a JSON array string and back, as a pair of Room type
 * converters, so the whole list fits in one column. Each item becomes an object with the short
 * keys ts, dur, dis, cal and step, and fromJson reads those same keys, so the two methods must
 * change together. Both methods log a failure and return null instead of throwing.
 */
package com.pritezo.wearkit.core.data.converter;

import com.pritezo.wearkit.apis.model.data.WKSportItem;

import java.util.ArrayList;
import java.util.List;

import androidx.room.TypeConverter;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public final class SportItemJsonConverter {

    public static final SportItemJsonConverter INSTANCE = new SportItemJsonConverter();

    @TypeConverter
    public final String toJson(List<WKSportItem> data) {
        // Null and empty lists both give null, so an empty list that is stored comes back as null
        // rather than as an empty list.
        if (data == null || data.isEmpty()) return null;
        try {
            JSONArray jsonArray = new JSONArray();
            for (WKSportItem sportItem : data) {
                jsonArray.put(new JSONObject()
                        .put("ts", sportItem.getTimestampSeconds())
                        .put("dur", sportItem.getDuration())
                        .put("dis", sportItem.getDistance())
                        .put("cal", sportItem.getCalories())
                        .put("step", sportItem.getSteps())
                );
            }
            return jsonArray.toString();
        } catch (Exception e) {
            Timber.w(e);
        }
        return null;
    }

    @TypeConverter
    public final List<WKSportItem> fromJson(String json) {
        if (json == null || json.length() == 0) return null;
        try {
            JSONArray jsonArray = new JSONArray(json);
            List<WKSportItem> result = new ArrayList<>(jsonArray.length());
            for (int i = 0, size = jsonArray.length(); i < size; i++) {
                // A missing key or a non-numeric value throws here, and the catch below then
                // returns null for the whole list rather than the items parsed so far.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                result.add(new WKSportItem(
                        jsonObject.getLong("ts"),
                        jsonObject.getInt("dur"),
                        jsonObject.getDouble("dis"),
                        jsonObject.getDouble("cal"),
                        jsonObject.getInt("step")
                ));
            }
            return result;
        } catch (Exception e) {
            Timber.w(e);
        }
        return null;
    }

}
