package com.valdador.pwfl.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.context.i18n.LocaleContextHolder;

/** The platform's messages (bundle "messages") in the current request's language; a key without a text gives the key. */
public class MessageHelper {

    public static String getMessage(String key) {
        try {
            return ResourceBundle.getBundle("messages", LocaleContextHolder.getLocale()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** The message of the key with the arguments filled in; the key itself when the bundle has no such message. */
    public static String getOptionalMessage(String key, Object... args) {
        try {
            return MessageFormat.format(ResourceBundle.getBundle("messages", LocaleContextHolder.getLocale())
                    .getString(key), args);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
