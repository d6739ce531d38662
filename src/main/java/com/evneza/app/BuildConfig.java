package com.evneza.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.evneza.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "compat";
    public static final String BROWSER_VARIANT = "compat";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.2.16";
    public static final String GECKOVIEW_VERSION = "158.0.20261007201254";
}
