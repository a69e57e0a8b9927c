/*
 * Queries P0050DCNumber the way a chooser request would. find puts the typed text, card type C or
 * D, a user name and a plant into the criteria and asks for up to 10 rows from offset 0. Setup
 * writes two C cards into pm_idx_ko, one ZREALIZOWANA and one W TOKU, plus a D card in pm_idx_d
 * that points to dcn/c1 through aktualizacja. All three carry plant ZWC or none.
 */
package com.talrarex.util.extension.P0050.pko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.P0050Data;
import com.talrarex.test.TestApplication;

/** C6: the card choosers find a finished card C and a current card D by the number typed. */
public class P0050DCNumberTest {

    @BeforeClass
    public static void data() throws Exception {
        TestApplication.start();
        P0050Data.card("pm_idx_ko", "dcn_ko1", "numer_zlecenia", "dcn/c1", "klient", "K1", "status", "ZREALIZOWANA",
                "zaklad_produkcyjny", "ZWC");
        P0050Data.card("pm_idx_ko", "dcn_ko2", "numer_zlecenia", "dcn/c2", "status", "W TOKU");
        P0050Data.card("pm_idx_d", "dcn_d1", "numer_zlecenia", "dcn/d1", "aktualizacja", "dcn/c1", "klient", "K1",
                "status_karty", "AKTUALNA", "zaklad_produkcyjny", "ZWC");
    }

    private static List<Map<String, String>> find(String type, String typed, String plant) {
        return find(new P0050DCNumber(), type, typed, plant);
    }

    /**
     * Taking the chooser as a parameter lets a test reuse one instance and read its
     * getDataChooserResultSize afterwards.
     */
    private static List<Map<String, String>> find(P0050DCNumber chooser, String type, String typed, String plant) {
        Map<String, String> criteria = new HashMap<String, String>();
        criteria.put("GetDataChooserContentServlet_parameter_query", typed);
        criteria.put("aktualizacja_typ_karty", type);
        criteria.put("sTaskUserName", "dcnuser");
        criteria.put("zaklad_produkcyjny", plant);
        return chooser.getDataChooserResult(0, 10, "", "", criteria, new HashMap<String, String>());
    }

    @Test
    public void cardCWithItsCurrentCardD() {
        // The upper-case "DCN/C1" still finds dcn/c1, so the match ignores case. The row carries
        // the card's D card, its client and update number 1.
        List<Map<String, String>> rows = find("C", "DCN/C1", "");
        assertEquals(1, rows.size());
        assertEquals("dcn/d1", rows.get(0).get("karta_d"));
        assertEquals("K1", rows.get(0).get("klient"));
        assertEquals("1", rows.get(0).get("nr_aktualizacji"));
        // dcn/c2, with status W TOKU, is not offered.
        assertTrue(find("C", "dcn/c2", "").isEmpty());
    }

    @Test
    public void cardDWithItsUpdateNumber() {
        List<Map<String, String>> rows = find("D", "dcn/d1", "");
        assertEquals(1, rows.size());
        assertEquals("dcn/c1", rows.get(0).get("karta_c"));
        assertEquals("1", rows.get(0).get("nr_aktualizacji"));
    }

    @Test
    public void eachChooserReportsTheSizeOfItsOwnResult() {
        P0050DCNumber chooser = new P0050DCNumber();
        find(chooser, "C", "dcn/c1", "");
        // The reported size stays 1, the first chooser's own result, rather than the empty result
        // of this lookup.
        find("C", "dcn/c2", ""); // another user's lookup meanwhile, with no result
        assertEquals(1, chooser.getDataChooserResultSize(null, null));
    }

    @Test
    public void kdcPlantSeesOnlyKdcCards() {
        // The cards are ZWC cards, so a lookup for KDC Pomorzanka returns none of them.
        assertTrue(find("C", "dcn/c1", "KDC Pomorzanka").isEmpty());
        assertTrue(find("D", "dcn/d1", "KDC Pomorzanka").isEmpty());
    }
}
