/*
 * Runs picture generation and non-streamed chat. requestPictures makes two calls in a row: it asks
 * the relay for the upstream request, then sends that request. pictureResult packs (prompt,
 * address) pairs back into the service's JSON shape. PictureGenerationTask passes each address to
 * the gateway's prepareLocalFile before it reports. PictureCallbackTask reports the addresses as
 * they came back. ChatPostTask turns streaming off and sends the chat through the gateway's
 * sendDirectChat. An exception from requestPictures reaches the caller of execute or run, not
 * onResult.
 */
package com.daltenix.ctc

import com.daltenix.ctc.base.AzureConfig
import com.daltenix.ctc.base.ChatPictureRequestBody
import com.daltenix.ctc.base.ChatRequestBody
import com.daltenix.ctc.base.DirectChatBody
import com.daltenix.ctc.base.NetChatBody
import com.daltenix.ctc.base.NetChatBodyResult
import com.daltenix.ctc.interfaces.IResultCallback
import com.daltenix.tts.ApiClient
import com.daltenix.tts.ContentExtractor
import com.daltenix.tts.JsonUtils2
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

/** The relay type of a picture request (1 is chat). */
private const val PICTURE_TYPE = 2

/**
 * Asks the relay for the picture service's request, sends it and returns the service's reply:
 * {"data":[{"url":...,"revised_prompt":...}]}. A failure is thrown.
 */
private fun requestPictures(body: ChatPictureRequestBody, config: AzureConfig): JSONArray {
    // data normally equals param (its default), so param is used only when data was set to null
    // explicitly.
    val params = body.data ?: body.param
    val relayBody = mapOf("requestId" to body.requestId, "type" to PICTURE_TYPE, "param" to params)
    // The relay's data string goes through ContentExtractor.extract and is parsed as a
    // DirectChatBody, which gives the url, headers and body of the upstream call made next.
    val relay = ApiClient.post("/service/botwatch/api/thirdReq", ConfigRequestConfigurer(config, relayBody))
        .executeAs(String::class.java)
    val data = JsonUtils2.fromJson(relay, NetChatBodyResult::class.java).data
    // An empty relay reply ends here, before any upstream call is made.
    if (data.isNullOrEmpty()) throw IllegalStateException("data is NULL")
    val direct = JsonUtils2.fromJson(ContentExtractor.extract(data), DirectChatBody::class.java)
    val reply = ApiClient.post(direct.url.orEmpty(), DirectRequestConfigurer(direct)).executeAs(String::class.java)
    // A null reply becomes "", which JSONObject rejects with a JSONException; a reply without a
    // "data" array also throws.
    return JSONObject(reply.orEmpty()).getJSONArray("data")
}

/**
 * Builds {"data":[{"revised_prompt":p,"url":u},...]} from (prompt, url) pairs, keeping their
 * order.
 */
private fun pictureResult(pictures: List<Pair<String, String>>): String {
    val data = JSONArray()
    pictures.forEach { (prompt, url) -> data.put(JSONObject().put("revised_prompt", prompt).put("url", url)) }
    return JSONObject().put("data", data).toString()
}

/** Generates the pictures and downloads each into the app's files; onUpdate gets the local paths. */
class PictureGenerationTask(
    private val body: ChatPictureRequestBody,
    private val onResult: (code: Int, msg: String) -> Unit,
    private val onUpdate: (result: String) -> Unit,
    private val config: AzureConfig,
    private val gateway: ChatPictureGateway,
) {
    /**
     * coroutineScope hands prepareLocalFile a scope tied to this call, so coroutines launched in
     * it must finish before execute returns.
     */
    suspend fun execute() = coroutineScope {
        // The request's own prompt stands in for any picture whose revised_prompt is missing or
        // empty, because optString returns "" in both cases.
        val prompt = (body.data ?: body.param)?.prompt.orEmpty()
        val images = requestPictures(body, config)
        // One gateway call per returned picture, in the service's order; getString throws when a
        // picture has no url.
        val local = (0 until images.length()).map { i ->
            val image = images.getJSONObject(i)
            gateway.prepareLocalFile(this, image.optString("revised_prompt").ifEmpty { prompt }, image.getString("url"))
        }
        // -110 is reported when the service returns an empty data array; a null prompt from the
        // gateway is sent as "".
        if (local.isEmpty()) onResult(-110, "no picture") else onUpdate(pictureResult(local.map { (p, path) -> p.orEmpty() to path }))
    }
}

/** Generates the pictures; onUpdate gets the service's own picture addresses. */
class PictureCallbackTask(
    private val onResult: (code: Int, msg: String) -> Unit,
    private val onUpdate: (result: String) -> Unit,
    private val config: AzureConfig,
    private val body: ChatPictureRequestBody,
    private val gateway: ChatPictureGateway,
) {
    fun run() {
        val prompt = (body.data ?: body.param)?.prompt.orEmpty()
        val images = requestPictures(body, config)
        val list = (0 until images.length()).map { i ->
            val image = images.getJSONObject(i)
            // Gives (prompt, url) pairs, with the same empty-prompt fallback as
            // PictureGenerationTask.
            image.optString("revised_prompt").ifEmpty { prompt } to image.getString("url")
        }
        if (list.isEmpty()) onResult(-110, "no picture") else onUpdate(pictureResult(list))
    }
}

/** A chat without streaming: the whole upstream reply goes to onResult, "" on failure. */
class ChatPostTask(
    private val body: ChatRequestBody,
    private val gateway: ChatPictureGateway,
    private val config: AzureConfig,
    private val onResult: (result: String?) -> Unit,
) {
    fun run() {
        // Uses body.param when it is set, otherwise an Oversea holding only data's prompt; stream
        // is forced to false either way, so a single whole reply comes back.
        val param = (body.param ?: ChatRequestBody.Oversea(mPrompt = body.data?.prompt.orEmpty())).copy(stream = false)
        // The relay id is body.requestId, else the parameters' qId; type 1 marks a chat, beside
        // PICTURE_TYPE 2.
        gateway.sendDirectChat(NetChatBody(body.requestId ?: param.qId, 1, param), object : IResultCallback {
            override fun onSuccess(json: String?) = onResult(json)

            // The code and error are not passed on.
            override fun onFail(code: Int?, error: String?) = onResult("")
        })
    }
}
