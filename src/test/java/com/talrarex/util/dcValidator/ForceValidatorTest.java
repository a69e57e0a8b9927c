/*
 * Tests ForceValidator against a type chooser built by typeChooser. A value found among the
 * chooser's rows validates with no error and leaves those rows in DataChooserCache under that
 * chooser. An unlisted value, or a mapping value that does not fit, fails with an error.
 * TestApplication.start must run first so that the chooser's servlet and data are available.
 */
package com.talrarex.util.dcValidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.TestApplication;
import com.talrarex.util.dcValidator.CacheValidator.DataChooserCache;
import com.talrarex.util.extension.P0050.pko.P0050DCType;

/** C6: ForceValidator checks a value against the chooser's rows and caches the rows in DataChooserCache. */
public class ForceValidatorTest {

    @BeforeClass
    public static void start() throws Exception {
        TestApplication.start();
    }

    /**
     * Builds a chooser to validate that uses the P0050DCType servlet and has one mapping named
     * "aktualizacja". Each call gets its own activityId (fv_a1, fv_a2, fv_a3), so the three
     * choosers are distinct keys in the cache.
     */
    private static DataChooserToValidate typeChooser(String activityId, String value, String mappedValue) {
        DataChooserToValidate dctv = new DataChooserToValidate();
        dctv.name = "typ";
        dctv.servlet = P0050DCType.class.getName();
        dctv.rootMapping = "aktualizacja_typ_karty";
        dctv.value = value;
        dctv.activityId = activityId;
        dctv.mappings.put("aktualizacja", new Mapping("aktualizacja", "aktualizacja", mappedValue));
        return dctv;
    }

    @Test
    public void listedValueIsAcceptedAndTheRowsCached() {
        DataChooserToValidate dctv = typeChooser("fv_a1", "D", "");
        ForceValidator validator = new ForceValidator(dctv);
        assertTrue(validator.validate());
        assertNull(validator.getValidationError());
        // The type chooser yields two rows here, and the list cached for this chooser holds both
        // of them.
        assertEquals(2, DataChooserCache.get().get(dctv).size());
    }

    @Test
    public void otherValueOrDisagreeingMappingIsRefusedAndNotCached() {
        DataChooserToValidate unknown = typeChooser("fv_a2", "X", "");
        ForceValidator validator = new ForceValidator(unknown);
        assertFalse(validator.validate());
        assertNotNull(validator.getValidationError());
        // A refused value leaves no cache entry for its chooser.
        assertNull(DataChooserCache.get().get(unknown));

        // Value "C" paired with a non-empty mapped value for "aktualizacja" is refused as well,
        // whereas "D" with an empty mapped value passed above.
        validator = new ForceValidator(typeChooser("fv_a3", "C", "something"));
        assertFalse(validator.validate());
        assertNotNull(validator.getValidationError());
    }
}
