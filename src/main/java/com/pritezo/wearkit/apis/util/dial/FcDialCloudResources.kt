/*
 * Fetches a watch's dial style resources by posting its device info to one of two cloud endpoints
 * and turning the JSON reply into WKDialStyleResources. request picks the path by platform.
 * GUI_568X and GUI_579X try the newer endpoint first and fall back to the older one only when the
 * device has components, while every other platform goes straight to the older one. Each path
 * defers its POST until subscription, maps the response, rejects a non-zero errorCode as a 500 and
 * passes the data array to one of three parsers. server lets a system property redirect either
 * endpoint's host.
 */
package com.pritezo.wearkit.apis.util.dial

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.pritezo.wearkit.apis.exception.WKHttpException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.dial.BaseDialStyleResources
import com.pritezo.wearkit.apis.model.dial.WKDialStyleResources
import com.pritezo.wearkit.apis.model.file.WKResources
import com.pritezo.wearkit.apis.util.dial.FcDialHelper.DeviceInfo
import com.pritezo.wearkit.apis.util.dial.FcDialHelper.DialPlatform
import com.pritezo.wearkit.apis.util.toJSONObject
import com.pritezo.wearkit.base.io.OkHttpUtil
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleSource
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches dial style resources from the cloud.
 */
internal object FcDialCloudResources {

    /**
     * Host of the older endpoint, which postCustomDial uses; server() may swap only the
     * scheme-and-host part, keeping the path.
     */
    const val baseUrl = "https://cloud-a.example"

    /**
     * The system property `wearkit.dial.server` (e.g. `http://127.0.0.1:8080`) points both cloud
     * addresses at that server, path kept (CloudResourcesHelper's too).
     */
    fun server(url: String): String =
        System.getProperty("wearkit.dial.server")?.let { url.replaceFirst(Regex("^https://[^/]+"), it.trimEnd('/')) } ?: url

    /**
     * Builds the older-endpoint request: platforms where isGUI() is true go to customgui, others
     * to custom, matching the parser choice in requestDialStyleResources.
     */
    private fun postCustomDial(
        deviceInfo: DeviceInfo,
        context: Context,
    ): SingleSource<Response> {
        val json = JSONObject()
            .put("lcd", deviceInfo.lcd)
            .put("toolVersion", deviceInfo.toolVersion)
        // Only GUI_NONE maps to null, so it is the one platform sent without a platform field.
        platformToString(deviceInfo.platform)?.let { json.put("platform", it) }
        val url = if (deviceInfo.platform.isGUI()) "$baseUrl/public/dial/customgui" else "$baseUrl/public/dial/custom"
        return OkHttpUtil(context, 4).rxPost(
            server(url),
            json,
            maxStale = 3600,
        )
    }

    /**
     * Maps each platform to the name the servers expect, with null meaning the field is left out.
     * The when has no else, so a new DialPlatform value will not compile until it gets a branch
     * here.
     */
    fun platformToString(platform: DialPlatform): String? {
        return when (platform) {
            DialPlatform.GUI -> "gui"
            DialPlatform.GUI_NONE -> null
            DialPlatform.GUI_8773 -> "gui-8773"
            DialPlatform.GUI_568X -> "gui-5681"
            DialPlatform.GUI_579X -> "gui-579X"
        }
    }

    /**
     * Reads only the first style and its first component. An empty array throws a 404, while a
     * missing key throws JSONException from org.json.
     */
    fun parseGuiResources(
        deviceInfo: DeviceInfo,
        dataList: JSONArray,
    ): WKDialStyleResources {
        if (dataList.length() == 0) {
            throw WKHttpException(404, "no dial resources")
        }
        val screenShape = deviceInfo.shape
        val style = dataList.getJSONObject(0)
        val bin = style.getString("binUrl")
        val binSize = style.getLong("binSize")
        val components = style.getJSONArray("components").getJSONObject(0)
        val urls = components.getJSONArray("urls")//preview images
        val width = components.getInt("width")
        val height = components.getInt("height")
        val positionY = components.getInt("positionY")
        val images = ArrayList<Uri>(urls.length())
        for (j in 0 until urls.length()) {
            images.add(Uri.parse(urls.getString(j)))
        }

        // The preview is placed from the gap below the component: screen height minus component
        // top minus component height, at least 16. That gap becomes Y and half of it becomes X.
        // With height 466, positionY 300 and height 120, the gap is 46, giving Y 46 and X 23; a
        // negative gap gives 16 and 8.
        val finalHeight = (screenShape.height - positionY - height).coerceAtLeast(16)
        val finalPositionY = finalHeight
        val finalPositionX = finalHeight / 2

        return BaseDialStyleResources(
            images,
            listOf(WKResources(Uri.parse(bin), binSize)),
            width,
            height,
            finalPositionX,
            finalPositionY,
        )
    }

    /**
     * Keeps only styles whose styleName the resolver maps to a drawable id. Each kept style adds
     * one image and one bin together, so both lists stay aligned by index. A missing binSize
     * becomes 0 through optLong.
     */
    fun parseStyleList(
        context: Context,
        dataList: JSONArray,
        styleImageResolver: (styleName: String) -> Int?,
    ): WKDialStyleResources {
        val images = ArrayList<Uri>(dataList.length())
        val binfiles = ArrayList<WKResources>(dataList.length())
        for (i in 0 until dataList.length()) {
            val style = dataList.getJSONObject(i)
            val styleName = style.getString("styleName")
            val binSize = style.optLong("binSize")
            val bin = style.getString("binUrl")
            val imageRes = styleImageResolver(styleName)
            if (imageRes != null) {
                images.add(drawableToUri(context, imageRes))
                binfiles.add(WKResources(Uri.parse(bin), binSize))
            }
        }
        // Both lists grow together, so this throws when no style had a drawable, which is every
        // style under the default resolver.
        if (images.isEmpty() || binfiles.isEmpty()) {
            throw WKHttpException(404, "no dial resources")
        }
        return WKDialStyleResources(
            images,
            binfiles,
        )
    }

    /**
     * Newer endpoint, used by postDialResources and redirectable through server().
     */
    const val customDialUrl = "https://cloud-b.example/v2/dial/getCustomDial"

    /**
     * Uses snake_case fields and takes toolVersion as a parameter, so the caller decides which
     * version string is sent. has_component is sent as 1 or 0.
     */
    private fun postDialResources(
        deviceInfo: DeviceInfo,
        toolVersion: String,
        context: Context,
    ): SingleSource<Response> {
        val json = JSONObject()
            .put("lcd_number", deviceInfo.lcd)
            .put("tool_version", toolVersion)
            .put("has_component", if (deviceInfo.hasComponent) 1 else 0)
        platformToString(deviceInfo.platform)?.let { json.put("platform_type", it) }
        return OkHttpUtil(context, 4).rxPost(
            server(customDialUrl),
            json,
            maxStale = 3600,
        )
    }

    /**
     * Assumes at least one entry, since getJSONObject(0) throws on an empty array. Without
     * components it returns no images and zero geometry. With components it uses the component's
     * own positionX and positionY unchanged, unlike parseGuiResources, which derives them.
     */
    fun parseStyleResources(dataList: JSONArray): WKDialStyleResources {
        val style = dataList.getJSONObject(0)
        val bin = style.getString("bin_file")
        val binSize = style.getLong("bin_file_size")
        val components = style.optJSONArray("components")
        if (components == null || components.length() == 0) {
            return BaseDialStyleResources(
                emptyList(),
                listOf(WKResources(Uri.parse(bin), binSize)),
                0,
                0,
                0,
                0,
            )
        } else {
            val component = components.getJSONObject(0)
            val urls = component.getJSONArray("urls")
            val width = component.getInt("width")
            val height = component.getInt("height")
            val positionX = component.getInt("positionX")
            val positionY = component.getInt("positionY")
            val images = ArrayList<Uri>(urls.length())
            for (i in 0 until urls.length()) {
                images.add(Uri.parse(urls.getString(i)))
            }
            return BaseDialStyleResources(
                images,
                listOf(WKResources(Uri.parse(bin), binSize)),
                width,
                height,
                positionX,
                positionY,
            )
        }
    }

    /**
     * The default resolver returns null for every name, so platforms parsed by parseStyleList end
     * in a 404 unless a resolver is supplied.
     */
    fun request(
        context: Context,
        deviceInfo: DeviceInfo,
        styleImageResolver: (styleName: String) -> Int? = { null },
    ): Single<WKDialStyleResources> {
        return when (deviceInfo.platform) {
            DialPlatform.GUI_568X, DialPlatform.GUI_579X -> {
                //New server, fallback old server
                newRequestDialStyleResources(context, deviceInfo)
                    .onErrorResumeNext { throwable ->
                        if (deviceInfo.hasComponent) {
                            // Only devices with components are retried on the older endpoint;
                            // otherwise the newer endpoint's error, including an
                            // unsupported-version error, is passed on as is.
                            requestDialStyleResources(context, deviceInfo, styleImageResolver)
                        } else {
                            Single.error(throwable)
                        }
                    }
            }
            else -> {
                requestDialStyleResources(context, deviceInfo, styleImageResolver)
            }
        }
    }

    fun newRequestDialStyleResources(
        context: Context,
        deviceInfo: DeviceInfo,
    ): Single<WKDialStyleResources> {
        // Refuses GUI_NONE and any toolVersion other than exactly "1.5" by returning an error
        // Single, so no request is made in those cases.
        return if (deviceInfo.platform == DialPlatform.GUI_NONE) {
            Single.error(WKUnsupportedException("New server not support ${deviceInfo.platform} platform"))
        } else if (deviceInfo.toolVersion == "1.5") {
            Single.defer {
                postDialResources(deviceInfo, toolVersion = "1.0.0.0", context)
            }.map { response ->
                val deviceResp = response.toJSONObject()
                // A reply without errorCode counts as -1 and so fails as a 500 carrying the whole
                // reply text.
                val errorCode = deviceResp.optInt("errorCode", -1)
                if (errorCode != 0) {
                    throw WKHttpException(500, deviceResp.toString())
                }
                val data = deviceResp.getJSONObject("data")
                // Rejecting a count of zero or less here keeps empty results out of
                // parseStyleResources, which assumes a first entry.
                val count = data.getInt("count")
                if (count <= 0) {
                    throw WKHttpException(404, deviceResp.toString())
                }
                val dataList = data.getJSONArray("data_list")
                parseStyleResources(dataList)
            }
        } else {
            Single.error(WKUnsupportedException("New server require info.toolVersion is 1.5"))
        }
    }

    /**
     * Uses the older endpoint, where the style array sits directly under data, and picks the
     * parser with the same isGUI() test that picked the URL.
     */
    fun requestDialStyleResources(
        context: Context,
        deviceInfo: DeviceInfo,
        styleImageResolver: (styleName: String) -> Int? = { null },
    ): Single<WKDialStyleResources> {
        return Single.defer {
            postCustomDial(deviceInfo, context)
        }.map { response ->
            val deviceResp = response.toJSONObject()
            val errorCode = deviceResp.optInt("errorCode", -1)
            if (errorCode != 0) {
                throw WKHttpException(500, deviceResp.toString())
            }
            val dataList = deviceResp.getJSONArray("data")
            if (deviceInfo.platform.isGUI()) {
                parseGuiResources(deviceInfo, dataList)
            } else {
                parseStyleList(context, dataList, styleImageResolver)
            }
        }
    }

    fun drawableToUri(context: Context, drawableResId: Int): Uri {
        val uri = Uri.parse(
            (ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + context.resources.getResourcePackageName(drawableResId)
                    + '/' + context.resources.getResourceTypeName(drawableResId)
                    + '/' + context.resources.getResourceEntryName(drawableResId))
        )
        return uri
    }

}
