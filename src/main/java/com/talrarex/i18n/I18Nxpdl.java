package com.talrarex.i18n;

import com.valdador.pwfl.i18n.xpdl.TranslationUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class I18Nxpdl extends AbstractI18N {
    public static final Logger log = Logger.getLogger(I18Nxpdl.class);
    
    public static String PATH_TO_XPDL_BUNDLE;

    public static final String S_BUNDLE_BASE_NAME = "xpdlMessages";

    private static final Set<Locale> xpdlLocales = new HashSet<Locale>();


    public I18Nxpdl() {
    }

    public static void initialize(String pathToXpdlBundle) throws Exception{
        PATH_TO_XPDL_BUNDLE = pathToXpdlBundle;

        TranslationUtils.createTranslation();
        readXpdlLocales();
    }

    public I18Nxpdl(Locale locale) {
        super(locale);
    }

    public I18Nxpdl(HttpServletRequest httpServletRequest) {
        super(httpServletRequest);
    }

    public static Set<Locale> getXpdlLocales() {
        return xpdlLocales;
    }    
    
    public static Locale getValidXpdlLocale(){
        return LocaleContextHolder.getLocale();
    }

    private static void readXpdlLocales() {
        File pathToBundle = new File(PATH_TO_XPDL_BUNDLE);

        File[] bundles = pathToBundle.listFiles(new I18Nxpdl.BundleFilenameFilter());

        for (File bundle : bundles) {
            String name = bundle.getName();

            if (name.length() <= S_BUNDLE_BASE_NAME.length() + ".i18n".length()) {
                xpdlLocales.add(new Locale("pl"));
            } else {
                String locale = name.substring(S_BUNDLE_BASE_NAME.length() + 1,
                        name.length() - ".i18n".length());
                xpdlLocales.add(new Locale(locale));
            }
        }
    }

    /**
     * Zwraca String dla danego klucza.
     *
     * @param sKey
     * @return Komunikat
     */
    @Override
    public String getString(String sKey) {
        String ret;
        String transformedKey = null;
        try {
            transformedKey = getAsProperty(sKey);
            ret = bundle.getString(transformedKey).trim();
        } catch (MissingResourceException mre) {
            ret = sKey;
            log.error("Brak tekstu dla klucza: [" + sKey + "]. Wersja językowa: "
                    + this.getLang(), mre);
        } catch (ClassCastException cce) {
            ret = sKey;
            log.error("Wartość dla klucza: [" + sKey
                    + "] nie jest typu java.lang.String. Wersja językowa: "
                    + this.getLang(), cce);
        } catch (Exception e) {
            ret = sKey;
            log.error(e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Zwraca String dla danego klucza. W przypadku wystapienia wyjatku (np
     * braku tlumaczenia) zwraca podany klucz.
     *
     * @param key
     * @return Komunikat
     */
    @Override
    public String getStringSilent(String key) {
        String ret;
        String transformedKey = null;
        try {
            transformedKey = getAsProperty(key);
            ret = bundle.getString(transformedKey).trim();
        } catch (Exception e) {
            ret = key;
        }
        return ret;
    }

    /** Looks the key up as getString does, with its spaces and tabs as underscores. */
    @Override
    public String getStringOrDefault(String key, String defaultValue) {
        return super.getStringOrDefault(getAsProperty(key), defaultValue);
    }

    /**
     * Zwraca String dla pierwszego klucza lub w przypadku braku tlumaczenia dla
     * podanego klucza drugiego.
     *
     * @param opt1
     * @param opt2
     * @return Komunikat
     */
    public String getString(String opt1, String opt2) {
        String ret = null;
        String transformedKey1 = null;
        String transformedKey2 = null;
        try {
            transformedKey1 = getAsProperty(opt1);
            transformedKey2 = getAsProperty(opt2);
            ret = bundle.getString(transformedKey1).trim();
        } catch (MissingResourceException mre) {
            ret = getString(transformedKey2);
        } catch (NullPointerException npe) {
            ret = getString(transformedKey2);
        }

        return ret;
    }

    /**
     * Zwraca String dla danego klucza. W przypadku wystapienia wyjatku (np
     * braku tlumaczenia) zwraca podany tekst.
     *
     * @param opt1
     * @param defaultString
     * @return Komunikat
     */
    public String getStringWithDefault(String opt1, String defaultString) {
        String ret = null;
        String transformedKey1 = null;
        try {
            transformedKey1 = getAsProperty(opt1);
            ret = bundle.getString(transformedKey1).trim();
        } catch (MissingResourceException mre) {
            ret = new String(defaultString);
        } catch (NullPointerException npe) {
            ret = new String(defaultString);
        }

        return ret;
    }

    /**
     * Zwraca String dla pierwszego klucza lub w przypadku braku tlumaczenia dla
     * podanego klucza drugiego. Jesli i to sie nie uda zwraca podany jako
     * ostatni tekst (defaultString)
     *
     * @param opt1
     * @param opt2
     * @param defaultString
     * @return Komunikat
     */
    public String getStringWithDefault(String opt1, String opt2, String defaultString) {
        String ret = null;
        String transformedKey1 = null;
        try {
            transformedKey1 = getAsProperty(opt1);
            ret = bundle.getString(transformedKey1).trim();
        } catch (MissingResourceException mre) {
            ret = getStringWithDefault(opt2, defaultString);
        } catch (NullPointerException npe) {
            ret = getStringWithDefault(opt2, defaultString);
        }

        return ret;
    }

    /**
     * Zmienia nazwe tak aby byla bardziej zbliona do nazw kluczy w plikach
     * propertis (biale znaki zamieniane sa na podkreslenia)
     *
     * @param name
     *            Nazwa klucza
     * @return Nazwa zmodyfikowana
     */
    private String getAsProperty(String name) {
        return name.replaceAll("[ \t]+", "_");
    }

    @Override
    public void populateBundle() {
        bundle = ResourceBundle.getBundle(S_BUNDLE_BASE_NAME, locale,
                new CustomControlI18N(PATH_TO_XPDL_BUNDLE));
    }

    static class BundleFilenameFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith(S_BUNDLE_BASE_NAME) && name.endsWith(".i18n");
        }
    }
}
