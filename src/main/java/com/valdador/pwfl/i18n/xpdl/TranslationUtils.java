/*
 * Regenerates the XPDL message bundle files from every package version stored in the Shark
 * repository. Package ids and versions are read inside a repository transaction, dated, and turned
 * into translation properties. Those properties are written to the default bundle and, after
 * per-locale overriding, to one file per supported locale. The i18n cache is then refreshed. The
 * collaborators are Spring beans held in static fields, so the Spring context must be available
 * before this class is first touched.
 */
package com.valdador.pwfl.i18n.xpdl;

import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.i18n.utils.SpringI18NUtils;
import com.valdador.pwfl.i18n.xpdl.helper.Property;

import java.io.File;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryException;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TranslationUtils {
    private static final Logger log = LoggerFactory.getLogger(TranslationUtils.class);

    /**
     * These lookups run once, during class initialization, so a failing lookup makes the class
     * unusable rather than failing a single call.
     */
    private static ExportDateProvider exportDateProvider = SpringI18NUtils.getContext().getBean(ExportDateProvider.class);
    private static TranslationResolver translationResolver = SpringI18NUtils.getContext().getBean(TranslationResolver.class);
    private static TranslationWriter translationWriter = SpringI18NUtils.getContext().getBean(TranslationWriter.class);
    private static TranslationOverrider translationOverrider = SpringI18NUtils.getContext().getBean(TranslationOverrider.class);

    /**
     * Writes only bundle files that are missing, treating the package as updated.
     */
    public static void createTranslation() throws Exception {
        updateTranslation(false, true);
    }

    public static void updateTranslation(Boolean packageWasUpdated) throws Exception {
        updateTranslation(true, packageWasUpdated);
    }

    public static void updateTranslation(Boolean runIfFilesExist, Boolean packageWasUpdated) throws Exception {
        updateTranslation(runIfFilesExist, packageWasUpdated, new HashMap<>());
    }

    /**
     * When runIfFilesExist is false, existing files are left alone. If the default file exists and
     * only the Polish file is missing, only the Polish file is written. Translations are still
     * loaded from the repository either way.
     */
    public static void updateTranslation(Boolean runIfFilesExist, Boolean packageWasUpdated, Map<Locale, Map<String, String>> additionalTranslations) throws Exception {
        List<Property> translations = getTranslations();
        File defaultTranslationFile = getDefaultTranslationFile();
        if (runIfFilesExist || !defaultTranslationFile.exists()) {
            translationWriter.write(translations, defaultTranslationFile);
        }
        for (Map.Entry<Locale, File> entry : getSupportedTranslationsFiles().entrySet()) {
            Locale locale = entry.getKey();
            File file = entry.getValue();
            if (!runIfFilesExist && file.exists()) {
                continue;
            }
            // Locales with no entry get an empty map, so the overrider never sees null extras.
            Map<String, String> additionalTranslationsMap = additionalTranslations.getOrDefault(locale, new HashMap<>());
            List<Property> overrideTranslations = translationOverrider.overrideTranslations(translations, file, packageWasUpdated, additionalTranslationsMap);
            translationWriter.write(overrideTranslations, file);
        }

        // Refreshes only after every file is written, so the refreshed bundles reflect the new
        // content.
        AbstractI18N.refresh();
    }

    /**
     * The transaction covers only the repository reads and is committed before translations are
     * resolved. On any Error or Exception it is rolled back and the throwable is rethrown. It is
     * released in every case.
     */
    private static List<Property> getTranslations() throws Exception {
        RepositoryPersistenceManager repositoryManager = getRepositoryManagerByReflection();
        RepositoryTransaction transaction = Shark.getInstance().createRepositoryTransaction();
        try {
            List<PackageVersion> packageVersions = getPackageVersions(repositoryManager, transaction);
            transaction.commit();
            return translationResolver.loadTranslations(packageVersions);
        } catch (Error e) {
            log.error(e.getMessage(), e);
            rollbackTransaction(transaction, e);
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            rollbackTransaction(transaction, e);
            throw e;
        } finally {
            transaction.release();
        }
    }

    /**
     * Flattens ids and versions into pairs, for example package A with versions "1" and "3" gives
     * (A,1) and (A,3). A non-numeric version makes Long.parseLong throw.
     */
    private static List<PackageVersion> getPackageVersions(RepositoryPersistenceManager repositoryManager, RepositoryTransaction transaction) throws RepositoryException {
        List<PackageVersion> packageVersions = new LinkedList<>();
        for (String packageId : repositoryManager.getExistingXPDLIds(transaction)) {
            for (String version : repositoryManager.getXPDLVersions(transaction, packageId)) {
                packageVersions.add(new PackageVersion(packageId, Long.parseLong(version)));
            }
        }
        // Adds export dates to the collected list as a whole, after every pair has been gathered.
        exportDateProvider.fillExportDateData(packageVersions);
        return packageVersions;
    }

    private static File getDefaultTranslationFile() {
        return new File(I18Nxpdl.PATH_TO_XPDL_BUNDLE + "/" + "xpdlMessages" + ".i18n");
    }

    /**
     * File names use only the language, so en_US and en_GB get distinct map keys but the same file
     * path.
     */
    public static Map<Locale, File> getSupportedTranslationsFiles() {
        return AbstractI18N.getSupportedLocales().stream()
                .map(locale -> {
                    String path = I18Nxpdl.PATH_TO_XPDL_BUNDLE + "/" + "xpdlMessages" + "_" + locale.getLanguage() + ".i18n";
                    return new AbstractMap.SimpleEntry<>(locale, new File(path));
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * If the rollback itself fails, the original cause is logged and the rollback exception is
     * thrown in its place.
     */
    private static void rollbackTransaction(RepositoryTransaction transaction, Throwable ex) throws TransactionException {
        try {
            transaction.rollback();
        } catch (TransactionException transactionException) {
            log.error("Rollback transakcji zakończony błędem. Powód dla którego przeprowadzany jest rollback: ", ex);
            throw transactionException;
        }
    }

    /**
     * Uses getDeclaredMethod with setAccessible so both methods are reached whatever their
     * visibility. getInstance is invoked with a null target as a static method. Any reflective
     * failure is wrapped in a RuntimeException.
     */
    public static RepositoryPersistenceManager getRepositoryManagerByReflection() {
        try {
            Method getInstance = SharkEngineManager.class.getDeclaredMethod("getInstance");
            Method getRepositoryPersistenceManager =
                    SharkEngineManager.class.getDeclaredMethod("getRepositoryPersistenceManager");
            getInstance.setAccessible(true);
            getRepositoryPersistenceManager.setAccessible(true);
            SharkEngineManager engineManager = (SharkEngineManager) getInstance.invoke(null);
            return (RepositoryPersistenceManager) getRepositoryPersistenceManager.invoke(engineManager);
        } catch (Exception ex) {
            throw new RuntimeException("Nie udało się pobrać obiektu [" + RepositoryPersistenceManager.class + "] przez refleksję", ex);
        }
    }


}
