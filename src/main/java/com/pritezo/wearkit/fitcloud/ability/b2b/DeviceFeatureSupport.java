/*
 * Asks the connector's device info whether the connected device reports support for the given
 * feature code.
 */
package com.pritezo.wearkit.fitcloud.ability.b2b;

import com.pritezo.fitcloud.sdk.v2.FcConnector;

public final class DeviceFeatureSupport {

    public static boolean isFeatureSupported(FcConnector connector, int feature) {
        return connector.configFeature().getDeviceInfo().isSupportFeature(feature);
    }
}
