package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * A string property.
 */
public class MStringProp extends MProp {
    private final String value;

    /**
     * Creates a string property.
     * @param value the value
     */
    public MStringProp(String value) {
        // Stored as given; null is kept and returned by stringValue.
        this.value = value;
    }

    /**
     * Returns the value.
     * @return the string value
     */
    public String stringValue() {
        return value;
    }

    /** @return "string" */
    @Override
    public String getPropType() {
        return "string";
    }

    /** @return "string" */
    @Override
    public String getPropXSDType() {
        // Same name as getPropType, as for boolean.
        return "string";
    }
}
