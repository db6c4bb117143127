package net.lorvoro.android;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int nook_icon = 0x7f040006;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f090000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0b0000;
    }
}
