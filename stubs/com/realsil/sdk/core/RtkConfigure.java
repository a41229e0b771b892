// Stand-in for Realtek's Bluetooth SDK (not to be had): the configuration of its core.
package com.realsil.sdk.core;

public final class RtkConfigure {
    public final boolean debugEnabled;
    public final boolean printLog;
    public final String logTag;

    private RtkConfigure(Builder builder) {
        this.debugEnabled = builder.debugEnabled;
        this.printLog = builder.printLog;
        this.logTag = builder.logTag;
    }

    public static final class Builder {
        private boolean debugEnabled;
        private boolean printLog;
        private String logTag = "Rtk";

        public Builder debugEnabled(boolean enabled) {
            this.debugEnabled = enabled;
            return this;
        }

        public Builder printLog(boolean printLog) {
            this.printLog = printLog;
            return this;
        }

        public Builder logTag(String tag) {
            this.logTag = tag;
            return this;
        }

        public RtkConfigure build() {
            return new RtkConfigure(this);
        }
    }
}
