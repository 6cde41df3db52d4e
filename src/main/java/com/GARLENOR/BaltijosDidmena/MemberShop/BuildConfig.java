package com.GARLENOR.BaltijosDidmena.MemberShop;

/** Автоматически генерируемый класс. Не изменять! */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "flavor_by";
    public static final int VERSION_CODE = 29;
    public static final String VERSION_NAME = "2.4.8";
    public static final String APPLICATION_ID = "com.GARLENOR.BaltijosDidmena.MemberShop.by";
    
    public static final String API_DOMAIN = "https://api-host.example/";
    public static final String API_VERSION = "1.5";

    public static final String BUILD_TYPE = "release";
}
