// Stand-in for Realtek's Bluetooth SDK (not to be had): the parameters of a Bluetooth Classic
// connection manager.
package com.realsil.sdk.bbpro;

import java.util.UUID;

public final class BeeProParams {
    public final boolean syncDataWhenConnected;
    public final boolean connectA2dp;
    public final boolean listenHfp;
    public final UUID uuid;
    public final int transport;

    private BeeProParams(Builder builder) {
        syncDataWhenConnected = builder.syncDataWhenConnected;
        connectA2dp = builder.connectA2dp;
        listenHfp = builder.listenHfp;
        uuid = builder.uuid;
        transport = builder.transport;
    }

    public static final class Builder {
        private boolean syncDataWhenConnected;
        private boolean connectA2dp;
        private boolean listenHfp;
        private UUID uuid;
        private int transport;

        public Builder syncDataWhenConnected(boolean value) {
            syncDataWhenConnected = value;
            return this;
        }

        public Builder connectA2dp(boolean value) {
            connectA2dp = value;
            return this;
        }

        public Builder listenHfp(boolean value) {
            listenHfp = value;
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

        public BeeProParams build() {
            return new BeeProParams(this);
        }
    }
}
