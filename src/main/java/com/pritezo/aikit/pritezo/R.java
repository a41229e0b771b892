package com.pritezo.aikit.pritezo;

public final class R {
    private R() {
    }
}
