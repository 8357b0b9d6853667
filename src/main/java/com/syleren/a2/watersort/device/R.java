package com.syleren.a2.watersort.device;

/** Generated resource constants. */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_icon = 0x7f010000;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f020000;
        public static int siyi_cloud_network_security = 0x7f020001;
    }
}
