package beldetia.marvin.util.text;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Locale related helpers.
 */
public class LocaleUtil {
    /**
     * Loads a resource bundle.
     * @param name the bundle's base name
     * @param locale the locale, or null for the default locale
     * @return the bundle, or null if none exists
     */
    public static ResourceBundle getResourceBundle(String name, Locale locale) {
        try {
            return ResourceBundle.getBundle(name, locale == null ? Locale.getDefault() : locale);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
