/*
 * Fetches cloud catalogs of game skins, sport UI binaries and custom dial styles for the connected
 * watch. It posts JSON describing the device and reads back a JSON envelope whose "errorCode" must
 * be 0 before "data" is parsed. Each public fetch builds a Single whose request step is followed
 * by a Function class that unwraps the envelope and turns the payload into model objects. Dial
 * styles start from dialAbility.customDialPushInfo() and flatMap into one of two request/response
 * pairs chosen by FcSDK.DIAL_API_COMPAT_MIGRATE and the device's GUI feature flag. A non-zero or
 * absent errorCode (absent reads as -1) becomes WKHttpException(500, body), and a missing required
 * key surfaces as the JSONException thrown by the getX call.
 */
package com.pritezo.wearkit.fitcloud.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.pritezo.fitcloud.sdk.R
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcDialPushInfo
import com.pritezo.wearkit.apis.exception.WKHttpException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.config.WKDeviceInfo
import com.pritezo.wearkit.apis.model.dial.BaseDialStyleResources
import com.pritezo.wearkit.apis.model.dial.WKDialStyleResources
import com.pritezo.wearkit.apis.model.file.WKGameUIResources
import com.pritezo.wearkit.apis.model.file.WKResources
import com.pritezo.wearkit.apis.model.file.WKSportUIResources
import com.pritezo.wearkit.apis.util.dial.FcDialCloudResources
import com.pritezo.wearkit.base.getSystemLocale
import com.pritezo.wearkit.base.isZhCN
import com.pritezo.wearkit.base.io.OkHttpUtil
import com.pritezo.wearkit.fitcloud.ability.dial.DialAbility
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.functions.Function
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object CloudResourcesHelper {

    private const val TAG = "Fc#CloudResourcesHelper"

    private const val BASE_URL = "https://cloud.example"

    /**
     * Single.defer postpones building the request until subscription, so each subscriber reads the
     * current device info and locale and sends a fresh POST; the response is flattened by
     * GameListResponseFunction.
     */
    fun fetchGameList(rawSDK: FcSDK): Single<List<WKGameUIResources>> {
        return Single.defer { requestGameList(rawSDK) }.map(GameListResponseFunction)
    }

    /**
     * Deferred like fetchGameList; the response Function keeps rawSDK so it can read the locale
     * while picking each sport's display name.
     */
    fun fetchSportList(rawSDK: FcSDK): Single<List<WKSportUIResources>> {
        return Single.defer { requestSportList(rawSDK) }.map(SportListResponseFunction(rawSDK))
    }

    /**
     * Unlike the game and sport fetches this is not deferred: in the non-migrate branch the device
     * info and GUI flag are read when this method is called and captured in the Function objects
     * for every later subscription.
     */
    internal fun fetchDialStyles(rawSDK: FcSDK, dialAbility: DialAbility, deviceInfo: WKDeviceInfo): Single<WKDialStyleResources> {
        return if (FcSDK.DIAL_API_COMPAT_MIGRATE) {
            fetchCustomDialStyles(rawSDK, dialAbility, deviceInfo)
        } else {
            val hardware = rawSDK.connector.configFeature().deviceInfo
            val hasUiComponent = hardware.isSupportFeature(FcDeviceInfo.Feature.GUI)
            // The same hasUiComponent value goes to both the request and the response Function, so
            // the parser always matches the endpoint that was called.
            dialAbility.customDialPushInfo()
                .flatMap(CustomGuiRequestFunction(hasUiComponent, hardware, rawSDK))
                .map(DialResourcesResponseFunction(hasUiComponent, deviceInfo, rawSDK))
        }
    }

    private fun requestGameList(rawSDK: FcSDK): Single<Response> {
        // Only a zh-CN locale sends "cn"; every other locale, including other Chinese ones, sends
        // "en".
        val isZhCN = rawSDK.application.getSystemLocale().isZhCN()
        val hardware = rawSDK.connector.configFeature().deviceInfo
        // The device info is sent as its toString() form under "hardwareInfo".
        val requestJson = JSONObject()
            .put("hardwareInfo", hardware.toString())
            .put("lang", if (isZhCN) "cn" else "en")
        return postRequest(rawSDK.application, "/public/game/list", requestJson)
    }

    private fun requestSportList(rawSDK: FcSDK): Single<Response> {
        val hardware = rawSDK.connector.configFeature().deviceInfo
        val requestJson = JSONObject()
            .put("hardwareInfo", hardware.toString())
        return postRequest(rawSDK.application, "/public/sportbin/list", requestJson)
    }

    internal class SportListResponseFunction(
        private val rawSDK: FcSDK
    ) : Function<Response, List<WKSportUIResources>> {

        /**
         * Each element of "data" becomes one WKSportUIResources; "sportUiType", the name key,
         * "iconUrl" and "binUrl" are required, while a missing "binSize" reads as 0. An empty
         * array yields an empty list.
         */
        override fun apply(response: Response): List<WKSportUIResources> {
            val json = ResponseUtil.toJsonObject(response)
            val errorCode = json.optInt("errorCode", -1)
            if (errorCode == 0) {
                val data = json.getJSONArray("data")
                val list = ArrayList<WKSportUIResources>(data.length())
                for (i in 0 until data.length()) {
                    val item = data.getJSONObject(i)
                    val sportType = item.getInt("sportUiType")
                    // The locale is read again for every item, and it picks "sportUiNameCn" for
                    // zh-CN and "sportUiName" otherwise.
                    val isZhCN = rawSDK.application.getSystemLocale().isZhCN()
                    val sportName = item.getString(
                        when {
                            isZhCN -> "sportUiNameCn"
                            else -> "sportUiName"
                        }
                    )
                    val sportImgUrl = item.getString("iconUrl")
                    val sportBinUrl = item.getString("binUrl")
                    val sportBinSize = item.optLong("binSize")
                    val cmd = WKResources(Uri.parse(sportBinUrl), sportBinSize)
                    val sport = WKSportUIResources(sportType, sportName, Uri.parse(sportImgUrl), cmd)
                    list.add(sport)
                }
                return list
            } else {
                // Any errorCode other than 0 is reported as 500 with the whole response body as
                // the message.
                throw WKHttpException(500, json.toString())
            }
        }
    }

    /**
     * Both feature flags shape the request, but only hasUiComponent reaches the response parser;
     * the device info read here is not deferred either.
     */
    private fun fetchCustomDialStyles(rawSDK: FcSDK, dialAbility: DialAbility, deviceInfo: WKDeviceInfo): Single<WKDialStyleResources> {
        //表盘UI资源，通过查询硬件的Flag
        val protocol = rawSDK.connector.configFeature().deviceInfo
        val hasUiComponent = protocol.isSupportFeature(FcDeviceInfo.Feature.GUI)
        val hasComponent = protocol.isSupportFeature(FcDeviceInfo.Feature.DIAL_COMPONENT)
        return dialAbility.customDialPushInfo()
            .flatMap(CustomDialRequestFunction(hasComponent, hasUiComponent, protocol, rawSDK))
            .map(DialStyleResponseFunction(hasUiComponent, deviceInfo))
    }

    fun getResourceUri(context: Context, rawId: Int): Uri {
        return Uri.parse(
            ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + context.resources.getResourcePackageName(rawId) + '/'
                    + context.resources.getResourceTypeName(rawId) + '/'
                    + context.resources.getResourceEntryName(rawId)
        )
    }

    /**
     * Keeps only entries whose "styleName" exactly matches one of the five keys (case-sensitive),
     * pairing a bundled preview drawable with the downloaded bin. Previews and resources are
     * appended together, so index i in one list belongs to index i in the other; unknown names are
     * dropped from both.
     */
    private fun parseStyleResources(context: Context, dataArray: JSONArray): WKDialStyleResources {
        val previews = ArrayList<Uri>(dataArray.length())
        val resources = ArrayList<WKResources>(dataArray.length())
        val previewMap: HashMap<String, Int> = hashMapOf(
            "White" to R.drawable.fc_dial_custom_style_white,
            "Black" to R.drawable.fc_dial_custom_style_black,
            "Yellow" to R.drawable.fc_dial_custom_style_yellow,
            "Green" to R.drawable.fc_dial_custom_style_green,
            "Gray" to R.drawable.fc_dial_custom_style_gray
        )
        for (i in 0 until dataArray.length()) {
            val item = dataArray.getJSONObject(i)
            val styleName = item.getString("styleName")
            val binSize = item.optLong("binSize")
            val binUrl = item.getString("binUrl")
            previewMap[styleName]?.let { rawId ->
                previews.add(getResourceUri(context, rawId))
                resources.add(WKResources(Uri.parse(binUrl), binSize))
            }
        }
        return WKDialStyleResources(previews, resources)
    }

    /**
     * Reads only the first element of data, so an empty array throws JSONException. Without a
     * non-empty "components" array the result has no previews and a single template; otherwise
     * only the first component supplies previews and geometry.
     */
    private fun parseBinDialStyle(requestHardware: WKDeviceInfo, data: JSONArray): WKDialStyleResources {
        val displaySize = requestHardware.shape
        val item = data.getJSONObject(0)
        val binUrl = item.getString("bin_file")
        val binSize = item.getLong("bin_file_size")
        val components = item.optJSONArray("components")
        if (components == null || components.length() == 0) {
            val defPreview = emptyList<Uri>()
            val defBins = listOf(WKResources(Uri.parse(binUrl), binSize))
            return WKDialStyleResources(defPreview, defBins)
        } else {
            val component = components.getJSONObject(0)
            val previewsArray = component.getJSONArray("urls")
            val componentWidth = component.getInt("width")
            val componentHeight = component.getInt("height")
            val componentPositionY = component.getInt("positionY")
            val previews = ArrayList<Uri>(previewsArray.length())
            for (i in 0 until previewsArray.length()) {
                val url = previewsArray.getString(i)
                previews.add(Uri.parse(url))
            }
            // The space below the component: display height 240, positionY 150, component height
            // 60 gives 30, so paddingY 30 and paddingX 15. A negative or small gap is raised to
            // 16, e.g. 240-200-60 = -20 becomes 16 and paddingX 8.
            val insetsHeight = (displaySize.height - componentPositionY - componentHeight).coerceAtLeast(16)
            val insetsTop = insetsHeight / 2
            return BaseDialStyleResources(
                images = previews,
                templates = listOf(WKResources(Uri.parse(binUrl), binSize)),
                styleWidth = componentWidth,
                styleHeight = componentHeight,
                paddingX = insetsTop,
                paddingY = insetsHeight
            )
        }
    }

    /**
     * Same geometry as parseBinDialStyle, but the keys are "binUrl"/"binSize" and "components" is
     * required, so a missing or empty array throws instead of falling back to a bin-only result.
     */
    private fun parseComponentDialStyle(requestHardware: WKDeviceInfo, dataArray: JSONArray): WKDialStyleResources {
        val displaySize = requestHardware.shape
        //Only take the first
        val item = dataArray.getJSONObject(0)
        val itemBinUrl = item.getString("binUrl")
        val itemBinSize = item.getLong("binSize")
        val componentsArray = item.getJSONArray("components")
        val component = componentsArray.getJSONObject(0)
        val previewsArray = component.getJSONArray("urls")
        val componentWidth = component.getInt("width")
        val componentHeight = component.getInt("height")
        val componentPositionY = component.getInt("positionY")
        val previews = ArrayList<Uri>(previewsArray.length())
        for (i in 0 until previewsArray.length()) {
            val url = previewsArray.getString(i)
            previews.add(Uri.parse(url))
        }
        // Same inset rule as above: the gap under the component with a floor of 16, half of it
        // used for paddingX.
        val insetsHeight = (displaySize.height - componentPositionY - componentHeight).coerceAtLeast(16)
        val insetsTop = insetsHeight / 2
        return BaseDialStyleResources(
            images = previews,
            templates = listOf(WKResources(Uri.parse(itemBinUrl), itemBinSize)),
            styleWidth = componentWidth,
            styleHeight = componentHeight,
            paddingX = insetsTop,
            paddingY = insetsHeight
        )
    }

    /**
     * Shared envelope check for the game list: returns "data" when errorCode is 0 and throws
     * WKHttpException(500, body) otherwise.
     */
    private fun unwrapDataArray(response: Response): JSONArray {
        val json = ResponseUtil.toJsonObject(response)
        val errorCode = json.optInt("errorCode", -1)
        if (errorCode == 0) {
            return json.getJSONArray("data")
        } else {
            throw WKHttpException(500, json.toString())
        }
    }

    /**
     * Produces one entry per usable skin, not per game. A game without "gameSkins" adds nothing, a
     * skin without "binUrl" is skipped, and a skin without its own image falls back to the game's
     * "imgUrl"; if both are empty the skin is skipped. A game with three skins, one missing
     * binUrl, yields two entries.
     */
    private fun parseGameList(dataArray: JSONArray): List<WKGameUIResources> {
        val list = ArrayList<WKGameUIResources>()
        for (i in 0 until dataArray.length()) {
            val item = dataArray.getJSONObject(i)
            val gameType = item.getInt("type")
            val gameName = item.getString("name")
            val gameImgUrl = item.optString("imgUrl").takeIf { it.isNotEmpty() }
            val skinsArray = item.optJSONArray("gameSkins")
            if (skinsArray != null) {
                for (j in 0 until skinsArray.length()) {
                    val skinItem = skinsArray.getJSONObject(j)
                    val gameSkinBinUrl = skinItem.optString("binUrl").takeIf { it.isNotEmpty() }
                    if (gameSkinBinUrl != null) {
                        val gameSkinImgUrl = skinItem.optString("imgUrl").takeIf { it.isNotEmpty() } ?: gameImgUrl
                        if (!gameSkinImgUrl.isNullOrEmpty()) {
                            val skinNum = skinItem.getInt("skinNum")
                            val gameSkinBinSize = skinItem.optLong("binSize")
                            val cmd = WKResources(Uri.parse(gameSkinBinUrl), gameSkinBinSize)
                            val game = WKGameUIResources(gameType, skinNum, gameName, Uri.parse(gameSkinImgUrl), cmd)
                            list.add(game)
                        }
                    }
                }
            }
        }
        return list
    }

    /**
     * A new OkHttpUtil is created for every call; the endpoint path is appended to BASE_URL and
     * passed through FcDialCloudResources.server, with a 3600-second timeout.
     */
    private fun postRequest(context: Context, path: String, json: JSONObject): Single<Response> {
        val client = OkHttpUtil(context, 4)
        return client.rxPost(FcDialCloudResources.server(BASE_URL + path), json, timeoutSeconds = 3600)
    }

    /**
     * Request for the migrate path. It sends snake_case keys to a fixed URL that does not use
     * BASE_URL; supportPlatformType receives the GUI feature flag from fetchCustomDialStyles.
     */
    internal class CustomDialRequestFunction(
        private val hasComponent: Boolean,
        private val supportPlatformType: Boolean,
        private val hardware: FcDeviceInfo,
        private val rawSDK: FcSDK
    ) : Function<FcDialPushInfo, SingleSource<out Response>> {

        override fun apply(dialPushInfo: FcDialPushInfo): SingleSource<out Response> {
            val json = JSONObject()
                .put("lcd_number", dialPushInfo.lcd)
                .put("has_component", if (hasComponent) 1 else 0)
            if (supportPlatformType) {
                json.put(
                    "platform_type", when (hardware.icType) {
                        FcDeviceInfo.IcType.IC_568X -> "gui-5681"
                        FcDeviceInfo.IcType.IC_8773 -> "gui-8773"
                        else -> "gui"
                    }
                )
            }
            val client = OkHttpUtil(rawSDK.application, 4)
            return client.rxPost(FcDialCloudResources.server("https://dial-test.example/v2/dial/getCustomDial"), json, timeoutSeconds = 3600)
        }
    }

    internal class DialStyleResponseFunction(
        private val hasUiComponent: Boolean,
        private val requestHardware: WKDeviceInfo
    ) : Function<Response, WKDialStyleResources> {

        /**
         * Checks run in order: the errorCode, then count > 0 (otherwise 404), then the GUI flag. A
         * device without GUI therefore gets 404 for an empty result but WKUnsupportedException for
         * a non-empty one.
         */
        override fun apply(response: Response): WKDialStyleResources {
            val json = ResponseUtil.toJsonObject(response)
            val errorCode = json.optInt("errorCode", -1)
            if (errorCode == 0) {
                val data = json.getJSONObject("data")
                if (data.getInt("count") > 0) {
                    val dataList = data.getJSONArray("data_list")
                    if (!hasUiComponent) {
                        throw WKUnsupportedException()
                    }
                    return parseBinDialStyle(requestHardware, dataList)
                } else {
                    throw WKHttpException(404, json.toString())
                }
            } else {
                throw WKHttpException(500, json.toString())
            }
        }
    }

    internal class CustomGuiRequestFunction(
        private val hasUiComponent: Boolean,
        private val hardware: FcDeviceInfo,
        private val rawSDK: FcSDK
    ) : Function<FcDialPushInfo, SingleSource<out Response>> {

        /**
         * Without the GUI flag only "lcd" and "toolVersion" are sent, to /public/dial/custom; with
         * it a "platform" value is added and the request goes to /public/dial/customgui.
         */
        override fun apply(t: FcDialPushInfo): SingleSource<out Response> {
            val json = JSONObject()
                .put("lcd", t.lcd)
                .put("toolVersion", t.toolVersion)
            if (hasUiComponent) {
                json.put(
                    "platform", when (hardware.icType) {
                        FcDeviceInfo.IcType.IC_568X -> "gui-5681"
                        FcDeviceInfo.IcType.IC_8773 -> "gui-8773"
                        FcDeviceInfo.IcType.IC_579X -> "gui-579X"
                        else -> "gui"
                    }
                )
            }
            return postRequest(rawSDK.application, if (hasUiComponent) "/public/dial/customgui" else "/public/dial/custom", json)
        }
    }

    internal class DialResourcesResponseFunction(
        private val hasUiComponent: Boolean,
        private val requestHardware: WKDeviceInfo,
        private val rawSDK: FcSDK
    ) : Function<Response, WKDialStyleResources> {
        /**
         * Picks the parser by the same flag that chose the endpoint: the customgui response is
         * read as component data using only the first item, and the custom response as a list of
         * named styles paired with bundled previews.
         */
        override fun apply(t: Response): WKDialStyleResources {
            val json = ResponseUtil.toJsonObject(t)
            val errorCode = json.optInt("errorCode", -1)
            if (errorCode == 0) {
                val data2 = json.getJSONArray("data")
                if (hasUiComponent) {
                    //Only take the first
                    return parseComponentDialStyle(
                        requestHardware = requestHardware,
                        dataArray = data2
                    )
                } else {
                    return parseStyleResources(
                        context = rawSDK.application,
                        dataArray = data2
                    )
                }
            } else {
                throw WKHttpException(500, json.toString())
            }
        }
    }

    /**
     * A stateless singleton, so the same instance is shared by every fetchGameList subscription.
     */
    private object GameListResponseFunction : Function<Response, List<WKGameUIResources>> {
        override fun apply(t: Response): List<WKGameUIResources> {
            return parseGameList(unwrapDataArray(t))
        }
    }
}
