package com.pritezo.wearkit.shenju;

public final class R {
    private R() {
    }
}
