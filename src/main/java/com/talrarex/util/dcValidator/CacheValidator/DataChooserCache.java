package com.talrarex.util.dcValidator.CacheValidator;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.Weigher;
import com.talrarex.util.dcValidator.DataChooserToValidate;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Klasa singleton, ktora pelni rolę cache'a w ktorym przechowywane są wartości
 * DC. Poprawne wartosci to takie, ktore zwroci DC podajac mu te same kryteria
 * wyszukiwania, co przy przekazywaniu danych z complextable oraz prostej
 * formatki. Osobno przechowywane sa wartosci nieprawidlowe. Dzieki temu nie
 * jest potrzebne kazdorazowe odpytywanie bazy danych.
 *
 * @see DataChooserToValidate
 */
public class DataChooserCache {

    private static DataChooserCache instance = new DataChooserCache();

    private final Cache<DataChooserKey, DataChooserResults> cache;
    private final Cache<DataChooserKey, DataChooserResults> invalidValuesCache;

    /**
     * Both limits are read once, when the class loads. Each cache gets its own budget, so together
     * they may hold twice the limit.
     */
    private DataChooserCache() {
        long max = SystemProperties.getLong(DefinedSystemParameter.CACHE_DATACHOOSER_LIMIT);
        long expire = SystemProperties.getLong(DefinedSystemParameter.CACHE_DATACHOOSER_EXPIREAFTER);

        // Expiry counts from the last write, and every put rewrites the entry, so a key that keeps
        // receiving records lives on.
        cache = CacheBuilder.newBuilder()
                .concurrencyLevel(2)
                .maximumWeight(max)
                .expireAfterWrite(expire, TimeUnit.SECONDS)
                .weigher(new DataChooserResultsWeighter())
                .build();
        invalidValuesCache = CacheBuilder.newBuilder()
                .concurrencyLevel(2)
                .maximumWeight(max)
                .expireAfterWrite(expire, TimeUnit.SECONDS)
                .weigher(new DataChooserResultsWeighter())
                .build();
    }

    public static DataChooserCache get() {
        return instance;
    }

    /**
     * Constructs a key based on element given as parameter and returns all
     * values from cache related to it.
     *
     * @param dataChooser - element which contains all the information needed to
     * create key
     * @return all values related to given element, stored in cache
     */
    public List<Map<String, String>> get(DataChooserToValidate dataChooser) {
        return get(dataChooser, cache);
    }

    /**
     * Constructs a key based on element given as a parameter and returns all
     * values from "invalid values" cache related to it.
     *
     * @param dataChooser - element which contains all the information needed to
     * create key
     * @return all values related to given element, stored in "invalid values"
     * cache
     */
    public List<Map<String, String>> getInvalidValues(DataChooserToValidate dataChooser) {
        return get(dataChooser, invalidValuesCache);
    }

    /**
     * Returns null when nothing is cached. An empty list means the key was cached with no records.
     */
    private List<Map<String, String>> get(DataChooserToValidate dataChooser,
            Cache<DataChooserKey, DataChooserResults> cache) {
        DataChooserKey key = DataChooserKey.of(dataChooser);
        DataChooserResults results = cache.getIfPresent(key);
        if (results != null) {
            return results.getResults();
        }

        return null;
    }

    /**
     * Stores results related to given data from the simpleform in the main
     * cache
     *
     * @param name - name of the data chooser
     * @param activityId - activity id from which the data chooser has been
     * read
     * @param formCriteria - criteria coming from the surrounding simpleform
     * @param customKeys - custom component keys coming from the simpleform
     * @param records - list of results that data chooser returned
     */
    public void put(String name, String activityId, Map<String, String> formCriteria,
            Map<String, String> customKeys, List<Map<String, String>> records) {
        DataChooserKey key = new DataChooserKey(name, activityId, formCriteria, customKeys);

        put(key, records);
    }

    /**
     * Stores results related to given data from the complextable in the main
     * cache
     *
     * @param name - name of the data chooser
     * @param activityId - activity id from which the data chooser has been
     * read
     * @param parameters - parameters coming from the complextable
     * @param records - list of results that data chooser returned
     */
    public void put(String name, String activityId, Parameters parameters, List<Map<String, String>> records) {
        DataChooserKey key = new DataChooserKey(name, activityId, parameters);

        put(key, records);
    }

    /**
     * Appends to any results already cached under the key instead of replacing them, so the same
     * record can end up stored twice. On a later put the caller's list is extended with addAll, so
     * the records passed in must be a mutable list.
     */
    private synchronized void put(DataChooserKey key, List<Map<String, String>> records) {
        DataChooserResults results = cache.getIfPresent(key);
        if (results == null) {
            results = new DataChooserResults(records);
        } else {
            results.addResults(records);
        }
        // Putting the entry back is what makes Guava weigh it again after the list has grown, and
        // it also restarts its write expiry.
        cache.put(key, results);
    }

    /**
     * Stores result to the "invalid values" cache.
     *
     * @param name - name of the data chooser
     * @param activityId - activity id from which the data chooser has been
     * read
     * @param formCriteria - criteria coming from the surrounding form
     * @param customKeys - custom component keys coming from the simpleform
     * @param record - data related to the invalid value
     */
    public void putToInvalidValues(String name, String activityId, Map<String, String> formCriteria,
            Map<String, String> customKeys, Map<String, String> record) {
        DataChooserKey key = new DataChooserKey(name, activityId, formCriteria, customKeys);

        putToInvalidValues(key, record);
    }

    public void putToInvalidValues(String name, String activityId, Parameters parameters, Map<String, String> record) {
        DataChooserKey key = new DataChooserKey(name, activityId, parameters);

        putToInvalidValues(key, record);
    }

    /**
     * A fresh ArrayList is created because addResult needs a list it can grow.
     */
    private synchronized void putToInvalidValues(DataChooserKey key, Map<String, String> record) {
        DataChooserResults results = invalidValuesCache.getIfPresent(key);
        if (results == null) {
            results = new DataChooserResults(new ArrayList<Map<String, String>>());
        }

        results.addResult(record);

        invalidValuesCache.put(key, results);
    }

    /**
     * Class that is used as reference to value in DCCache. It indicates the
     * initial data chooser based on which given value has been read.
     */
    private static final class DataChooserKey {

        private final String name;
        private final String activityId;
        private final Map<String, String> formCriteria;
        private final Map<String, String> customKeys;
        private final DataChooserParameters parameters;

        /**
         * Simpleform key. The parameters field stays null, so it never equals a key built from
         * complextable parameters.
         */
        public DataChooserKey(String name, String activityId, Map<String, String> formCriteria,
                Map<String, String> customKeys) {
            this.name = name;
            this.activityId = activityId;
            // The map is copied so that later changes to the caller's map cannot alter this key's
            // hash.
            this.customKeys = new HashMap<String, String>(customKeys);

            this.formCriteria = new HashMap<String, String>();

            // technical and row-specific entries are not part of the key
            for (String key : formCriteria.keySet()) {
                if (!StringUtils.isBlank(key)
                        && !"GetDataChooserContentServlet_parameter_query".equals(key)
                        && !name.equals(key)
                        && !"rowIndexInTable".equals(key)) {
                    this.formCriteria.put(key, formCriteria.get(key));
                }
            }

            parameters = null;

        }

        /**
         * Complextable key. Both maps stay null, so it only matches other parameter-based keys.
         */
        public DataChooserKey(String name, String activityId, Parameters parameters) {
            this.name = name;
            this.activityId = activityId;
            this.parameters = new DataChooserParameters(parameters);

            customKeys = null;
            formCriteria = null;
        }

        /**
         * A null component declaration selects the simpleform key. The lookup must take the same
         * branch as the put that stored the values, or it misses.
         */
        public static DataChooserKey of(DataChooserToValidate chooser) {
            if (chooser.getComponentDeclaration() == null) {
                return new DataChooserKey(chooser.getName(), chooser.getActivityId(),
                        chooser.getCriteria(), chooser.getCustomKeys());
            }

            return new DataChooserKey(chooser.getName(), chooser.getActivityId(),
                    chooser.getParameters());
        }

        /**
         * EqualsBuilder treats two nulls as equal, which lets keys of the same kind compare their
         * unused null fields.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (obj.getClass() != getClass()) {
                return false;
            }
            DataChooserKey other = (DataChooserKey) obj;

            return new EqualsBuilder()
                    .append(name, other.name)
                    .append(activityId, other.activityId)
                    .append(formCriteria, other.formCriteria)
                    .append(customKeys, other.customKeys)
                    .append(parameters, other.parameters)
                    .isEquals();

        }

        /**
         * Built from the same fields as equals so that equal keys hash alike.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                    .append(name)
                    .append(activityId)
                    .append(formCriteria)
                    .append(customKeys)
                    .append(parameters)
                    .toHashCode();
        }
    }

    /**
     * Class which corresponds to the value in DCCache. It consists of the
     * results that DC read for given criteria.
     */
    private static final class DataChooserResults {

        private List<Map<String, String>> results;

        public DataChooserResults(List<Map<String, String>> results) {
            this.results = results;
        }

        public List<Map<String, String>> getResults() {
            return results;
        }

        public void addResult(Map<String, String> result) {
            results.add(result);
        }

        public void addResults(List<Map<String, String>> results) {
            this.results.addAll(results);
        }

    }

    /**
     * Weight is the number of records, so the limit bounds the total record count across all keys
     * rather than the number of keys. With a limit of 1000, entries of 600 and 500 records cannot
     * both stay. An empty list weighs 0, and Guava never evicts such an entry for size, only on
     * expiry.
     */
    private static final class DataChooserResultsWeighter implements Weigher<DataChooserKey, DataChooserResults> {

        @Override
        public int weigh(DataChooserKey dck, DataChooserResults dcr) {

            return dcr.results.size();
        }

    }
}
