package com.valdador.pwfl.i18n;

import java.text.MessageFormat;

import org.springframework.context.i18n.LocaleContextHolder;

import com.talrarex.i18n.I18N;

/** The platform's messages (I18N's bundle "messages") in the current request's language; a key without a text gives the key. */
public class MessageHelper {

    public static String getMessage(String key) {
        return new I18N(LocaleContextHolder.getLocale()).getStringSilent(key);
    }

    /** The message of the key with the arguments filled in. */
    public static String getOptionalMessage(String key, Object... args) {
        String message = getMessage(key);
        return message.equals(key) ? key : MessageFormat.format(message, args);
    }
}
