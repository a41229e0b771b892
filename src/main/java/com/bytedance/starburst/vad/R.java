package com.bytedance.starburst.vad;

public final class R {
    private R() {}
}
