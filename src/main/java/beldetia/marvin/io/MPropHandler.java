package beldetia.marvin.io;

import beldetia.struc.MProp;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MStringProp;

/**
 * Converts property values to the strings that the exporters write.
 */
public class MPropHandler {

    /**
     * Returns the string form of a string or boolean property.
     * @param p the property
     * @param format the format being written ("cml", "mrv"), named in the error
     * @return the value as a string
     * @throws IllegalArgumentException if the property type cannot be converted
     */
    public static String convertToString(MProp p, String format) {
        if (p instanceof MStringProp) {
            return ((MStringProp) p).stringValue();
        } else if (p instanceof MBooleanProp) {
            return String.valueOf(((MBooleanProp) p).booleanValue());
        }
        throw new IllegalArgumentException("Cannot convert property of type "
                + p.getPropType() + " to " + format);
    }
}
