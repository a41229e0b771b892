package com.pritezo.wearkit.apis.ability.dial

import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import com.pritezo.wearkit.apis.model.dial.WKDialQuality
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.apis.model.dial.WKDialStyleResources
import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

interface WKDialStyleAbility {

    /**
     * Read custom dials compatible information.
     */
    fun getCompat(): Compat

    /**
     * Request cloud dial style resources
     *
     * @return [WKDialStyleResources]
     */
    fun requestCloudDialStyleResources(): Single<WKDialStyleResources>

    /**
     * Request dial style resources constraint
     *
     * @param resources Cloud dial style resources
     *
     * @see [requestCloudDialStyleResources]
     * @return [WKDialStyleConstraint]
     */
    fun requestConstraint(resources: WKDialStyleResources): Single<WKDialStyleConstraint>

    /**
     * Install the custom dial onto the watch.
     */
    @Deprecated("Use WKDialAbility.install instead.")
    fun installCustom(file: File, spaceIndex: Int? = null): Observable<ProgressResult<InstallOutput>>

    /**
     * Create custom dial output
     */
    data class CreateOutput(
        /**
         * The output dial file.
         */
        val dialFile: File,
        /**
         * The preview file.
         */
        val previewFile: File,
        /**
         * Dial id of the created dial.
         */
        val dialId: String
    )

    /**
     * Install custom Dial output
     */
    class InstallOutput(
        /**
         * Dial id of the installed dial.
         */
        val dialId: String
    )

    /**
     * Holds the settings for one background. Open so that CreateInput can inherit them; there they
     * mirror the first inputs item once backwardCompat runs.
     */
    open class CreateInputCompat {
        /**
         * Indicate style of watchnumber.
         */
        var styleIndex = 0

        /**
         * Indicate pos of watchnumber.
         */
        var positionIndex = 0

        /**
         * Indicate color of watchnumber.
         */
        var colorTint: Int? = null

        /**
         * Background uri of image.
         */
        var backgroundUri: Uri? = null

        /**
         * When set, Video data will play only within this rectangular area
         */
        var videoRect: Rect? = null

        /**
         * Offset time of video.
         */
        var videoOffsetMillis = 0L

        /**
         * Time duration of video file.
         */
        var videoDurationMillis = 0L
    }

    /**
     * Input of creating custom dial.
     *
     * Use [base], [multiple], [video] or [danMu] to construct instances. After changing [inputs],
     * call [backwardCompat] to copy the first input into the inherited fields.
     */
    class CreateInput : CreateInputCompat() {

        /**
         * Dial number quality. Defaults to [WKDialQuality.SD].
         */
        var quality: WKDialQuality = WKDialQuality.SD

        /**
         * The output dial file.
         */
        var outputDialFile: File? = null

        /**
         * The output preview file.
         */
        var outputPreviewFile: File? = null

        /**
         * Customize dialId of created custom-dial.
         */
        var customDialId: String? = null

        /**
         * Play interval of multiple backgrounds, in milliseconds.
         */
        var multiplePlayIntervalMillis = 0

        /**
         * Ordered create inputs.
         */
        var inputs: List<CreateInputCompat>? = null

        /**
         * DanMu configuration, set by [danMu].
         */
        var danMuConfig: DanMuConfig? = null

        /**
         * Copy the first [inputs] item into the inherited fields. Does nothing when there is none.
         */
        fun backwardCompat() {
            // Returns early when inputs is null or empty, so the inherited fields keep whatever
            // values they already held. A danMu input leaves inputs null, which makes this a no-op
            // there.
            val first = inputs?.firstOrNull() ?: return
            styleIndex = first.styleIndex
            positionIndex = first.positionIndex
            colorTint = first.colorTint
            backgroundUri = first.backgroundUri
            videoRect = first.videoRect
            videoOffsetMillis = first.videoOffsetMillis
            videoDurationMillis = first.videoDurationMillis
        }

        companion object {
            /**
             * Create an input with a single background image.
             */
            fun base(backgroundUri: Uri, style: StyleConfig = StyleConfig()): CreateInput {
                // No quality, output files or dial id are set here, so quality stays SD and the
                // other three stay null.
                return CreateInput().apply {
                    // Inputs holds exactly one item. The inherited fields of the returned instance
                    // stay at their defaults until backwardCompat is called.
                    inputs = listOf(createCompat(backgroundUri, style))
                }
            }

            /**
             * Create an input with a single background and video settings.
             */
            fun video(
                backgroundUri: Uri,
                style: StyleConfig = StyleConfig(),
                videoRect: Rect? = null,
                videoOffsetMillis: Long = 0L,
                videoDurationMillis: Long = 0L
            ): CreateInput {
                return CreateInput().apply {
                    inputs = listOf(
                        createCompat(backgroundUri, style).apply {
                            // Video settings go on the single inner item only. The outer inherited
                            // fields keep their defaults unless backwardCompat copies them up.
                            this.videoRect = videoRect
                            this.videoOffsetMillis = videoOffsetMillis
                            this.videoDurationMillis = videoDurationMillis
                        }
                    )
                }
            }

            /**
             * Create a multiple-background input. Styles are matched by index; backgrounds
             * without a matching style use the first style.
             */
            fun multiple(
                backgroundUris: List<Uri>,
                styles: List<StyleConfig>,
                playIntervalMillis: Int = 0
            ): CreateInput {
                // Both lists must be non-empty, because styles.first() below would otherwise throw
                // NoSuchElementException.
                require(backgroundUris.isNotEmpty()) { "backgroundUris must not be empty" }
                require(styles.isNotEmpty()) { "styles must contain at least one element" }
                // Taken once here and reused for every background beyond the end of styles.
                val fallbackStyle = styles.first()
                return CreateInput().apply {
                    // Only multiple sets the play interval; the other factories leave it at 0.
                    multiplePlayIntervalMillis = playIntervalMillis
                    // Styles are matched by position, and a missing style falls back to the first
                    // one. For example, 3 URIs with 2 styles give styles[0], styles[1], styles[0].
                    // Styles beyond the number of URIs are ignored.
                    inputs = backgroundUris.mapIndexed { index, uri ->
                        createCompat(uri, styles.getOrElse(index) { fallbackStyle })
                    }
                }
            }

            /**
             * Create a DanMu input. [backgroundColor] defaults to opaque black.
             */
            fun danMu(
                items: List<DanMuItem>,
                style: StyleConfig = StyleConfig(),
                backgroundColor: Int = Color.BLACK
            ): CreateInput {
                // An empty list is rejected before any config is built.
                require(items.isNotEmpty()) { "items must not be empty" }
                // isFinite rejects NaN and both infinities. Positive infinity would otherwise pass
                // the > 0f check. The index in the message points at the first offending item.
                items.forEachIndexed { index, item ->
                    require(item.walkSpeed.isFinite() && item.walkSpeed > 0f) {
                        "items[$index].walkSpeed must be finite and positive"
                    }
                }
                return CreateInput().apply {
                    // toList() stores a new list, so later changes to the caller's mutable list do
                    // not reach the config.
                    danMuConfig = DanMuConfig(items = items.toList(), backgroundColor = backgroundColor)
                    // DanMu writes the style straight into the inherited fields and leaves inputs
                    // null. Calling backwardCompat afterwards therefore cannot overwrite these
                    // values.
                    styleIndex = style.styleIndex
                    positionIndex = style.positionIndex
                    colorTint = style.colorTint
                }
            }

            /**
             * Copies the style into a fresh per-background item. The video fields stay at null and
             * 0 unless the caller sets them.
             */
            fun createCompat(backgroundUri: Uri, style: StyleConfig): CreateInputCompat {
                return CreateInputCompat().apply {
                    this.backgroundUri = backgroundUri
                    styleIndex = style.styleIndex
                    positionIndex = style.positionIndex
                    colorTint = style.colorTint
                }
            }
        }
    }

    /** Visual settings applied to one background. */
    data class StyleConfig(
        val styleIndex: Int = 0,
        val positionIndex: Int = 0,
        val colorTint: Int? = null
    )

    /**
     * DanMu configuration.
     *
     * @property items ordered items
     * @property backgroundColor background fill color
     */
    data class DanMuConfig(
        val items: List<DanMuItem>,
        val backgroundColor: Int
    )

    /**
     * One DanMu item.
     *
     * @property imageUri uri of the static image
     * @property imageX static image X position
     * @property imageY static image Y position
     * @property walkSpeed scroll speed; must be finite and > 0
     * @property animUri optional uri of the animation
     * @property animX animation X position
     * @property animY animation Y position
     * @property ltr whether it scrolls left to right
     */
    data class DanMuItem(
        val imageUri: Uri,
        val imageX: Int = DanMuCoord.relative(1, 0),
        val imageY: Int = DanMuCoord.relative(3, 0),
        val walkSpeed: Float = 60f,
        val animUri: Uri? = null,
        val animX: Int = DanMuCoord.relative(3, 0),
        val animY: Int = DanMuCoord.relative(3, 0),
        val ltr: Boolean = false
    )

    /**
     * Create a custom dial with a background image.
     *
     * @param constraint dial style constraint
     * @param input generation settings
     */
    fun createCustom(constraint: WKDialStyleConstraint, input: CreateInput): Single<CreateOutput>

    /**
     * Compat information of Custom Dial API.
     */
    interface Compat {
        /**
         * If false, none of the custom-dial-related apis is supported.
         */
        val isSupport: Boolean

        /**
         * Whether the background dial image supports video.
         */
        val isSupportVideoBackground: Boolean

        /**
         * Maximum duration of background video (in milliseconds)
         */
        val videoMaxDurationMillis: Long

        /**
         * Maximum duration of background video (in seconds)
         */
        @Deprecated("Use getVideoMaxDurationMillis() instead")
        val videoDuration: Int

        /**
         * Whether the background dial image supports multiple.
         */
        val isSupportMultipleBackground: Boolean

        /**
         * Whether the background dial image supports danmu.
         */
        val isSupportDanMuBackground: Boolean
            get() = false

        /**
         * Supported dial number qualities, empty by default.
         */
        val qualityLevels: List<WKDialQuality>
            get() = emptyList()
    }
}
