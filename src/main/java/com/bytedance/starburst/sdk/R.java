package com.bytedance.starburst.sdk;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int highlightColor = 0x7f04027b;
        public static int normalColor = 0x7f0403ea;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] SegmentTextView = {0x7f04027b, 0x7f0403ea};
        public static int SegmentTextView_highlightColor = 0;
        public static int SegmentTextView_normalColor = 1;
    }
}
