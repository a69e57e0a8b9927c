/*
 * Checks the translation bundle files that the application start writes under
 * I18Nxpdl.PATH_TO_XPDL_BUNDLE, once as raw properties and once through PackageTranslationHelper
 * and I18Nxpdl. The second test overwrites the English file with a single line and regenerates
 * with updateTranslation(false). Afterwards it restores the original bytes and refreshes the
 * cached bundles, so later lookups read the original file again.
 */
package com.talrarex.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.i18n.LocaleContextHolder;

import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.test.TestApplication;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.i18n.xpdl.TranslationUtils;

/** S8: the start writes the translation files of the XPDL packages (the sample package wnioski_urlopowe). */
public class XpdlTranslationTest {

    private static final String PACKAGE = "wnioski_urlopowe";
    private static final String PROCESS = "wniosek_urlopowy";
    /**
     * Keys are built with XpdlKey from package, process and activity ids, so they follow its key
     * format.
     */
    private static final String PROCESS_KEY = XpdlKey.forPackage(PACKAGE).forProcess(PROCESS).getKey();
    private static final String ACTIVITY_KEY =
            XpdlKey.forPackage(PACKAGE).forProcess(PROCESS).forActivity("zlozenie_wniosku").getKey();

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start();
    }

    @After
    public void resetLocale() {
        // Resets the locale after each test so the Polish locale set below does not carry over.
        LocaleContextHolder.resetLocaleContext();
    }

    @Test
    public void startWritesTheNamesOfThePackagesAndTheLookupsFindThem() throws Exception {
        // Both the default file and the Polish file must carry the activity name.
        Properties defaults = load(bundleFile("xpdlMessages.i18n"));
        assertEquals("Wniosek urlopowy", defaults.getProperty(PROCESS_KEY));
        assertEquals("Złożenie wniosku", defaults.getProperty(ACTIVITY_KEY));
        assertEquals("Złożenie wniosku", load(bundleFile("xpdlMessages_pl.i18n")).getProperty(ACTIVITY_KEY));

        LocaleContextHolder.setLocale(new Locale("pl"));
        assertEquals("Wniosek urlopowy", PackageTranslationHelper.getProcessName(PACKAGE, PROCESS));
        // a package-level participant is found through the process-level key's fallback
        assertEquals("Dział kadr", PackageTranslationHelper.getRoleName(PACKAGE, PROCESS, "kadry"));
        assertEquals("Złożenie wniosku", new I18Nxpdl(new Locale("pl")).getString(ACTIVITY_KEY));
        // a key with spaces is found under its underscored form, as by getString
        assertEquals("Złożenie wniosku",
                new I18Nxpdl(new Locale("pl")).getStringOrDefault(ACTIVITY_KEY.replace('_', ' '), "none"));
    }

    @Test
    public void aTranslatedLineSurvivesTheRegenerationOfTheFiles() throws Exception {
        File english = bundleFile("xpdlMessages_en.i18n");
        byte[] original = Files.readAllBytes(english.toPath());
        try {
            // The file is left with only the process key and an English value.
            Files.write(english.toPath(), (PROCESS_KEY + "=Leave request\n").getBytes(StandardCharsets.UTF_8));

            TranslationUtils.updateTranslation(false);

            Properties regenerated = load(english);
            // The hand-written line is kept, and the activity key missing from the file is filled
            // with the package's name.
            assertEquals("Leave request", regenerated.getProperty(PROCESS_KEY));
            assertEquals("Złożenie wniosku", regenerated.getProperty(ACTIVITY_KEY));
            assertEquals("Leave request", new I18Nxpdl(Locale.ENGLISH).getString(PROCESS_KEY));
        } finally {
            Files.write(english.toPath(), original);
            // Cached bundles are refreshed so later lookups read the restored file.
            AbstractI18N.refresh();
        }
    }

    private static File bundleFile(String name) {
        File file = new File(I18Nxpdl.PATH_TO_XPDL_BUNDLE, name);
        assertTrue(file + " exists", file.isFile());
        return file;
    }

    private static Properties load(File file) throws Exception {
        Properties properties = new Properties();
        // An explicit UTF-8 reader is needed because Properties.load on a stream reads ISO-8859-1,
        // which would garble the Polish characters.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }
}
