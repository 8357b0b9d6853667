package com.syleren.a2.watersort.device;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean SHOP_EDITION = true;
    public static final boolean LAN_ACTIVE = true;
    public static final String ARCHIVE_GAME = "shop";

    public static final boolean LAN_SHADOW = false;

    public static final String ACTIVATION_ORIGIN = "https://activation.example";
    public static final int ACTIVATION_CONNECT_TIMEOUT_MS = 5_000;
    public static final int ACTIVATION_READ_TIMEOUT_MS = 15_000;
    public static final int ACTIVATION_REQUEST_TIMEOUT_MS = 20_000;

    public static final String APPLICATION_ID = "com.syleren.a2.watersort.device.shopqa.v12shop";
    public static final String VERSION_NAME = "0.3.15-partner.28-ecs.1";
    public static final int VERSION_CODE = 78;
    public static final String BUILD_TYPE = "lan";
}
