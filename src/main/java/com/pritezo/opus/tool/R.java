package com.pritezo.opus.tool;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f13001c;
        private string() {}


    }
}
