/*
 * Merges translations from a bundle file and from an extra key/value map into a list of package
 * properties, returning a new list. overrideTranslations runs a fixed sequence: copy the input,
 * apply the bundle's active entries, apply the extra map with forced override, add the bundle's
 * commented-out lines, then drop blank and duplicate entries. Every step changes the same snapshot
 * list, so later steps see entries inserted by earlier ones. Where a bundle value conflicts with a
 * kept value, both stay in the list next to each other, one of them marked commented.
 */
package com.valdador.pwfl.i18n.xpdl;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.valdador.pwfl.i18n.xpdl.helper.Property;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TranslationOverrider {

    private static final Logger log = LoggerFactory.getLogger(TranslationOverrider.class);

    /**
     * Supplies the latest export date that decides which entries count as freshly exported.
     */
    @Autowired
    private ExportDateProvider exportDateProvider;

    public List<Property> overrideTranslations(List<Property> properties, File bundle, Boolean packageWasUpdated,
                                               Map<String, String> additionalTranslations) throws IOException {

        // Extra translations are accepted only together with an updated package, and this is
        // checked before anything is copied.
        if (!packageWasUpdated && !additionalTranslations.isEmpty()) {
            throw new IllegalArgumentException(
                    "Incorrect call of the method. Package was not updated but got not empty additional translations");
        }

        // All later steps change this new list, never the caller's list object.
        List<Property> propertiesSnapshot = copy(properties);

        // Without a bundle file nothing is merged, and the copied list is returned without the
        // blank and duplicate filtering.
        if (bundle.exists()) {
            // overriding bundle properties
            Date latestExport = exportDateProvider.getLatestExportDate();
            overrideBundleProperties(bundle, propertiesSnapshot, packageWasUpdated, latestExport);
            // Runs after the bundle pass, so for the same key the extra map's value is applied
            // last.
            overrideAdditionalTranslations(propertiesSnapshot, additionalTranslations, packageWasUpdated, latestExport);


            // handling commented bundle strings
            addCommentedBundleProperties(bundle, propertiesSnapshot);
            filterProperties(propertiesSnapshot);

        }
        return propertiesSnapshot;
    }

    private void overrideBundleProperties(File bundle, List<Property> propertiesSnapshot,
                                          Boolean packageWasUpdated, Date latestExport) throws IOException {
        Multimap<String, String> bundleProperties = loadPropertiesMap(bundle);
        overrideProperties(propertiesSnapshot, packageWasUpdated, latestExport, bundleProperties, false);
    }

    private void overrideAdditionalTranslations(List<Property> propertiesSnapshot,
                                                Map<String, String> additionalTranslations, Boolean packageWasUpdated,
                                                Date latestExport) {
        Multimap<String, String> additionalTranslationsMultimap = HashMultimap.create();
        additionalTranslations.forEach(additionalTranslationsMultimap::put);

        overrideProperties(propertiesSnapshot, packageWasUpdated, latestExport, additionalTranslationsMultimap, true);
    }

    /**
     * For each key/value pair, a null value becomes empty. Uncommented entries of a known key with
     * a different value are overwritten, unless the package was updated and their export date
     * equals the latest export. If nothing was overwritten and no entry already holds the value,
     * the newest uncommented entry by export date is paired with a copy carrying the new value.
     * Unknown keys are appended as uncommented entries without a package version.
     */
    private void overrideProperties(List<Property> propertiesSnapshot, Boolean packageWasUpdated, Date latestExport,
                                    Multimap<String, String> overrideProperties, Boolean forceOverride) {
        forEach(overrideProperties, (key, keyValue) -> {
            String value = StringUtils.defaultString(keyValue);
            if (contains(propertiesSnapshot, key)) {
                // property to override
                List<Property> toOverride = findToOverride(propertiesSnapshot, key, value, latestExport,
                        packageWasUpdated);
                if (!toOverride.isEmpty()) {
                    toOverride.forEach(property -> property.setValue(value));
                } else {
                    // Example: entry title=Old exported at the latest date, package updated,
                    // bundle title=New; findToOverride excludes the entry, so this branch pairs it
                    // with a New copy.
                    if (!contains(propertiesSnapshot, key, value)) {
                        // handling new property
                        findByKey(propertiesSnapshot, key).stream().filter(property -> !property.getCommented())
                                .max(Comparator.comparing(
                                        property -> property.getPackageVersion().get().getExportDate()))
                                .ifPresent(property -> {
                                    // With forceOverride false, the copy is commented and inserted
                                    // before the existing entry, which stays active. With true,
                                    // the copy is active and inserted after it, and the existing
                                    // entry becomes commented.
                                    Property bundleProperty = snapshotProperty(property, value, !forceOverride);
                                    property.setCommented(forceOverride);
                                    addBundleProperty(propertiesSnapshot, property, bundleProperty, forceOverride);
                                });
                    }
                }
            } else {
                // key unknown to the package
                addUnknownPackageProperty(propertiesSnapshot, key, value, false);
            }
        });
    }

	/**
	 * Properties keeps one value per key, so each key gets exactly one multimap value; the file is
	 * read as UTF-8.
	 */
	public Multimap<String, String> loadPropertiesMap(File propertiesFile) throws IOException {
		try (FileInputStream fileInputStream = new FileInputStream(propertiesFile)) {
			Properties properties = new Properties();
			properties.load(new InputStreamReader(fileInputStream, StandardCharsets.UTF_8));
			Multimap<String, String> result = HashMultimap.create();

			properties.entrySet()
					.forEach(prop -> result.put(prop.getKey().toString(), prop.getValue().toString()));
			return result;
		}
	}

    /**
     * A line like "#title=Hello" gives key title and value Hello. The key may hold no space, colon
     * or '=', '=' must follow it directly, and the value may hold no '='. So "# title = Hello" is
     * skipped, and the split with limit -1 always yields two parts, keeping an empty value after a
     * trailing '='.
     */
    private Multimap<String, String> loadCommentedPropertiesMap(File propertiesFile) throws IOException {
        Multimap<String, String> result = HashMultimap.create();

        try (Stream<String> lines = Files.lines(propertiesFile.toPath())) {
            lines
                    // search for commented properties
                    .filter(line -> line.matches("\\s*#\\s*[^= :]*=[^=]*$")).map(line -> line.replaceFirst("#", ""))
                    .map(line -> line.split("=", -1))
                    .forEach(array -> result.put(array[0].trim(), array[1].trim()));
        }

        return result;
    }

    /**
     * Keeps uncommented entries of the key whose value differs. When the package was updated,
     * entries exported exactly at the latest export date are also left out, so freshly exported
     * values survive.
     */
    private List<Property> findToOverride(List<Property> propertiesSnapshot, String key, String value,
                                          Date latestExport, Boolean packageWasUpdated) {
        return findByKey(propertiesSnapshot, key).stream()
                // omit same properties
                .filter(property -> !property.getValue().equals(value))
                // omit commented properties
                .filter(property -> !property.getCommented())
                // omit properties with same key and export date
                .filter(property -> !packageWasUpdated || !exportDateMatches(property, latestExport))
                .collect(Collectors.toList());
    }


    /**
     * A known key whose commented value no entry holds gets a commented copy of its newest
     * versioned entry; the copies are collected first and inserted after the loop. Keys missing
     * from the list are appended at once as commented entries without a package version.
     */
    private void addCommentedBundleProperties(File bundle, List<Property> propertiesSnapshot) throws IOException {
        // handling commented bundle strings
        Multimap<String, String> commentedBundleProperties = loadCommentedPropertiesMap(bundle);
        List<Property> propertiesToAdd = new LinkedList<>();
        forEach(commentedBundleProperties, (key, value) -> {
            List<Property> sameKeyProperties = findByKey(propertiesSnapshot, key);
            if (!sameKeyProperties.isEmpty()) {
                // property not in package
                if (!contains(propertiesSnapshot, key, value)) {
                    // handling new property
                    sameKeyProperties.stream()
                            .filter(property -> property.getPackageVersion().isPresent())
                            .max(Comparator.comparing(property -> property.getPackageVersion().get().getExportDate()))
                            .ifPresent(property -> {
                                propertiesToAdd.add(snapshotProperty(property, value, true));
                            });
                }
            } else {
                // property not in package anymore
                addUnknownPackageProperty(propertiesSnapshot, key, value, true);
            }
        });

        // Each collected copy goes directly before the newest versioned entry of its key, which
        // may be an entry that overrideProperties added or commented; copies without a version are
        // appended.
        propertiesToAdd.forEach(newProperty -> {
            if (newProperty.getPackageVersion().isPresent()) {
                propertiesSnapshot.stream()
                        .filter(property -> property.getPackageVersion().isPresent())
                        .filter(property -> property.getKey().equals(newProperty.getKey()))
                        .max(Comparator.comparing(property -> property.getPackageVersion().get().getExportDate()))
                        .ifPresent(lastUncommentedProperty ->
                                addBundleProperty(propertiesSnapshot, lastUncommentedProperty, newProperty, false));
            } else {
                propertiesSnapshot.add(newProperty);
            }
        });


    }

    /**
     * Replaces the contents in place, so the caller's reference stays valid. Blank values are
     * dropped, and among entries with equal hashCodeAll results only the first in list order is
     * kept.
     */
    private void filterProperties(List<Property> properties) {
        List<Property> filteredProperties = properties.stream().filter(isNotBlank())
                .filter(distinctByKey(Property::hashCodeAll)).collect(Collectors.toList());
        properties.clear();
        properties.addAll(filteredProperties);
    }

    /**
     * The predicate holds its own seen-set, so each call gives a fresh filter that passes an
     * element only the first time its key appears.
     */
    public <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    public Predicate<Property> isNotBlank() {
        return p -> StringUtils.isNotBlank(p.getValue());
    }


    /**
     * Each element is replaced by its snapshot, so the setValue and setCommented calls below act
     * on the elements of the new list.
     */
    private List<Property> copy(List<Property> properties) {
        return properties.stream().map(Property::snapshot).collect(Collectors.toList());
    }

    private List<Property> findByKey(List<Property> propertiesSnapshot, String key) {
        return propertiesSnapshot.stream().filter(property -> property.getKey().equals(key))
                .collect(Collectors.toList());
    }

    private boolean contains(List<Property> properties, String key) {
        return !findByKey(properties, key).isEmpty();
    }

    private boolean contains(List<Property> properties, String key, String value) {
        return !findByKeyAndValue(properties, key, value).isEmpty();
    }

    private List<Property> findByKeyAndValue(List<Property> properties, String key, String value) {
        return findByKey(properties, key).stream().filter(property -> property.getValue().equals(value))
                .collect(Collectors.toList());
    }


    private Property snapshotProperty(Property property, String value, Boolean commented) {
        Property bundleProperty = property.snapshot();
        bundleProperty.setValue(value);
        bundleProperty.setCommented(commented);
        return bundleProperty;
    }

    private void addBundleProperty(List<Property> propertiesSnapshot, Property propertyPlacement, Property bundleProperty,
                                   Boolean after) {
        // indexOf finds the first element equal to the placement entry. If none is found, the new
        // entry is appended at the end with a warning.
        int index = propertiesSnapshot.indexOf(propertyPlacement);
        if (index >= 0) {
            propertiesSnapshot.add(after ? index + 1 : index, bundleProperty);
        } else {
            log.warn("Cannot find index of property " + propertyPlacement.getKey());
            propertiesSnapshot.add(bundleProperty);
        }
    }


    private void addUnknownPackageProperty(List<Property> propertiesSnapshot, String key, String value,
                                           Boolean commented) {
        // Without a package version, exportDateMatches never matches this entry and the
        // versioned-only searches in addCommentedBundleProperties skip it.
        Property unknownPackageProperty = new Property(key, value, Optional.empty());
        unknownPackageProperty.setCommented(commented);
        propertiesSnapshot.add(unknownPackageProperty);
    }


    /**
     * Entries without a package version never match, and Date equality is exact to the
     * millisecond.
     */
    private boolean exportDateMatches(Property property, Date date) {
        Optional<PackageVersion> optionalPackageVersion = property.getPackageVersion();
        if (optionalPackageVersion.isPresent()) {
            Date exportDate = optionalPackageVersion.get().getExportDate();
            return exportDate.equals(date);
        }
        return false;
    }


    /**
     * Visits every key/value pair of the multimap, grouped by key.
     */
    private <T, K> void forEach(Multimap<T, K> multimap, BiConsumer<T, K> consumer) {
        multimap.keySet().forEach(key -> multimap.get(key).forEach(value -> consumer.accept(key, value)));
    }

}
