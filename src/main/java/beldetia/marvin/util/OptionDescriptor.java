package beldetia.marvin.util;

/**
 * Describes one option of a file format: format name, option name and
 * a one-line description.
 */
public class OptionDescriptor {
    private final String formatName;
    private final String name;
    private final String description;

    /**
     * Creates a descriptor.
     * @param formatName the format name, e.g. "mrv"
     * @param name the option name as written in option strings, e.g. "P"
     * @param description one-line description of the option
     */
    public OptionDescriptor(String formatName, String name, String description) {
        this.formatName = formatName;
        this.name = name;
        this.description = description;
    }

    /** @return the format name */
    public String getFormatName() {
        return formatName;
    }

    /** @return the option name */
    public String getName() {
        return name;
    }

    /** @return the one-line description */
    public String getDescription() {
        return description;
    }
}
