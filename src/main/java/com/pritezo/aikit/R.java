package com.pritezo.aikit;

public final class R {
    private R() {
    }
}
