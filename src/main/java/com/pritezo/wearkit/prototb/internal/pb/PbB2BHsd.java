/*
 * Holder class with no instances; its registerAllExtensions leaves the given registry unchanged.
 */
package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.ExtensionRegistryLite;

public final class PbB2BHsd {
    private PbB2BHsd() {
    }

    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }
}
