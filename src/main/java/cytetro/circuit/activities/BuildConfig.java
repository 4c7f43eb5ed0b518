package cytetro.circuit.activities;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cytetro.circuit.activities";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "ft_default";
    public static final int VERSION_CODE = 700;
    public static final String VERSION_NAME = "7.0.0-ft";
}
