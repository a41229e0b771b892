/*
 * Fetches cloud-hosted game UI skins, sport UI bins and custom dial styles for the connected
 * device and turns the JSON replies into SDK resource models. Each public request builds a JSON
 * body from the connector's device info and posts it through OkHttpUtil with a cacheTime of 3600.
 * It then maps the Response inside the returned Single, throwing WKHttpException whenever
 * errorCode is not 0. Game and sport requests identify the device by the padded project string
 * from fakeHardwareInfo. The dial request instead sends the screen size, a component flag and a
 * platform tag. The object holds no mutable state, so calls are independent and may run in any
 * order.
 */
package com.pritezo.wearkit.prototb.util

import android.net.Uri
import com.pritezo.wearkit.apis.exception.WKHttpException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.dial.BaseDialStyleResources
import com.pritezo.wearkit.apis.model.dial.WKDialStyleResources
import com.pritezo.wearkit.apis.model.file.WKGameUIResources
import com.pritezo.wearkit.apis.model.file.WKResources
import com.pritezo.wearkit.apis.model.file.WKSportUIResources
import com.pritezo.wearkit.base.getSystemLocale
import com.pritezo.wearkit.base.io.OkHttpUtil
import com.pritezo.wearkit.base.isZhCN
import com.pritezo.wearkit.base.utils.FlagUtil
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.constant.DevicePlatform
import com.pritezo.wearkit.prototb.internal.pb._DeviceInfo
import com.pritezo.wearkit.prototb.internal.pb._Shape
import io.reactivex.rxjava3.core.Single
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

internal object CloudResourcesHelper {

    const val gameListUrl = "https://cloud.example/public/game/list"
    const val sportBinListUrl = "https://cloud.example/public/sportbin/list"

    fun requestGameUI(connector: PbConnector): Single<List<WKGameUIResources>> {
        // Single.defer postpones reading the locale and device info until subscription, so each
        // subscriber re-reads them; an exception thrown in map reaches the subscriber as onError.
        return Single.defer { requestGameList(connector) }.map {
            val json = it.toJSONObject()
            // A reply without errorCode defaults to -1 and is treated as a failure, just like any
            // nonzero code.
            if (json.optInt("errorCode", -1) != 0) throw WKHttpException(500, json.toString())
            val list = json.getJSONArray("data")
            parseGameResources(list)
        }
    }

    private fun requestGameList(connector: PbConnector): Single<Response> {
        // Only a zh-CN system locale requests "cn"; every other locale falls back to "en".
        val zhrCN = (connector.application.getSystemLocale()
            .isZhCN())
        val body = JSONObject()
            .put(
                "hardwareInfo",
                fakeHardwareInfo(connector.configFeature.getDeviceInfo().project)
            )
            .put("lang", if (zhrCN) "cn" else "en")
        return OkHttpUtil(connector.application, 4).rxPost(gameListUrl, body, cacheTime = 3600)
    }

    private fun parseGameResources(data: JSONArray): List<WKGameUIResources> {
        val supportGameInfo = mutableListOf<WKGameUIResources>()
        for (i in 0 until data.length()) {
            val item = data.getJSONObject(i)
            val type = item.getInt("type")
            val title = item.getString("name")
            val coverUrl = item.optString("imgUrl").takeIf { it.isNotEmpty() }
            // optString returns an empty string for missing keys, hence the takeIf checks; a game
            // with no gameSkins array contributes nothing, and a game with three usable skins
            // yields three entries sharing its type and name.
            val gameSkins = item.optJSONArray("gameSkins") ?: continue
            for (j in 0 until gameSkins.length()) {
                val skin = gameSkins.getJSONObject(j)

                // Skins without a binUrl are dropped because there would be nothing to download.
                val binUrl = skin.optString("binUrl").takeIf { it.isNotEmpty() } ?: continue
                // A skin without its own image falls back to the game's image
                val cover = skin.optString("imgUrl").takeIf { it.isNotEmpty() } ?: coverUrl
                // If neither the skin nor its game has an image, the skin is skipped rather than
                // given a null cover.
                if (cover.isNullOrEmpty()) continue
                // getInt throws JSONException when skinNum is absent, which fails the whole Single
                // instead of skipping the skin; a missing binSize becomes 0 through optLong.
                val skinNum = skin.getInt("skinNum")

                supportGameInfo.add(
                    WKGameUIResources(
                        gameType = type,
                        skinNum = skinNum,
                        gameName = title,
                        image = Uri.parse(cover),
                        file = WKResources(Uri.parse(binUrl), skin.optLong("binSize"))
                    )
                )
            }
        }
        return supportGameInfo
    }

    fun requestSportUI(connector: PbConnector): Single<List<WKSportUIResources>> {
        return Single.defer { requestSportBinList(connector) }.map {
            val json = it.toJSONObject()
            if (json.optInt("errorCode", -1) != 0) throw WKHttpException(500, json.toString())
            val list = json.getJSONArray("data")

            // Unlike games, every sport item is required to be complete: a missing sportUiType,
            // name, iconUrl or binUrl throws and fails the entire list.
            val supportSportUI = ArrayList<WKSportUIResources>(list.length())
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                val sportUiType = item.getInt("sportUiType")
                // The locale is checked per item, and a zh-CN locale reads the localized name key
                // instead of the default one.
                val sportUiName =
                    item.getString(if ((connector.application.getSystemLocale().isZhCN())) "sportUiNameCn" else "sportUiName")
                supportSportUI.add(
                    WKSportUIResources(
                        sportUiType = sportUiType,
                        sportUiName = sportUiName,
                        cover = Uri.parse(item.getString("iconUrl")),
                        binResources = WKResources(
                            Uri.parse(item.getString("binUrl")),
                            item.optLong("binSize")
                        )
                    )
                )
            }
            supportSportUI
        }
    }

    private fun requestSportBinList(connector: PbConnector): Single<Response> {
        val body = JSONObject().put(
            "hardwareInfo",
            fakeHardwareInfo(connector.configFeature.getDeviceInfo().project)
        )
        return OkHttpUtil(connector.application, 4).rxPost(sportBinListUrl, body, cacheTime = 3600)
    }

    fun requestDialStyleResources(
        connector: PbConnector,
        deviceInfo: _DeviceInfo
    ): Single<WKDialStyleResources> {
        // Devices whose platform cannot be determined get an immediate WKUnsupportedException and
        // no request is sent.
        val platform = DevicePlatform.fromDeviceInfo(deviceInfo)
            ?: return Single.error(WKUnsupportedException())

        // When FlagUtil reports flag 1 set in dialFeatures, has_component is sent as 0, otherwise
        // as 1.
        val hasComponent =
            if (FlagUtil.isFlagEnabled(deviceInfo.dialFeatures, 1)) 0 else 1
        val body = JSONObject()
            .put("lcd_size", formatShapeSize(deviceInfo.shape))
            .put("tool_version", "1.0.0.0")
            .put("has_component", hasComponent)
            .apply {
                // Platforms other than these three send no platform_type key at all.
                when (platform) {
                    DevicePlatform.LVGL_W30 -> "pb-w30"
                    DevicePlatform.LVGL_579X -> "pb-579x"
                    DevicePlatform.GUI_579X -> "gui-579x"
                    else -> null
                }?.let {
                    put("platform_type", it)
                }
            }
        return OkHttpUtil(connector.application, 4).rxPost(
            "https://test.dial.example/v2/dial/getCustomDial",
            body,
            cacheTime = 3600
        ).map {
            val json = it.toJSONObject()
            if (json.optInt("errorCode", -1) != 0) throw WKHttpException(500, json.toString())
            val dataJson = json.getJSONObject("data")
            val count = dataJson.getInt("count")
            // A successful reply with a count of zero or less is reported as a 404, so callers see
            // "no dial" as an error rather than an empty result.
            if (count <= 0) throw WKHttpException(404, json.toString())
            val dataArray = dataJson.getJSONArray("data_list")
            parseDialStyleResources(dataArray)
        }
    }

    private fun parseDialStyleResources(array: JSONArray): WKDialStyleResources {
        // Only the first entry of data_list is used; any further styles are ignored.
        val styleJson = array.getJSONObject(0)
        val binUrl = styleJson.getString("bin_file")
        val binSize = styleJson.getLong("bin_file_size")

        val components: JSONArray? = styleJson.optJSONArray("components")
        // An absent or empty components array yields a result with no images and the bin file as
        // its only template.
        if (components == null || components.length() == 0) {
            // Without components only the bin file is provided
            return WKDialStyleResources(
                emptyList(), listOf(
                    WKResources(
                        downloadUri = Uri.parse(binUrl),
                        fileSize = binSize
                    )
                )
            )
        } else {
            // Only the first component is read; its urls become the style images and its positionX
            // and positionY become the padding.
            val componentJson = components.getJSONObject(0)
            val imageArray = componentJson.getJSONArray("urls")
            val width = componentJson.getInt("width")
            val height = componentJson.getInt("height")
            val images = ArrayList<Uri>(imageArray.length())
            for (index in 0 until imageArray.length()) {
                images.add(Uri.parse(imageArray.getString(index)))
            }
            val posX = componentJson.getInt("positionX")
            val posY = componentJson.getInt("positionY")

            return BaseDialStyleResources(
                images = images,
                templates = listOf(
                    WKResources(
                        downloadUri = Uri.parse(binUrl),
                        fileSize = binSize
                    )
                ),
                styleWidth = width,
                styleHeight = height,
                paddingX = posX,
                paddingY = posY,
            )

        }
    }

    private fun formatShapeSize(shape: _Shape): String {
        val size = when (shape.shape) {
            0 -> {
                "*r"
            }

            else -> {
                "*c"
            }
        }
        // For example shape 0 with width 240 and height 280 gives "240*280*r", while any other
        // shape value with those sizes gives "240*280*c".
        return "${shape.width}*${shape.height}$size"
    }

    // Lower-cased project, first 12 chars left-padded to 12 and right-padded to 76 with '0'
    fun fakeHardwareInfo(project: String): String {
        val lowerCase = project.lowercase()
        // For example "AB12" becomes "ab12", is left-padded to "00000000ab12", then gets 64 more
        // zeros to reach 76 characters; a project longer than 12 characters keeps only its first
        // 12.
        return lowerCase.take(12).padStart(12, '0').padEnd(76, '0')
    }

}
