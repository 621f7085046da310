package gr.elnovan.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.airtickets24.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "airtickets24";
    public static final int VERSION_CODE = 80500;
    public static final String VERSION_NAME = "8.5.0";
    public static final boolean DEBUG = false;
}
