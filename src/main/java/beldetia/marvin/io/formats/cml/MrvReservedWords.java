package beldetia.marvin.io.formats.cml;

/**
 * A interface where the element and attribute name Strings are defined.
 */

public interface MrvReservedWords {

    /**
     * Element names; the constants ending in _ATTR are attribute names.
     */
    String MRV_HEADER = "MHead";
    String GUIPROPERTY_LIST = "MarvinGUI";
    String GUIPROPERTY = "mprop";	
    String NAME_ATTR = "name";
    String DATATYPE_ATTR = "dataType";
    String VALUE_ATTR = "value";
}
