package com.pritezo.wearkit.fitcloud.ability.b2b

import com.pritezo.fitcloud.sdk.v2.FcConnector

/** Whether the watch behind this connector supports [feature]; see [DeviceFeatureSupport]. */
internal fun FcConnector.isFeatureSupported(feature: Int): Boolean = DeviceFeatureSupport.isFeatureSupported(this, feature)
