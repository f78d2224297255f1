package com.obravan.kyh;

public final class BuildConfig {
    public static final String APPLICATION_ID = "cn.com.tordarel.www";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 219;
    public static final String VERSION_NAME = "2.1.9";
    public static final boolean DEBUG = false;
}
