package com.github.rennelio.tool;

public final class R {
    private R() {}

    public static final class id {
        public static int rennelio_tool_insets_apply_info = 0x7f0a0400;
        private id() {}
    }
}
