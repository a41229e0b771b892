package com.pritezo.aikit.starburst;

public final class R {
    private R() {
    }
}
