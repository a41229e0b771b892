/*
 * Models one card event that arrives as JSON and turns raw text into it. parse reads the text with
 * a Gson instance that sends card_data and broadcast through a lenient deserializer, so each can
 * arrive as a nested object or as a string holding JSON. All other fields map directly by name,
 * and the type field tells the three checks whether the event is loading, data or error.
 */
package com.daltenix.eyeEar.data

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.lang.reflect.Type

data class CardEnvelope(
    val type: String? = null,
    val event_id: String? = null,
    val session_id: String? = null,
    val response_id: String? = null,
    val card_type: String? = null,
    val display_type: String? = null,
    val card_version: String? = null,
    val card_id: String? = null,
    val display_title: String? = null,
    val broadcast: CardBroadcast? = null,
    val card_group: CardGroup? = null,
    val card_data: CardData? = null,
    val error_code: String? = null,
    val error_message: String? = null
) {
    /**
     * Compares type with the CardEventType constants, so a null or unknown type makes all three
     * checks return false.
     */
    fun isCardData(): Boolean = type == CardEventType.DATA
    fun isCardError(): Boolean = type == CardEventType.ERROR
    fun isCardLoading(): Boolean = type == CardEventType.LOADING

    companion object {
        /**
         * Has no adapters registered, so the inner decode does not call LenientJsonDeserializer
         * again, which it would if cardGson decoded the same class.
         */
        private val plainGson = Gson()

        // Accepts the value either as a JSON object or as a string holding JSON; anything unparsable becomes null
        @Suppress("SameParameterValue")
        class LenientJsonDeserializer<T>(private val clazz: Class<T>) : JsonDeserializer<T> {
            override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T? {
                if (json.isJsonNull) return null
                val inner = if (json.isJsonPrimitive && json.asJsonPrimitive.isString) {
                    val s = json.asString
                    if (s.isBlank()) return null
                    // The string form is parsed once into a tree, and text that is not valid JSON
                    // gives null here.
                    runCatching { JsonParser.parseString(s) }.getOrNull() ?: return null
                } else {
                    json
                }
                // A value whose shape does not fit the class becomes null without failing the
                // whole envelope.
                return runCatching { plainGson.fromJson(inner, clazz) }.getOrNull()
            }
        }

        private val cardGson = GsonBuilder()
            .registerTypeAdapter(CardData::class.java, LenientJsonDeserializer(CardData::class.java))
            .registerTypeAdapter(CardBroadcast::class.java, LenientJsonDeserializer(CardBroadcast::class.java))
            .create()

        /**
         * Malformed text returns null instead of throwing.
         */
        fun parse(text: String?): CardEnvelope? =
            runCatching { cardGson.fromJson(text, CardEnvelope::class.java) }.getOrNull()
    }
}
