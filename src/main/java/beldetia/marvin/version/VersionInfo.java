package beldetia.marvin.version;

/**
 * Version of the library.
 */
public class VersionInfo {
    /** The library version, equal to the version in pom.xml. */
    public static final String MARVIN_VERSION = "1.0.0";
}
