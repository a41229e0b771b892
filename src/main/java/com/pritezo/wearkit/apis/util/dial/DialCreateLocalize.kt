/*
 * Turns a dial-creation request into one whose resource URIs point at local files. make collects
 * the compat inputs off the caller's thread. It then combines two localizations: the chosen
 * template, the chosen style image and the backgrounds (localizeNeededUris), and the danmu items
 * (localizeDanMu). The result is a copied constraint and a CreateInput rebuilt by
 * mergeCompatInputs. Every resource passes through ensureLocalUri, which downloads http(s), copies
 * asset URIs and returns other URIs as they are. Backgrounds are localized in list order and
 * matched back to their inputs by that same order.
 */
package com.pritezo.wearkit.apis.util.dial

import android.content.Context
import android.net.Uri
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.base.download.AssetCopyDownloader
import com.pritezo.wearkit.base.download.FileDownloader
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Holds the localized constraint and request; instances come from make, which builds them only
 * after all downloads have succeeded.
 */
class DialCreateLocalize(
    val constraint: WKDialStyleConstraint,
    val input: WKDialStyleAbility.CreateInput,
) {

    companion object {

        const val ASSET_URI_PREFIX = "file:///android_asset/"

        fun make(
            context: Context,
            constraint: WKDialStyleConstraint,
            input: WKDialStyleAbility.CreateInput,
        ): Single<DialCreateLocalize> {
            // Collecting runs on the io scheduler, and the zip below waits for both localizations;
            // a failure in any single download fails the whole returned Single.
            return Single.fromCallable { collectInputs(input) }
                .subscribeOn(Schedulers.io())
                .flatMap { inputs ->
                    Single.zip(
                        localizeNeededUris(context, constraint, inputs),
                        localizeDanMu(context, input.danMuConfig),
                    ) { needed, danMuDlResult ->
                        DialCreateLocalize(
                            constraint = needed.constraint,
                            input = mergeCompatInputs(
                                source = input,
                                inputs = inputs,
                                backgroundUris = needed.backgroundUris,
                                localDanMu = danMuDlResult.value,
                            )
                        )
                    }
                }
        }

        /**
         * Returns the child inputs when there are any, otherwise the request itself as the only
         * entry, so the list is never empty; localizeNeededUris relies on that for first().
         */
        private fun collectInputs(input: WKDialStyleAbility.CreateInput): ArrayList<WKDialStyleAbility.CreateInputCompat> {
            val out = ArrayList<WKDialStyleAbility.CreateInputCompat>()
            val children = input.inputs
            if (!children.isNullOrEmpty()) {
                out.addAll(children)
            } else {
                out.add(input)
            }
            return out
        }

        /**
         * Result of localizeNeededUris: the constraint with localized template and style image,
         * plus the localized backgrounds in input order.
         */
        data class NeededLocal(
            val constraint: WKDialStyleConstraint,
            val backgroundUris: List<Uri>,
        )

        fun localizeNeededUris(
            context: Context,
            constraint: WKDialStyleConstraint,
            inputs: List<WKDialStyleAbility.CreateInputCompat>,
        ): Single<NeededLocal> {
            /**
             * Only the first input's styleIndex decides which style image and template are
             * localized; other inputs' indexes are not looked at here.
             */
            val styleIndex = inputs.first().styleIndex
            /**
             * An out-of-range style index gives a null image, so nothing is localized for the
             * style.
             */
            val imageUri = constraint.styles.getOrNull(styleIndex)?.image
            val backgroundUris = ArrayList<Uri>()
            for (item in inputs) {
                // Inputs without a background are skipped, so this list is shorter than inputs
                // when some have none.
                val bg = item.backgroundUri ?: continue
                backgroundUris.add(bg)
            }
            val templateIndex = resolveTemplateIndex(constraint, styleIndex)
            val templateUri = templateIndex?.let { constraint.templates[it].uri }
            val templateOpt = when {
                // Optional(null) marks "nothing to localize" because a Single cannot emit null.
                templateUri == null -> Single.just(Optional<Uri>(null))
                else -> ensureLocalUri(context, templateUri).map { Optional(it) }
            }
            val imageOpt = when {
                imageUri == null -> Single.just(Optional<Uri>(null))
                else -> ensureLocalUri(context, imageUri).map { Optional(it) }
            }
            val backgroundsSingle = if (backgroundUris.isEmpty()) {
                Single.just(emptyList<Uri>())
            } else {
                // concatMapSingle localizes one background at a time and keeps their order, which
                // the index pairing in mergeCompatInputs depends on.
                Observable.fromIterable(backgroundUris)
                    .concatMapSingle { ensureLocalUri(context, it) }
                    .toList()
            }
            return Single.zip(
                templateOpt,
                imageOpt,
                backgroundsSingle,
            ) { tplDl, imgDl, bgList ->
                // Replace the template and style entries with their localized URIs.
                val newTemplates = tplDl.value?.let { lt ->
                    val idx = templateIndex
                    // Cannot fail: the template Optional only holds a value when templateUri was
                    // set, which needs templateIndex to be non-null.
                    requireNotNull(idx)
                    constraint.templates.mapIndexed { index, resources ->
                        if (index == idx) resources.copy(uri = lt) else resources
                    }
                } ?: constraint.templates
                // Only the entry at styleIndex is replaced; when no image was localized the
                // original styles list is kept.
                val newStyles = imgDl.value?.let { li ->
                    constraint.styles.mapIndexed { index, style ->
                        if (index == styleIndex) style.copy(image = li) else style
                    }
                } ?: constraint.styles
                NeededLocal(
                    constraint = constraint.copy(
                        styles = newStyles,
                        templates = newTemplates,
                    ),
                    backgroundUris = bgList
                )
            }
        }

        /**
         * Falls back to template 0 when the style index has no matching template, e.g. with 3
         * templates styleIndex 1 gives 1, styleIndex 5 gives 0, and no templates gives null.
         */
        fun resolveTemplateIndex(constraint: WKDialStyleConstraint, styleIndex: Int): Int? {
            if (constraint.templates.isEmpty()) return null
            return if (styleIndex in constraint.templates.indices) styleIndex else 0
        }

        fun localizeDanMu(
            context: Context,
            danMuConfig: WKDialStyleAbility.DanMuConfig?,
        ): Single<Optional<WKDialStyleAbility.DanMuConfig>> {
            // No danmu config means nothing to download and an empty Optional.
            if (danMuConfig == null) return Single.just(Optional(null))
            // Items are localized one after another in order; an empty items list yields a copy
            // with an empty list.
            return Observable.fromIterable(danMuConfig.items)
                .concatMapSingle { item ->
                    val imgSingle = ensureLocalUri(context, item.imageUri)
                    // The animation URI is optional, so a missing one stays null instead of being
                    // downloaded.
                    val animSingle = item.animUri?.let { animUri ->
                        ensureLocalUri(context, animUri).map { Optional(it) }
                    } ?: Single.just(Optional<Uri>(null))

                    Single.zip(imgSingle, animSingle) { localImg, localAnim ->
                        item.copy(
                            imageUri = localImg,
                            animUri = localAnim.value
                        )
                    }
                }
                .toList()
                .map { items ->
                    Optional(danMuConfig.copy(items = items))
                }
        }

        /**
         * Rebuilds the [WKDialStyleAbility.CreateInput] with the localized background URIs and danmu config.
         */
        fun mergeCompatInputs(
            source: WKDialStyleAbility.CreateInput,
            inputs: List<WKDialStyleAbility.CreateInputCompat>,
            backgroundUris: List<Uri>,
            localDanMu: WKDialStyleAbility.DanMuConfig?,
        ): WKDialStyleAbility.CreateInput {
            // Pair each compat that has a background with the localized background in the same order.
            var bgIndex = 0
            // bgIndex only advances for inputs that have a background, e.g. inputs [A, none, B]
            // with localized [a', b'] become [a', null, b']; if the list is short, the original
            // URI is kept.
            val localInputs = inputs.map { compat ->
                val localBg = if (compat.backgroundUri == null) {
                    null
                } else {
                    backgroundUris.getOrElse(bgIndex++) { compat.backgroundUri!! }
                }
                copyCompat(compat, localBg)
            }
            return WKDialStyleAbility.CreateInput().also { out ->
                out.inputs = localInputs
                // Fill the top-level fields from the inputs; drop the list again when the source had none.
                out.backwardCompat()
                // A source given in single form keeps that form, so callers see the same shape
                // they passed in.
                if (source.inputs.isNullOrEmpty()) {
                    out.inputs = null
                }
                out.multiplePlayIntervalMillis = source.multiplePlayIntervalMillis
                out.danMuConfig = localDanMu
                out.quality = source.quality
                out.outputDialFile = source.outputDialFile
                out.outputPreviewFile = source.outputPreviewFile
                out.customDialId = source.customDialId
            }
        }

        /**
         * Builds a fresh compat with the new background; only the fields listed here are carried
         * over from the original.
         */
        private fun copyCompat(
            compat: WKDialStyleAbility.CreateInputCompat,
            backgroundUri: Uri?,
        ) = WKDialStyleAbility.CreateInputCompat().apply {
            styleIndex = compat.styleIndex
            positionIndex = compat.positionIndex
            colorTint = compat.colorTint
            this.backgroundUri = backgroundUri
            videoRect = compat.videoRect
            videoOffsetMillis = compat.videoOffsetMillis
            videoDurationMillis = compat.videoDurationMillis
        }

        /**
         * Resolves [uri] to a local file URI: `http(s)` is downloaded with [FileDownloader],
         * `file:///android_asset/` is copied with [AssetCopyDownloader], anything else is returned unchanged.
         */
        fun ensureLocalUri(
            context: Context,
            uri: Uri,
        ): Single<Uri> = Single.defer {
            // Deferred so the scheme check and the downloader creation happen on each
            // subscription, not when ensureLocalUri is called.
            downloadToLocal(context, uri)
        }

        private fun downloadToLocal(
            context: Context,
            uri: Uri
        ): Single<Uri> {
            // Prefers the external cache and uses the internal cache when the external one is
            // unavailable (null).
            val downloadDir = context.externalCacheDir ?: context.cacheDir
            val uriStr = uri.toString()
            val scheme = uri.scheme

            return when {
                // A URI without a scheme gives a null scheme, which matches neither comparison and
                // falls through.
                scheme.equals("http", ignoreCase = true) ||
                        scheme.equals("https", ignoreCase = true) -> {
                    // lastOrError keeps only the final emission, whose result is the downloaded
                    // file; a download that emits nothing turns into an error.
                    FileDownloader.newInstance(downloadDir, 30000L)
                        .download(uriStr, null, true)
                        .lastOrError().map { Uri.fromFile(it.result) }
                }

                uriStr.startsWith(ASSET_URI_PREFIX) -> {
                    val assetPath = uriStr.removePrefix(ASSET_URI_PREFIX)
                    // The stripped path names the asset to copy into the same cache directory, and
                    // the copied file becomes the new URI.
                    AssetCopyDownloader(context, downloadDir, 30000L)
                        .download(assetPath, null, true)
                        .lastOrError().map { Uri.fromFile(it.result) }
                }

                else -> Single.just(uri)
            }
        }
    }
}
