package com.calbenix.feicui;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.calbenix.feicui";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "hykb";
    public static final int VERSION_CODE = 21;
    public static final String VERSION_NAME = "1.1.10";
    public static final String HYKB_GAME_ID = "YOUR_HYKB_GAME_ID";
}
