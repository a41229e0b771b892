/*
 * Converts streamed chat responses into chat completion chunk JSON, merges successive chunks, and
 * prepares request details for logging with credentials removed. parseStreamLine sorts one stream
 * line into Cancelled, Done, Failure or Payload, and hands the conversion to toChatChunkJson,
 * which accepts chat chunks or Responses-style events and objects. mergeJsonObjects folds each new
 * chunk into an accumulated object in place. redactSecrets, maskUrl and summarizeRequest strip
 * credentials, query strings and bodies from text. isHostResolutionError and
 * shouldRetryWithBackupUrl decide whether a failed request may be repeated against the backup URL.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.NetChatBody
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.TimeUnit

/**
 * Mutates target in place. Incoming values are deep-copied rather than shared, so later merges
 * into target do not alter incoming.
 */
fun mergeJsonObjects(target: JsonObject, incoming: JsonObject) = target.mergeInto(incoming)

/**
 * The checks run in a fixed order: object into object recurses, array into array merges by
 * "index", and string into string under an append key concatenates. Anything else, including a
 * JsonNull or a change of type, replaces the current value.
 */
private fun JsonObject.mergeInto(incoming: JsonObject) {
    incoming.entrySet().forEach { (key, value) ->
        val current = this.get(key)
        if (current != null && current.isJsonObject && value.isJsonObject) {
            current.asJsonObject.mergeInto(value.asJsonObject)
            return@forEach
        }
        if (current != null && current.isJsonArray && value.isJsonArray) {
            current.asJsonArray.mergeInto(value.asJsonArray)
            return@forEach
        }
        // For example, current "Hel" and incoming "lo" under "content" become "Hello". Under any
        // other key the incoming "lo" would simply overwrite.
        if (key in streamTextAppendKeys &&
            current != null &&
            current.isJsonPrimitive &&
            value.isJsonPrimitive &&
            current.asJsonPrimitive.isString &&
            value.asJsonPrimitive.isString
        ) {
            this.addProperty(key, current.asString + value.asString)
            return@forEach
        }
        this.add(key, value.deepCopy())
    }
}

/**
 * An incoming object whose integer "index" matches an existing object element is merged into that
 * element. Everything else is appended. For example, [{"index":0,"delta":{"content":"a"}}] merged
 * with [{"index":0,"delta":{"content":"b"}}] yields one element with content "ab". Elements
 * without an index are appended every time.
 */
private fun JsonArray.mergeInto(incoming: JsonArray) {
    incoming.forEach { incomingElement ->
        val incomingObject = incomingElement.takeIf { it.isJsonObject }?.asJsonObject
        val incomingIndex = incomingObject
            ?.get("index")
            ?.takeUnless { it.isJsonNull }
            ?.asInt

        val matchingTarget = if (incomingIndex != null) {
            // Only the first element with a matching index receives the merge.
            firstOrNull { element ->
                element.isJsonObject &&
                    element.asJsonObject.get("index")?.takeUnless { it.isJsonNull }?.asInt == incomingIndex
            }?.asJsonObject
        } else {
            null
        }

        if (matchingTarget != null && incomingObject != null) {
            matchingTarget.mergeInto(incomingObject)
        } else {
            add(incomingElement.deepCopy())
        }
    }
}

/**
 * Returns a copy whose body is this param copied with stream set to true.
 */
fun NetChatBody.withStreamEnabled(): NetChatBody {
    return this.copy(
        body = this.param.copy(stream = true)
    )
}

fun parseStreamLine(rawLine: String, qid: String): StreamResult {
    val payload = when {
        rawLine.startsWith("data:") -> rawLine.removePrefix("data:").trim()
        else -> rawLine.trim()
    }
    // Blank lines and lines starting with a colon (stream comments) are skipped as Cancelled
    // rather than reported as errors.
    if (payload.isEmpty() || payload.startsWith(":")) return StreamResult.Cancelled
    if (payload == "[DONE]") return StreamResult.Done
    // Only one "data:" prefix is removed, so "event:" and "id:" field lines are recognised here
    // and skipped.
    if (payload.startsWith("event:") || payload.startsWith("id:")) return StreamResult.Cancelled

    // Input that is not valid JSON, or is valid JSON but not an object, is a Failure.
    val root = payload.runCatching { JsonParser.parseString(this).asJsonObject }.getOrElse {
        return StreamResult.Failure("response json parse error")
    }
    val type = root["type"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
    val status = root["status"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
    // The error may sit at the top level or inside a "response" object.
    val error = root["error"] ?: root["response"]?.takeIf { it.isJsonObject }?.asJsonObject?.get("error")
    // For example, {"type":"response.failed"} with no error field fails with the message
    // "response.failed".
    if ((error != null && !error.isJsonNull) || type == "error" || type.endsWith(".failed") || status == "failed") {
        // Prefers the error's "message", then the raw error, then the type, then the status. Any
        // read failure falls back to the default text.
        val message = runCatching {
            when {
                error != null && !error.isJsonNull -> {
                    if (error.isJsonObject) error.asJsonObject["message"]?.asString ?: error.toString()
                    else error.asString
                }
                type.isNotEmpty() -> type
                else -> status
            }
        }.getOrDefault("search response error")
        return StreamResult.Failure(message)
    }

    // When no chunk can be built, an empty "choices" array or no "choices" at all is skipped as
    // Cancelled. Present but unusable choices count as a Failure.
    val json = toChatChunkJson(payload, qid)
        ?: run {
            val choices = root["choices"]
            return if (choices != null && choices.isJsonArray && choices.asJsonArray.size() == 0) {
                StreamResult.Cancelled
            } else if (choices != null) {
                StreamResult.Failure("response choices format error")
            } else {
                StreamResult.Cancelled
            }
        }
    return StreamResult.Payload(json)
}

fun toChatChunkJson(rawLine: String, qid: String): String? {
    // Accepts either a chat completion chunk (with "choices") or a Responses API event/object
    // and returns it as a chat completion chunk JSON tagged with the qid, or null if it carries nothing usable.
    val payload = when {
        rawLine.startsWith("data:") -> rawLine.removePrefix("data:").trim()
        else -> rawLine.trim()
    }
    // Blank input and the end marker carry no chunk.
    if (payload.isEmpty() || payload == "[DONE]") return null
    // Any parse or type error, such as an element that is not an object, yields null.
    return runCatching {
        val root = JsonParser.parseString(payload).asJsonObject
        val choicesArray: JsonArray? = root.getAsJsonArray("choices")
        if (choicesArray == null) {
            val respType = root.get("type")?.asString
            // Each text delta becomes one chunk whose id is the item_id and whose finish reason is
            // null.
            if (respType == "response.output_text.delta") {
                val itemId = root.get("item_id")?.asString.orEmpty()
                val content = root.get("delta")?.asString.orEmpty()
                return buildChunkJson(qid, itemId, content, null)
            }
            // Completion becomes an empty-content chunk with finish reason "stop".
            if (respType == "response.completed") {
                val resp = root.getAsJsonObject("response")
                val id = resp?.get("id")?.asString.orEmpty()
                return buildChunkJson(qid, id, "", "stop")
            }
            val objectType = root.get("object")?.asString
            // A full response object is turned into a single chunk. Its output_text parts are
            // joined across all output items, so parts "Hi" and "!" give "Hi!"; parts of other
            // types are ignored.
            if (objectType == "response") {
                val outputArray = root.getAsJsonArray("output")
                val text = outputArray?.flatMap { element ->
                    val contents = element.asJsonObject.getAsJsonArray("content")
                    contents?.mapNotNull { contentElement ->
                        val c = contentElement.asJsonObject
                        if (c.get("type")?.asString == "output_text") c.get("text")?.asString else null
                    }.orEmpty()
                }?.joinToString("") ?: ""
                if (text.isEmpty()) return null
                val id = root.get("id")?.asString.orEmpty()
                val created = root.get("created_at")?.asLong ?: 0L
                val model = root.get("model")?.asString.orEmpty()
                return buildChunkJson(qid, id, text, "stop", created, model)
            }
            return null
        }
        // Non-streaming choices carry "message". They are renamed to "delta" in place so root
        // serializes as a chunk.
        choicesArray.forEach { element ->
            val choiceObj = element.asJsonObject
            if (choiceObj.has("delta")) return@forEach
            if (choiceObj.has("message")) {
                val msgObj = choiceObj.get("message").deepCopy()
                choiceObj.add("delta", msgObj)
                choiceObj.remove("message")
            }
        }
        if (choicesArray.size() == 0) return null
        val allHaveDelta = choicesArray.all { it.isJsonObject && it.asJsonObject.has("delta") }
        // One choice left without "delta" rejects the whole chunk.
        if (!allHaveDelta) return null
        // Overwrites any existing top-level "qid".
        root.addProperty("qid", qid)
        return root.toString()
    }.getOrNull()
}

/**
 * Keys are compared after lowercasing and keeping only letters and digits, so "api_key" becomes
 * "apikey" and matches. "X-Api-Key" becomes "xapikey" and does not match.
 */
private fun isSensitiveKey(rawKey: String): Boolean {
    val normalized = rawKey.lowercase().filter { it.isLetterOrDigit() }
    return normalized in sensitiveKeys
}

/**
 * Mutates element in place. A sensitive key has its whole value replaced, even when that value is
 * an object or array, so the walk does not descend into it.
 */
private fun redactSensitiveFields(element: JsonElement): JsonElement {
    when {
        element.isJsonObject -> {
            val obj = element.asJsonObject
            obj.entrySet().forEach { (key, value) ->
                if (isSensitiveKey(key)) {
                    obj.addProperty(key, "<redacted>")
                } else {
                    redactSensitiveFields(value)
                }
            }
        }

        element.isJsonArray -> {
            element.asJsonArray.forEach { redactSensitiveFields(it) }
        }
    }
    return element
}

/**
 * Text that parses as JSON is returned re-serialized with sensitive fields redacted. Otherwise
 * regexes rewrite Bearer tokens, key-value pairs and query parameters. For example, "secret: abc;"
 * becomes "secret=<redacted>;", with the separator normalised to "=".
 */
fun redactSecrets(raw: String): String {
    if (raw.isBlank()) return raw
    val jsonRedacted = raw.runCatching {
        redactSensitiveFields(JsonParser.parseString(this)).toString()
    }.getOrNull()
    if (jsonRedacted != null) return jsonRedacted

    return raw
        .replace(Regex("(?i)Bearer\\s+[A-Za-z0-9._~+/=-]+"), "Bearer <redacted>")
        .replace(
            Regex("(?i)(api[-_]?key|authorization|access[-_]?token|refresh[-_]?token|token|secret|password|subscription[-_]?key)\\s*[:=]\\s*([^,;\\s}]+)"),
            "$1=<redacted>"
        )
        .replace(
            Regex("(?i)([?&](?:api[-_]?key|access[-_]?token|token|secret|signature)=)[^&\\s]+"),
            "$1<redacted>"
        )
}

fun maskUrl(raw: String): String {
    return raw.runCatching {
        val uri = URI(this)
        URI(uri.scheme, null, uri.host, uri.port, uri.path, null, null).toString()
    }.getOrDefault("<invalid-url>")
}

/**
 * Reports sorted header names and the body size instead of their values. The body is counted in
 * UTF-8 bytes, so "héllo" gives bodyBytes=6. A body that is not a primitive throws and falls into
 * the invalid-config branch.
 */
fun summarizeRequest(dataJson: String): String {
    return runCatching {
        val root = JsonParser.parseString(dataJson).asJsonObject
        val headerNames = root["header"]
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.keySet()
            ?.sorted()
            .orEmpty()
        val body = root["body"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val url = root["url"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val bakUrl = root["bakUrl"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        "url=${maskUrl(url)} bakUrl=${maskUrl(bakUrl)} headerNames=${headerNames.joinToString(prefix = "[", postfix = "]")} bodyBytes=${body.toByteArray().size}"
    }.getOrElse {
        "config=<invalid> error=${redactSecrets(it.message.orEmpty())}"
    }
}

/**
 * startNanos is a start time taken from System.nanoTime().
 */
fun elapsedMillis(startNanos: Long): Long = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos)

/**
 * Walks the error and its cause chain. It returns true when any link is a resolver exception type,
 * or has a message containing one of the listed phrases, compared case-insensitively.
 */
fun isHostResolutionError(error: Throwable): Boolean {
    // Stops at the first cause seen twice so cyclic cause chains terminate
    val visited = mutableSetOf<Throwable>()
    return generateSequence(error) { it.cause }.takeWhile { visited.add(it) }.any { throwable ->
        throwable is UnknownHostException ||
            throwable is UnresolvedAddressException ||
            throwable.message?.lowercase()?.let { message ->
                "unable to resolve host" in message ||
                    "failed to resolve" in message ||
                    "unknown host" in message ||
                    "name or service not known" in message ||
                    "nodename nor servname" in message ||
                    "no address associated with hostname" in message
            } == true
    }
}

/**
 * Only a host-resolution failure triggers the backup URL. Other failures, or a backup URL that is
 * blank or equal to the primary, do not.
 */
fun shouldRetryWithBackupUrl(primaryUrl: String, backupUrl: String, error: Throwable): Boolean {
    return backupUrl.isNotBlank() && backupUrl != primaryUrl && isHostResolutionError(error)
}

private fun buildChunkJson(
    qid: String,
    id: String,
    content: String,
    finishReason: String?,
    created: Long = 0L,
    model: String = ""
): String {
    // serializeNulls keeps system_fingerprint, logprobs and a null finish_reason in the output as
    // explicit nulls instead of dropping them.
    val gson = GsonBuilder().serializeNulls().create()
    return gson.toJson(
        mapOf(
            "qid" to qid,
            "id" to id,
            "object" to "chat.completion.chunk",
            "created" to created,
            "model" to model,
            "system_fingerprint" to null,
            "obfuscation" to "",
            "choices" to listOf(
                mapOf(
                    "index" to 0,
                    "delta" to mapOf("content" to content),
                    "logprobs" to null,
                    "finish_reason" to finishReason
                )
            ),
            "finish_reason" to finishReason
        )
    )
}

/**
 * Values under these keys arrive in fragments, so merging appends them instead of replacing them.
 */
private val streamTextAppendKeys = setOf("content", "arguments")

/**
 * Entries are held in normalised form, so a header such as "Ocp-Apim-Subscription-Key" matches
 * "ocpapimsubscriptionkey".
 */
private val sensitiveKeys = setOf(
    "apikey",
    "authorization",
    "accesstoken",
    "refreshtoken",
    "token",
    "secret",
    "clientsecret",
    "password",
    "subscriptionkey",
    "ocpapimsubscriptionkey",
    "signature"
)
