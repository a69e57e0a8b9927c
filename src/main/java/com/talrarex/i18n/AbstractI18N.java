package com.talrarex.i18n;

import com.valdador.pwfl.i18n.utils.SpringI18NUtils;
import com.valdador.pwfl.i18n.utils.SupportedLanguagesProvider;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Abstrakcyjna klasa do obsługi i18n root
 *
 */
public abstract class AbstractI18N {
    private static final Logger log = LoggerFactory.getLogger(AbstractI18N.class);

    /**
     * Lokalizacja w ktorej poszukiwany bedzie zestaw plikow z tlumaczeniami.
     * Superklasa nie posiada zadnego domyslnego ustawienia. Klasy rozszerzajace
     * powinny po przez wywyalnie konstruktora klas rodzica okreslic
     * lokalizacje.
     */
    protected Locale locale;

    protected ResourceBundle bundle;

    /**
     * Konstruktor z pobraniem domyslnej lokalizacji maszynowej
     */
    public AbstractI18N() {
        log.trace("Ustawiam domyślną lokalizację użytkownika...");
        locale = Locale.getDefault();
        log.trace("Ustawiono: " + locale.getLanguage());
        populateBundle();
    }

    /**
     * Konstruktor z przekazana lokalizacja
     *
     * @param locale
     *            java.util.Locale
     */
    public AbstractI18N(Locale locale) {
        log.trace("Ustawiam lokalizację użytkownika...");
        this.locale = locale;
        log.trace("Ustawiono: " + locale.getLanguage());
        populateBundle();
    }

    /**
     * Konstruktor z przekazanym requestem. Lokalizacja pobierana jest z
     * {@link LocaleContextHolder}.
     *
     * @param request
     *            request HTTP
     */
    public AbstractI18N(HttpServletRequest request) {
        log.trace("Ustawiam lokalizację użytkownika, sprawdzając czy ma w sesji zapisane obiekt ustawień językowych...");
        locale = getLocale(request);
        log.trace("Ustawiono: " + locale.getLanguage());
        populateBundle();
    }

    /**
     * Metoda pobierajaca dane na temat jezyka i kraju z ustawien przegladarki.
     *
     * @param httpServletRequest
     *            Obiekt zawierajacy dane zadania
     * @return Obiekt Locale zawierajacy podstawowe informacje na temat jezyka u
     *         kraju
     */
    public static Locale getFromBrowserSettings(HttpServletRequest httpServletRequest) {
        log.debug("Pobieram ustawienia językowe z ustawień przeglądarki");
        Enumeration<Locale> enumLocales = httpServletRequest.getLocales();
        Locale locale = enumLocales.nextElement();
        log.debug("Pobrano: " + locale.getLanguage());
        return locale;
    }

    /**
     * @param username
     *            Nazwa uzytkownika dla ktorego pobierane beda ustawienia
     *            lokalizacyjne
     * @return Domyslna lokalizacja maszynowa
     */
    public static Locale getFromUserSettings(String username) {
        log.debug("Pobieram ustawienia językowe z ustawień użytkownika");
        return Locale.getDefault();
    }

    /**
     * Zwraca liste obslugiwanych jezykow.
     */
    public static List<Locale> getSupportedLocales() {
        List<Locale> supportedLocales = new ArrayList<Locale>();
        SupportedLanguagesProvider provider = SpringI18NUtils.getContext().getBean(SupportedLanguagesProvider.class);
        String supportedLocalesParam = provider.getSupportedLocalesParam();

        for (String localeLang : supportedLocalesParam.split(";")) {
            supportedLocales.add(new Locale(localeLang));
        }

        return supportedLocales;
    }

    /**
     * Checks if input locale is supported.
     *
     * @param locale
     */
    public static boolean isLocaleSupported(Locale locale) {
        return isLocaleSupported(locale.getLanguage());
    }

    /**
     * Checks if input language is supported.
     *
     * @param language
     */
    private static boolean isLocaleSupported(String language) {
        return getSupportedLocales().contains(new Locale(language));
    }

    /**
     * @param request
     * @return Obiekt Locale z aktualnymi ustawieniami jezykowymi.
     * @deprecated Use {@link LocaleContextHolder#getLocale()} facility method.
     */
    @Deprecated
    public static Locale getLocale(HttpServletRequest request) {
        return LocaleContextHolder.getLocale();
    }

    /**
     * Ustawia ustawienia jezykowe dla aktualnej sesji.
     *
     * @param session
     *            Sesja dla ktorej ustawiane sa ustawienia jezykowe
     * @param localeName
     *            Ustawienia lokalizacyjne ktore maja zostac oznaczone jako
     *            aktualne
     */
    public static void setSessionLocale(HttpSession session, String localeName) {
        log.debug("Ustawiam w sesji ustawienia jezykowe uzytkownika na " + localeName);
        Locale locale = null;

        if (!localeName.equals("default") && isLocaleSupported(localeName)) {
            locale = new Locale(localeName);
        }

        session.setAttribute("org.apache.struts.action.LOCALE", locale);
    }

    /**
     * Usuwa informacje o ustawieniach jezykowych z sesji.
     *
     * @param session
     *            Sesja z ktorej usuwane sa informacje o ustawieniach jezykowych
     *
     */
    public static void removeSessionLocale(HttpSession session) {
        log.debug("Usuwam z sesji ustawienia jezykowe uzytkownika");
        session.removeAttribute("org.apache.struts.action.LOCALE");
    }

    /**
     * Pobiera symbol podanie jezyka w standardzie ISO
     *
     * @return jezyk w standardzie ISO
     */
    public String getLang() {
        return locale.getLanguage();
    }

    /**
     * Zwraca dany bundle'a
     *
     * @return bundle
     */
    public ResourceBundle getBundle() {
        return this.bundle;
    }

    /**
     * Zwraca String dla danego klucza
     *
     * @param sKey
     * @return Komunikat
     */
    public abstract String getString(String sKey);

    /**
     * Zwraca String dla danego klucza - bez logów.
     *
     * @param sKey
     * @return Komunikat
     */
    public abstract String getStringSilent(String sKey);

    /**
     * Zwraca String dla danego klucza lub podany domyślny
     *
     * @param key
     * @param defaultValue
     *            Komunikat
     */
    public String getStringOrDefault(String key, String defaultValue) {
        if (bundle != null && bundle.containsKey(key)) {
            return getString(key);
        }

        return defaultValue;
    }

    /**
     * Populates selected bundle.
     *
     */
    public abstract void populateBundle();

    public static void refresh() {
        log.debug("Odwiezam paczke zasobów");
        ResourceBundle.clearCache();
    }
}
