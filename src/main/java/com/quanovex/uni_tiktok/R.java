package com.quanovex.uni_tiktok;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
    }
    public static final class xml {
        private xml() {}
        public static int file_provider_paths = 0x7f110002;
    }
}
