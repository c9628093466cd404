package com.lorsario.cobrosnative1;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean ENABLE_NETWORK_LOGS = false;
    public static final String MAPS_API_KEY = "YOUR_MAPS_API_KEY";
    public static final String APPLICATION_ID = "com.lorsario.individual";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
}
