package com.pritezo.aikit.mltcloud;

public final class R {
    private R() {
    }
}
