package beldetia.common.util;

/**
 * Writes colors as strings.
 */
public class ColorPrinter {
    /**
     * Returns the color as <code>#rrggbb</code>.
     * @param rgb the color, packed as 0xrrggbb (higher bits ignored)
     * @return the color string
     */
    public static String toString(int rgb) {
        return String.format("#%06x", rgb & 0xffffff);
    }
}
