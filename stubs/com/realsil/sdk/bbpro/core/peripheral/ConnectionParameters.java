// Stand-in for Realtek's Bluetooth SDK (not to be had): how to connect to one device.
package com.realsil.sdk.bbpro.core.peripheral;

import java.util.UUID;

public final class ConnectionParameters {
    public final String address;
    public final boolean freshUuid;
    public final UUID uuid;
    public final int transport;

    private ConnectionParameters(Builder builder) {
        address = builder.address;
        freshUuid = builder.freshUuid;
        uuid = builder.uuid;
        transport = builder.transport;
    }

    public static final class Builder {
        private final String address;
        private boolean freshUuid;
        private UUID uuid;
        private int transport;

        public Builder(String address) {
            this.address = address;
        }

        public Builder freshUuid(boolean value) {
            freshUuid = value;
            return this;
        }

        public Builder uuid(UUID value) {
            uuid = value;
            return this;
        }

        public Builder transport(int value) {
            transport = value;
            return this;
        }

        public ConnectionParameters build() {
            return new ConnectionParameters(this);
        }
    }
}
