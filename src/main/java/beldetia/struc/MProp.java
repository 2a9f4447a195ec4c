package beldetia.struc;

/**
 * A property value of a molecule, a document or a property container.
 */
public abstract class MProp {

    /**
     * Returns the name of the property type, e.g. "string", "boolean" or "molecule".
     * @return the type name
     */
    public abstract String getPropType();

    /**
     * Returns the XML schema type of the value: "string", "boolean", or "ENTITY" for a value that is
     * written as markup of its own (a molecule).
     * @return the XSD type name without the "xsd:" prefix
     */
    public abstract String getPropXSDType();

    /**
     * Returns the array size of the value, or -1 for a scalar.
     * @return -1, since every property here is a scalar
     */
    public int getPropArraySize() {
        // -1 rather than 1 keeps a scalar apart from a one-element array.
        return -1;
    }
}
