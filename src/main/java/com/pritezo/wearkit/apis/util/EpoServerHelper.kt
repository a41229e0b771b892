/*
 * Fetches where to download satellite ephemeris (EPO) files from a remote server and wraps the
 * result in a WKEpoFileInfo. requestEpoInfo chooses between a multi-constellation GNSS request and
 * a single-file EPO request. Each request posts through OkHttpUtil, checks the response code,
 * pulls out the URL or URLs, and stamps the descriptor with a date that parseEpoDate reads from
 * the first URL's filename. Any failed check throws inside map, so it reaches the caller as an
 * error of the returned Single.
 */
package com.pritezo.wearkit.apis.util

import android.app.Application
import com.pritezo.wearkit.apis.model.gps.WKEpoFileDescriptor
import com.pritezo.wearkit.apis.model.gps.WKEpoFileFormat
import com.pritezo.wearkit.apis.model.gps.WKEpoFileInfo
import com.pritezo.wearkit.apis.model.gps.WKEpoMediaType
import com.pritezo.wearkit.base.io.OkHttpUtil
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Single
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject
import timber.log.Timber

object EpoServerHelper {
    const val EPHEMERIS_BY_TYPE_URL = "https://api.epo-server.example/v2/location/getEphemerisByType"
    const val EPHEMERIS_URL = "https://api.epo-server.example/v2/location/getEphemeris"

    /**
     * Takes the filename after the last '/' and parses the text before its first '_' as yyyyMMdd,
     * in the default time zone, to get epoch millis. For example, "a/b/X_y" parses "X". Returns
     * null when there is no slash, no underscore, or the text fails to parse.
     */
    internal fun parseEpoDate(url: String): Long? {
        // Step 1: Get date part from URL filename before first underscore
        val slashIndex = url.lastIndexOf('/')
        if (slashIndex == -1) return null
        val filename = url.substring(slashIndex + 1)
        val underscoreIndex = filename.indexOf('_')
        if (underscoreIndex == -1) return null
        val dateString = filename.substring(0, underscoreIndex)

        //Step 2: Parse date string to Long timestamp
        return try {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe,
            // and this can run on Rx worker threads.
            val format = SimpleDateFormat("yyyyMMdd", Locale.US)
            format.parse(dateString)?.time
        } catch (e: Exception) {
            Timber.w(e)
            null
        }
    }

    internal fun requestGnssEpoInfo(application: Application): Single<Optional<WKEpoFileInfo>> {
        val requestBody = JSONObject()
            .put("type", "GPS,GLO,BEIDOU,GALILEO,QZSS")
            .put("day", 3)

        return OkHttpUtil(application, 0).rxPost(EPHEMERIS_BY_TYPE_URL, requestBody).map { responseBody ->
            val json = responseBody.body!!.string()
            val root = JSONObject(json)
            // A missing "code" falls back to -1, so a response without it fails the require below.
            val code = root.optInt("code", -1)
            val msg = root.optString("msg", "")
            require(code == 0) { "Server error($code): $msg" }

            val ephemeris = root.getJSONArray("ephemeris")
            // Every entry must have a "url" string; if one lacks it, getString throws and the
            // Single errors.
            val urls = (0 until ephemeris.length()).map { i ->
                val obj = ephemeris.getJSONObject(i)
                obj.getString("url")
            }

            val format = WKEpoFileFormat.GNSS_AGPS
            // One URL is stored as a single path, and several are stored as a path array. In both
            // cases the date comes from the first URL only. An empty list throws, so the Optional
            // returned is never empty.
            when {
                urls.isEmpty() -> throw IllegalStateException("No URLs returned from the server")
                urls.size == 1 -> Optional.of(
                    WKEpoFileInfo(
                        format,
                        WKEpoFileDescriptor(
                            WKEpoMediaType.DOWNLOAD_PATH.value,
                            urls[0],
                            parseEpoDate(urls[0]),
                        )
                    )
                )

                else -> Optional.of(
                    WKEpoFileInfo(
                        format,
                        WKEpoFileDescriptor(
                            WKEpoMediaType.DOWNLOAD_PATH_ARRAY.value,
                            urls,
                            parseEpoDate(urls[0]),
                        )
                    )
                )
            }
        }
    }

    internal fun requestSingleEpoInfo(application: Application): Single<Optional<WKEpoFileInfo>> {
        return OkHttpUtil(application, 0).rxPost(EPHEMERIS_URL).map { responseBody ->
            val json = responseBody.body!!.string()
            val root = JSONObject(json)
            val code = root.optInt("code", -1)
            val msg = root.optString("msg", "")
            require(code == 0) { "Server error($code): $msg" }

            // A missing "data" field becomes "", which the next require rejects.
            val url = root.optString("data", "")
            require(url.isNotEmpty()) { "Empty URL returned from the server" }

            Optional.of(
                WKEpoFileInfo(
                    WKEpoFileFormat.EPO,
                    WKEpoFileDescriptor(
                        WKEpoMediaType.DOWNLOAD_PATH.value,
                        url,
                        parseEpoDate(url),
                    )
                )
            )
        }
    }

    /**
     * isGnss picks the five-constellation array request; otherwise the single EPO file request is
     * made.
     */
    fun requestEpoInfo(application: Application, isGnss: Boolean): Single<Optional<WKEpoFileInfo>> {
        return if (isGnss) requestGnssEpoInfo(application) else requestSingleEpoInfo(application)
    }
}
