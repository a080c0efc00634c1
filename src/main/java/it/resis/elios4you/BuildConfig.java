package it.resis.elios4you;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "it.resis.mysolarenergy";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "mysolarenergy";
    public static final int VERSION_CODE = 4953;
    public static final String VERSION_NAME = "3.0.4.4953";
}
