/*
 * Builds one combined response from streamed JSON chunks that each carry a "choices" array. Each
 * ingest call works on copies of the parsed metadata and choices and writes them back only after
 * the whole chunk succeeds, so a malformed chunk leaves earlier state untouched. Choices are keyed
 * by index. Plain fields overwrite earlier values, while "delta" objects are combined through
 * mergeJsonObjects. toJson returns output only after at least one successful ingest, and only once
 * every choice has a finish_reason or close was called.
 */
package com.daltenix.tts

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class ChoiceAccumulator(private val requestId: String) {
    private val metadata = JsonObject()
    private val choices = linkedMapOf<Int, JsonObject>()
    private var parsed = false
    private var closed = false

    fun ingest(payload: String): Boolean {
        try {
            val root = JsonParser.parseString(payload).asJsonObject ?: return false
            val choiceArray = root.getAsJsonArray("choices") ?: return false

            val pendingMetadata = JsonObject()
            root.entrySet()
                .filter { it.key != "choices" }
                .forEach { (key, value) -> pendingMetadata.add(key, value.deepCopy()) }
            val stagedChoices = linkedMapOf<Int, JsonObject>()
            // Deep copies keep a chunk that fails partway from changing choices already stored.
            choices.forEach { (key, value) -> stagedChoices[key] = value.deepCopy() }

            choiceArray.forEachIndexed { position, element ->
                if (!element.isJsonObject) return false
                val incoming = element.asJsonObject
                // Choices without an explicit index fall back to their position in the array
                val index = incoming.get("index")?.takeIf { !it.isJsonNull }?.asInt ?: position
                val aggregate = stagedChoices.getOrPut(index) {
                    JsonObject().apply {
                        addProperty("index", index)
                    }
                }

                incoming.entrySet().forEach { (key, value) ->
                    if (key == "delta") {
                        if (!value.isJsonObject) return false
                        val deltaTarget = aggregate.getAsJsonObject("delta")
                            ?: JsonObject().also { aggregate.add("delta", it) }
                        mergeJsonObjects(deltaTarget, value.asJsonObject)
                    } else {
                        // A later chunk replaces any earlier value for the same key, finish_reason
                        // included.
                        aggregate.add(key, value.deepCopy())
                    }
                }
            }

            // Top-level keys from later chunks overwrite earlier ones.
            pendingMetadata.entrySet().forEach { (key, value) -> metadata.add(key, value) }
            choices.clear()
            choices.putAll(stagedChoices)
            parsed = true
            return true
        } catch (e: Throwable) {
            return false
        }
    }

    fun isFinished(): Boolean {
        if (closed) return true
        if (choices.isEmpty()) return false
        return choices.values.all { element ->
            val finish = element.get("finish_reason")
            finish != null && !finish.isJsonNull
        }
    }

    fun isParsed(): Boolean = parsed

    fun close() {
        closed = true
    }

    fun toJson(): String? {
        // After close(), choices can lack finish_reason; they are given "stop" below.
        if (!parsed || !isFinished() || choices.isEmpty()) return null

        val output = metadata.deepCopy()
        // Overwrites any "qid" that came from the stream metadata.
        output.addProperty("qid", requestId)

        val normalizedChoices = JsonArray()
        // Sorting orders the output by index, so choices arriving as 2 then 0 are written as 0, 2.
        choices.toSortedMap().values.forEach { choice ->
            val choiceCopy = choice.deepCopy()
            // True when finish_reason is absent (the safe call yields null) or is JSON null.
            if (choiceCopy.get("finish_reason")?.isJsonNull != false) {
                choiceCopy.addProperty("finish_reason", "stop")
            }
            normalizedChoices.add(choiceCopy)
        }
        output.add("choices", normalizedChoices)

        return output.toString()
    }
}
