package com.pritezo.wearkit.apis.model.file

import android.net.Uri

/** A sport UI on the device; only a [replaceable] one may be swapped. */
data class WKSportUIInfo(val sportType: Int, val replaceable: Boolean)

/** A space for a sport UI: [free] bytes, holding the UI of [sportType] if any. */
data class WKSportUISpace(val free: Int, val sportType: Int? = null)

/** A sport UI of the cloud: its type, name, [cover] picture and the file ([binResources]). */
data class WKSportUIResources(
    val sportUiType: Int,
    val sportUiName: String,
    val cover: Uri,
    val binResources: WKResources,
)
