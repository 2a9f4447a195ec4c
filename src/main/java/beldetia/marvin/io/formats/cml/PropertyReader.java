/*
 * Static helpers that turn attribute text into numbers, maps and typed property values, and report
 * malformed text as MolFormatException. The set readers parse separated "number:value" entries
 * into maps keyed by the number. readAtomProperties and readBondProperties check a scalar's key,
 * value and xsd-prefixed data type, then convert the value through getValue and store it on the
 * atom or in ParsedData's lists.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MFont;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class PropertyReader {

    /**
     * Example: "0:1.5, 2:3" gives {0=1.5, 2=3.0}. A repeated set number keeps the last value. Null
     * input returns null and blank input returns an empty map.
     */
    static Map<Integer, Double> readSetLT(String val, String propname) throws MolFormatException {
        if (val == null) return null;

        StringTokenizer tokenizer = new StringTokenizer(val, ", \t\n\r");
    	int tokenCount = tokenizer.countTokens();
        Map<Integer, Double> lth = new HashMap<Integer, Double>();
        for (int i = 0; i < tokenCount; ++i) {
            String token = tokenizer.nextToken();
            int colonPos = token.indexOf(':');
            if (colonPos < 0) {
                throw new MolFormatException("MDocument property \"" + propname + "\" is in bad format");
            }
            
            try {
                int setNo = Integer.parseInt(token.substring(0, colonPos));
                lth.put(setNo, Double.valueOf(token.substring(colonPos + 1)));
            } catch (NumberFormatException ex) {
                throw new MolFormatException("MDocument property \"" + propname + "\" is in bad format", ex);
            }
        }
        return lth;
    }

    static double readDoubleValue(String val, String property) throws MolFormatException {
        double doubleVal = 0;
    	try {
            doubleVal = Double.parseDouble(val);
        } catch (NumberFormatException ex) {
            throw new MolFormatException(
                "MDocument property \"" + property + "\" is in bad format," + " double expected.");
        }
        return doubleVal;
    }

    static Map<Integer, MFont> readSetFont(String val, String propname) throws MolFormatException {
        if (val == null) return null;
        // Space is not a separator here, so the text after the colon, spaces included, goes whole
        // to MFont.
        StringTokenizer tokenizer = new StringTokenizer(val, ",\t\n\r");
    	int tokenCount = tokenizer.countTokens();
        Map<Integer, MFont> fh = new HashMap<Integer, MFont>();
        for (int i = 0; i < tokenCount; ++i) {
            String token = tokenizer.nextToken();
            int colonPos = token.indexOf(':');
            if (colonPos < 0) {
                throw new MolFormatException("MDocument property \"" + propname + "\" is in bad format");
            }

            try {
                int setNo = Integer.parseInt(token.substring(0, colonPos));
                fh.put(setNo, new MFont(token.substring(colonPos + 1)));
            } catch (NumberFormatException ex) {
                throw new MolFormatException("MDocument property \"" + propname + "\" is in bad format", ex);
            }
        }
        return fh;
    }

    /**
     * Splits on whitespace, so "1 2.5" gives {1.0, 2.5}. Blank text gives an empty array.
     */
    static double[] getTagPropertyAsDoubleArray(String s) throws MolFormatException {
        if (s != null) {
            StringTokenizer tokenizer = new StringTokenizer(s);
            int tokenCount = tokenizer.countTokens();
        	
            try {
            	double[] x = new double[tokenCount];
                for (int i = 0; i < tokenCount; ++i) {
                    x[i] = Double.valueOf(tokenizer.nextToken()).doubleValue();
                }
                    
                return x;
            } catch (NumberFormatException ex) {
                throw new MolFormatException("invalid number in floating point array");
            }
        }
        return null;
    }

    /**
     * An unknown type name returns null. Unparsable integer, double or float text throws an
     * unchecked NumberFormatException, while boolean never fails and is true only for "true" in
     * any case.
     */
    static Object getValue(String value, String dataType) {
        if (dataType.equals("string")) {
            return value;
        } else if (dataType.equals("integer")) {
            return Integer.valueOf(value);
        } else if (dataType.equals("boolean")) {
            return Boolean.valueOf(value);
        } else if (dataType.equals("double")) {
            return Double.valueOf(value);
        } else if (dataType.equals("float")) {
            return Float.valueOf(value);
        } else {
            return null;
        }
    }
    
    static void readAtomProperties(String key, String dataType, 
    		                           String value, MolAtom atom)
    		throws MolFormatException {
    		
        if (key == null) {
            throw new MolFormatException("Missing title attribute in <scalar> tag of atom description");
        }
        if (value == null) {
            throw new MolFormatException("Missing value attribute in <scalar> tag of atom description");
        }
        // A missing data type is allowed only with an empty value, which stores a null property.
        if (dataType == null && !value.equals("")) {
            throw new MolFormatException("Missing dataType attribute in <scalar> tag of atom description");
        }
        if (dataType == null) {
            atom.putProperty(key, null);
        } else if (dataType.startsWith("xsd:")) {
            dataType = dataType.substring(4);
            atom.putProperty(key, getValue(value, dataType));                
        }
    }
    
    /**
     * Uses the same checks and conversion as readAtomProperties, but appends the key and value to
     * parsedData's two lists.
     */
    static void readBondProperties(String key, String dataType, 
    		                           String value, ParsedData parsedData)
    		throws MolFormatException {
    		
        if (key == null) {
            throw new MolFormatException("Missing title attribute in <scalar> tag of atom description");
        }
        if (value == null) {
            throw new MolFormatException("Missing value attribute in <scalar> tag of atom description");
        }
        if (dataType == null && !value.equals("")) {
            throw new MolFormatException("Missing dataType attribute in <scalar> tag of atom description");
        }
        if (dataType == null) {
        	parsedData.propertyKey.add(key);
            parsedData.propertyValue.add(null);
        } else if (dataType.startsWith("xsd:")) {
            dataType = dataType.substring(4);
            parsedData.propertyKey.add(key);
            parsedData.propertyValue.add(getValue(value, dataType));               
        }
    }
}
