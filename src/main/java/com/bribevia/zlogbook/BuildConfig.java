package com.bribevia.zlogbook;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bribevia.zlogbook";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 38;
    public static final String VERSION_NAME = "1.7.4";
    public static final int MIN_BT_VERSION = 12;
    public static final int MAX_BT_VERSION_DMS = 14;
    public static final int MAX_BT_VERSION_GENERIC = 17;
}
