/*
 * Routes custom-dial install and package requests, given as a JSON string, either unchanged to
 * DeviceManager or through a subtitle/danmu path that builds its own CreateInput. On the install
 * path, a parsed constraint and input feed one shared Rx chain. That chain creates the dial,
 * patches the loop gap in the produced file, checks its size against the first reported storage
 * space, installs it and reports progress through MyApplication.customDialProgress. On the package
 * path, the subtitle case zips a space query with multi-quality packing and patches each packaged
 * file. Non-subtitle requests with items get a wrapped result that patches the returned dialPath
 * files before forwarding. The gap comes from the live device shape width when positive, else from
 * the constraint.
 */
package com.pritezo.aibuds

import android.net.Uri
import android.util.Log
import com.google.gson.GsonBuilder
import com.dornerex.sdk.utils.ThreadUtils
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.model.dial.WKDialQuality
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import org.json.JSONObject

/**
 * Wraps [DeviceManager]'s custom-dial flow with per-wallpaper overrides:
 *  - `wallpaperKind == "subtitle"` → own create and package path.
 *  - `quality` is stamped on the CreateInput; absent, blank, "HIGH" or unknown
 *    values fall back to SD.
 *  - non-subtitle packages with items → delegate, then patch the loop gap in
 *    every packaged dial tar.
 *
 * All other paths delegate to [DeviceManager] verbatim.
 */
object DanMuAwareDialInstaller {

    /**
     * Holds the one running create-patch-install chain; subscribeCreatePatchInstall disposes it
     * before replacing it, so only the latest request keeps reporting progress.
     */
    private var disposable: Disposable? = null
    /**
     * Registers DeviceManager.UriAdapter for Uri-typed fields; used for both SubtitleDialJson and
     * WKDialStyleConstraint parsing.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(Uri::class.java, DeviceManager.UriAdapter())
        .create()

    /**
     * Non-subtitle params go straight to DeviceManager. Subtitle params must yield both a
     * constraint and an input; otherwise the progress sink gets -1 on the UI thread and nothing
     * starts.
     */
    fun createCustomDialAndInstall(paramsJson: String) {
        if (!isSubtitle(paramsJson)) {
            DeviceManager.createCustomDialAndInstall(paramsJson)
            return
        }

        // isSubtitle returned true only if this string parsed as a JSON object, so this second
        // parse reads the same fields into typed form.
        val dto = gson.fromJson(paramsJson, SubtitleDialJson::class.java)
        val constraint = parseConstraint(dto.dialStyleConstraintJson)
        if (constraint == null) {
            ThreadUtils.runOnUiThread {
                MyApplication.customDialProgress?.success(-1)
            }
            return
        }

        val input = buildSubtitleInput(dto)
        if (input == null) {
            ThreadUtils.runOnUiThread {
                MyApplication.customDialProgress?.success(-1)
            }
            return
        }
        // A null quality in the DTO resolves to SD, like a blank or unknown one.
        applyQuality(input, dto.quality)
        // 0 when the subtitle block or its stripWidth is missing; the value is passed through to
        // the gap patcher.
        val stripWidth = dto.subtitle?.stripWidth ?: 0
        subscribeCreatePatchInstall(constraint, input, stripWidth)
    }

    fun packageCustomDial(paramsJson: String, result: MethodChannel.Result) {
        if (!isSubtitle(paramsJson)) {
            // Non-subtitle: delegate, then patch gap px if items exist.
            if (hasDanMuItems(paramsJson)) {
                // The wrapper sees the delegate's success map and patches each option's dialPath
                // before the Flutter result receives it; errors pass through untouched.
                DeviceManager.packageCustomDial(paramsJson, PackagedDialGapResult(result, paramsJson))
            } else {
                DeviceManager.packageCustomDial(paramsJson, result)
            }
            return
        }

        packageSubtitleDial(paramsJson, result)
    }

    /**
     * Not gated by isSubtitle, and JSONObject(paramsJson) is not wrapped, so a string that is not
     * a JSON object throws out of this call before any progress is sent.
     */
    fun createCustomDanMuDialAndInstall(paramsJson: String) {
        val constraint = parseConstraint(JSONObject(paramsJson).optString("dialStyleConstraintJson"))
        if (constraint == null) {
            ThreadUtils.runOnUiThread {
                MyApplication.customDialProgress?.success(-1)
            }
            return
        }

        val input = DanMuDialMapper.buildInputFromJson(paramsJson)
        if (input == null) {
            ThreadUtils.runOnUiThread {
                MyApplication.customDialProgress?.success(-1)
            }
            return
        }
        // optString yields a blank string when the key is absent; blank is turned into null before
        // applyQuality, and both resolve to SD.
        val quality = JSONObject(paramsJson).optString("quality")
        applyQuality(input, if (quality.isBlank()) null else quality)
        val stripWidth = stripWidthFromParams(paramsJson)
        subscribeCreatePatchInstall(constraint, input, stripWidth)
    }

    /**
     * Validation failures are answered synchronously with code "-1"; buildSubtitleInput is only
     * attempted once a constraint has parsed.
     */
    private fun packageSubtitleDial(paramsJson: String, result: MethodChannel.Result) {
        val dto = gson.fromJson(paramsJson, SubtitleDialJson::class.java)
        val constraint = parseConstraint(dto.dialStyleConstraintJson)
        val input = if (constraint != null) buildSubtitleInput(dto) else null
        if (constraint == null || input == null) {
            result.error("-1", "invalid subtitle package input", null)
            return
        }
        val stripWidth = dto.subtitle?.stripWidth ?: 0
        // Packs one option per quality level the watch reports; an empty list falls back to SD
        // alone, so at least one option is produced.
        val qualities = DeviceManager.wearkit.dialStyleAbility.getCompat().qualityLevels
            .ifEmpty { listOf(WKDialQuality.SD) }

        // The space query and the packing run in parallel on io threads. The combiner runs once
        // both succeed, and either failure goes to the error callback.
        Single.zip(
            DeviceManager.wearkit.dialAbility.requestSpaces().subscribeOn(Schedulers.io()),
            DeviceManager.packAllQualities(constraint, input, qualities).subscribeOn(Schedulers.io()),
        ) { spaces, options ->
            val gapPx = resolveGapPx(constraint)
            // Only the first space entry is read; no entries means 0 free bytes are reported.
            val freeBytes = spaces.firstOrNull()?.free ?: 0L
            mapOf(
                "freeBytes" to freeBytes,
                "options" to options.map { (q, o) ->
                    if (gapPx > 0) {
                        // Patching happens inside the combiner, before the payload entry is built.
                        // A failed patch leaves the file as packed and is only logged.
                        runCatching { DanMuLoopGapPatcher.patchDialTar(o.dialFile, gapPx, stripWidth) }
                            .onFailure { e -> Log.w("WallpaperPush", "native.danmu.package_gap_patch_fail err=$e") }
                    }
                    DeviceManager.packedOption(q, o)
                },
            )
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribe({ payload -> result.success(payload) }) { err ->
                Log.e("WallpaperPush", "native.danmu.package_error err=$err")
                result.error("-1", err.message, null)
            }
    }

    private fun subscribeCreatePatchInstall(
        constraint: WKDialStyleConstraint,
        input: WKDialStyleAbility.CreateInput,
        stripWidth: Int,
    ) {
        disposable?.dispose()
        disposable = DeviceManager.wearkit.dialStyleAbility
            .createCustom(constraint, input)
            .flatMap { output ->
                patchLoopGap(constraint, output, stripWidth)
                // The space query starts only after the synchronous patch returns, so the size
                // check below reads the file after patching.
                DeviceManager.wearkit.dialAbility.requestSpaces().map { spaces ->
                    Pair(output, spaces.firstOrNull()?.free ?: 0L)
                }
            }
            .flatMapObservable { (output, freeBytes) -> // check size
                if (output.dialFile.length() > freeBytes) {
                    // Example: a 3,000,000-byte dial with 2,000,000 free bytes errors with code 2
                    // and installCustom is never called; with no space entries (0 free), any
                    // non-empty file fails the same way.
                    Observable.error(
                        WKFileTransferException(2, "device storage insufficient")
                    )
                } else {
                    DeviceManager.wearkit.dialStyleAbility.installCustom(output.dialFile)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { progress ->
                    MyApplication.customDialProgress?.success(progress.progress)
                },
                { err ->
                    ThreadUtils.runOnUiThread {
                        Log.e("WallpaperPush", "native.danmu.install_error err=$err")
                        // Code 2 is the storage case raised above and sends -2 followed by a
                        // DEVICE_STORAGE error. Every other failure sends -1 followed by a generic
                        // error.
                        if (err is WKFileTransferException && err.errorCode == 2) {
                            MyApplication.customDialProgress?.success(-2)
                            MyApplication.customDialProgress?.error(
                                "2", "DEVICE_STORAGE", err.message,
                            )
                        } else {
                            MyApplication.customDialProgress?.success(-1)
                            MyApplication.customDialProgress?.error(
                                "ERROR", "Error installing dial", err.message,
                            )
                        }
                    }
                },
            )
    }

    /**
     * Rewrite the created dial tar's loop gap with the resolved gap px so the
     * loop seam is smooth. Skipped when no gap can be resolved; patch failures
     * are only logged.
     */
    private fun patchLoopGap(
        constraint: WKDialStyleConstraint,
        output: WKDialStyleAbility.CreateOutput,
        stripWidth: Int,
    ) {
        val gapPx = resolveGapPx(constraint)
        if (gapPx <= 0) return
        runCatching { DanMuLoopGapPatcher.patchDialTar(output.dialFile, gapPx, stripWidth) }
            .onFailure { e -> Log.w("WallpaperPush", "native.danmu.loop_gap_patch_fail gap=$gapPx err=$e") }
    }

    /**
     * Example: a live width of 466 returns 466. If deviceInfo throws or reports 0, a first style
     * of width 454 yields 454. An empty styles list yields 0, which makes callers skip patching.
     */
    private fun resolveGapPx(constraint: WKDialStyleConstraint): Int {
        // Prefer the connected device's shape width; fall back to the first
        // style entry of the constraint.
        val device = runCatching { DeviceManager.wearkit.deviceAbility.deviceInfo.shape.width }
            .getOrDefault(0)
        if (device > 0) return device
        return constraint.styles.firstOrNull()?.width ?: 0
    }

    /**
     * Only the first style and position indices are used, defaulting to 0; callers treat a null
     * return as invalid input.
     */
    private fun buildSubtitleInput(dto: SubtitleDialJson): WKDialStyleAbility.CreateInput? {
        return DanMuSubtitleInputFactory.build(
            mediaUris = dto.mediaUris,
            tileWidths = dto.subtitle?.tileWidths,
            walkSpeedPxPerMs = dto.subtitle?.walkSpeed,
            backgroundColorArgb = dto.subtitle?.backgroundColor,
            styleIndex = dto.styleIndex?.firstOrNull() ?: 0,
            positionIndex = dto.positionIndex?.firstOrNull() ?: 0,
        )
    }

    private fun applyQuality(input: WKDialStyleAbility.CreateInput, quality: String?) {
        input.quality = when (quality) {
            // Example: "HIGH" becomes SD. For any other string, a name matching a WKDialQuality
            // constant is used; a non-matching one makes valueOf throw, which is caught and gives
            // SD.
            null, "", "HIGH" -> WKDialQuality.SD
            else -> runCatching { WKDialQuality.valueOf(quality) }.getOrElse { WKDialQuality.SD }
        }
    }

    private fun parseConstraint(raw: String?): WKDialStyleConstraint? {
        // Null and empty strings return null without logging; parse failures log and also return
        // null, so callers handle both alike.
        if (raw.isNullOrEmpty()) return null
        return runCatching {
            gson.fromJson(raw, WKDialStyleConstraint::class.java)
        }.onFailure { e ->
            Log.e("WallpaperPush", "native.danmu.constraint_parse_fail err=$e")
        }.getOrNull()
    }

    /**
     * Malformed JSON counts as non-subtitle, which sends the request down the DeviceManager path.
     */
    private fun isSubtitle(paramsJson: String): Boolean = runCatching {
        JSONObject(paramsJson).optString("wallpaperKind") == "subtitle"
    }.getOrDefault(false)

    private fun hasDanMuItems(paramsJson: String): Boolean = runCatching {
        // An items key that is missing, not an array, or empty gives false.
        JSONObject(paramsJson).optJSONArray("items")?.length()?.let { it > 0 } ?: false
    }.getOrDefault(false)

    /** Subtitle strip width px from the raw params, 0 when absent. */
    private fun stripWidthFromParams(paramsJson: String): Int = runCatching {
        JSONObject(paramsJson).optJSONObject("subtitle")?.optInt("stripWidth", 0) ?: 0
    }.getOrDefault(0)

    /**
     * Resolve the gap for loop-seam patching from the raw paramsJson: live SDK
     * shape width first, else the style width read from `dialStyleConstraintJson`.
     */
    private fun resolveGapPxFromParams(paramsJson: String): Int {
        // Uses the same live-width preference as resolveGapPx, but the fallback reads the style
        // width from the raw constraint JSON text instead of a parsed WKDialStyleConstraint.
        val live = runCatching { DeviceManager.wearkit.deviceAbility.deviceInfo.shape.width }.getOrDefault(0)
        if (live > 0) return live
        val constraintJson = runCatching {
            JSONObject(paramsJson).optString("dialStyleConstraintJson")
        }.getOrDefault("")
        return com.pritezo.aibuds.DanMuLoopGapPatcher.styleWidthFromConstraintJson(constraintJson)
    }

    /** Wraps the delegate's pack result to patch the loop gap in non-subtitle tars. */
    private class PackagedDialGapResult(
        private val downstream: MethodChannel.Result,
        private val paramsJson: String,
    ) : MethodChannel.Result {
        override fun success(result: Any?) {
            // Gap and strip width are resolved on each success call from the captured paramsJson.
            // A non-positive gap or a non-map result is forwarded without patching.
            val gapPx = runCatching { resolveGapPxFromParams(paramsJson) }.getOrDefault(0)
            val stripWidth = stripWidthFromParams(paramsJson)
            if (gapPx > 0 && result is Map<*, *>) {
                (result["options"] as? List<*>)?.forEach { opt ->
                    val path = (opt as? Map<*, *>)?.get("dialPath") as? String
                    // Options without a non-empty String dialPath are skipped rather than failing
                    // the whole result.
                    if (path.isNullOrEmpty()) return@forEach
                    runCatching { DanMuLoopGapPatcher.patchDialTar(File(path), gapPx, stripWidth) }
                        .onFailure { e ->
                            Log.w("WallpaperPush", "native.danmu.package_gap_patch_fail path=$path err=$e")
                        }
                }
            }
            // Forwarded after all patch attempts, whether they succeeded or not, as the same
            // object the delegate passed in.
            downstream.success(result)
        }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            downstream.error(errorCode, errorMessage, errorDetails)
        }
        override fun notImplemented() = downstream.notImplemented()
    }

    /**
     * Gson target for subtitle params; every field is nullable, and callers supply defaults where
     * they read them.
     */
    private data class SubtitleDialJson(
        val wallpaperKind: String? = null,
        @Suppress("unused") val workId: String? = null,
        val dialStyleConstraintJson: String? = null,
        val styleIndex: List<Int>? = null,
        val positionIndex: List<Int>? = null,
        val mediaUris: List<String>? = null,
        val subtitle: SubtitleBlock? = null,
        val quality: String? = null,
    )

    /**
     * walkSpeed is passed to the input factory as walkSpeedPxPerMs, and backgroundColor as
     * backgroundColorArgb.
     */
    private data class SubtitleBlock(
        @Suppress("unused") val styleJson: String? = null,
        val backgroundColor: Long? = null,
        val walkSpeed: Float? = null,
        val tileWidths: List<Int>? = null,
        val stripWidth: Int? = null,
    )
}
