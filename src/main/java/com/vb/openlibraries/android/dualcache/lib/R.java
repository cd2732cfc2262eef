package com.vb.openlibraries.android.dualcache.lib;

public final class R {
    public static final class string {
        /**
         * The name of the app.
         */
        public static final int app_name = 0x7f080041;
    }
}
