package com.zalvono.sylibx.pushutil.china;

public final class R {
    private R() {}

    public static final class string {
        public static final int xiaomi_app_id = 2132085479;
        public static final int xiaomi_app_key = 2132085480;

        private string() {}
    }
}
