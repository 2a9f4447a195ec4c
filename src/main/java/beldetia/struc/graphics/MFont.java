package beldetia.struc.graphics;

/**
 * A font: family, style and size.
 */
public class MFont {
    /** Plain style. */
    public static final int PLAIN = 0;
    /** Bold style. */
    public static final int BOLD = 1;
    /** Italic style. */
    public static final int ITALIC = 2;
    /** Bold italic style. */
    public static final int BOLDITALIC = 3;

    private static final String[] STYLE_NAMES = {"PLAIN", "BOLD", "ITALIC", "BOLDITALIC"};

    private String family;
    private int style = PLAIN;
    private double size = 12;

    /**
     * Creates a font from a string of the form <code>Family-STYLE-size</code>, e.g.
     * <code>Arial-BOLD-12</code>. The style (PLAIN, BOLD, ITALIC or BOLDITALIC, any case;
     * empty means PLAIN) and the size may be left out; they default to PLAIN and 12.
     * @param s the font string
     */
    public MFont(String s) {
        // s must not be null. Parts are cut from the right, the size first and then the style;
        // e.g. "Arial-BOLD-12" gives size 12, style BOLD and family "Arial".
        family = s;
        int i = family.lastIndexOf('-');
        if (i >= 0) {
            try {
                // A last part that is not a number stays in the family and the size keeps 12.
                // "Sans-Serif" is left whole, since "Serif" is no style name either.
                size = Double.parseDouble(family.substring(i + 1));
                family = family.substring(0, i);
            } catch (NumberFormatException ex) {
                // no size part
            }
        }
        i = family.lastIndexOf('-');
        if (i >= 0) {
            String st = family.substring(i + 1);
            // An empty style part, as in "Arial--12", drops the dash and leaves PLAIN.
            if (st.isEmpty()) {
                family = family.substring(0, i);
            }
            for (int k = 0; k < STYLE_NAMES.length; ++k) {
                if (st.equalsIgnoreCase(STYLE_NAMES[k])) {
                    // The index in STYLE_NAMES equals the matching style constant.
                    style = k;
                    family = family.substring(0, i);
                }
            }
        }
    }

    /**
     * Returns the family name.
     * @return the family
     */
    public String getFamily() {
        return family;
    }

    /**
     * Returns the style.
     * @return PLAIN 0, BOLD 1, ITALIC 2 or BOLDITALIC 3
     */
    public int getStyle() {
        return style;
    }

    /**
     * Returns the size.
     * @return the size in points
     */
    public double getSizeDouble() {
        return size;
    }
}
