/*
 * stringToList returns the items parsed before a failing element, or an empty list; objectToString
 * catches nothing.
 */
package com.pellanex.sdk.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the vendor SDK's Gson helpers; text that does not parse gives null. */
public final class JsonUtils {
    private static final Gson GSON = new Gson();

    public static <T> T stringToObject(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            SobLog.e("JsonUtils", "stringToObject: " + e.getMessage());
            return null;
        }
    }

    public static <T> List<T> stringToList(String json, Class<T> type) {
        List<T> out = new ArrayList<>();
        try {
            JsonArray array = JsonParser.parseString(json).getAsJsonArray();
            for (JsonElement e : array) {
                out.add(GSON.fromJson(e, type));
            }
        } catch (RuntimeException e) {
            SobLog.e("JsonUtils", "stringToList: " + e.getMessage());
        }
        return out;
    }

    public static String objectToString(Object o) {
        return GSON.toJson(o);
    }
}
