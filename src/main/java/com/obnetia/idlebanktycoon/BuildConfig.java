package com.obnetia.idlebanktycoon;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.obnetia.idlebanktycoon";
    public static final int VERSION_CODE = 27756;
    public static final String VERSION_NAME = "2.8.0";
}
