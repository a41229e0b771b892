package com.pritezo.aikit.eyeear;

public final class R {
    private R() {
    }
}
