package com.talrarex.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads a bundle from the files of one directory: {@code <dir>/<base>.i18n} for the default language and
 * {@code <dir>/<base>_<lang>.i18n} for the others, read as UTF-8 properties. A language without its own file
 * falls back to the default file, not to the machine's language.
 */
public class CustomControlI18N extends ResourceBundle.Control {

    private static final String SUFFIX = "i18n";

    private final String dirPath;

    public CustomControlI18N(String dirPath) {
        this.dirPath = dirPath;
    }

    @Override
    public List<String> getFormats(String baseName) {
        return Collections.singletonList(SUFFIX);
    }

    @Override
    public Locale getFallbackLocale(String baseName, Locale locale) {
        return null;
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IOException {
        File file = new File(dirPath, toResourceName(toBundleName(baseName, locale), SUFFIX));
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return new PropertyResourceBundle(reader);
        }
    }
}
