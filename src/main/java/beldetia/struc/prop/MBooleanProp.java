package beldetia.struc.prop;

import beldetia.struc.MProp;

/**
 * A boolean property.
 */
public class MBooleanProp extends MProp {
    /**
     * Fixed at construction; there is no setter.
     */
    private final boolean value;

    /**
     * Creates a boolean property.
     * @param value the value
     */
    public MBooleanProp(boolean value) {
        this.value = value;
    }

    /**
     * Returns the value.
     * @return the boolean value
     */
    public boolean booleanValue() {
        return value;
    }

    /** @return "boolean" */
    @Override
    public String getPropType() {
        return "boolean";
    }

    /** @return "boolean" */
    @Override
    public String getPropXSDType() {
        // Same name as getPropType here, unlike MMoleculeProp, whose XSD type is ENTITY.
        return "boolean";
    }
}
