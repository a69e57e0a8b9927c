package com.talrarex.servlet.extension.P0050.pko;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.P0050Data;
import com.talrarex.test.TestApplication;

/** C4: P0050GetProcessData over HTTP returns a card's data through its named query, refusing KDC marketing users. */
public class P0050GetProcessDataTest {

    @BeforeClass
    public static void data() throws Exception {
        TestApplication.start();
        P0050Data.card("pm_idx_ko", "gpd_ko1", "numer_zlecenia", "GPD/1", "klient", "Klient & Syn",
                "zaklad_produkcyjny", "ZWC", "status", "ZREALIZOWANA");
        P0050Data.card("pm_idx_ko", "gpd_ko2", "numer_zlecenia", "GPD/2", "klient", "Klient KDC",
                "zaklad_produkcyjny", "KDC Pomorzanka");
        P0050Data.userWithRole("gpdmarketingkdc", "marketing_KDC");
    }

    private static String card(String nrKo, String user) throws Exception {
        return P0050Data.post("/P0050GetProcessData", "sProcessId=p&sActivityId=a&nr_ko=" + nrKo
                + "&nr_kw=&nr_kg=&typ=C&user_login=" + user);
    }

    @Test
    public void returnsTheCardData() throws Exception {
        String answer = card("GPD/1", "gpdother");
        assertTrue(answer, answer.contains("<name>aktualizacja_karty_c</name><value>GPD/1</value>"));
        assertTrue(answer, answer.contains("<name>klient</name><value>Klient $and$ Syn</value>"));
    }

    @Test
    public void kdcMarketingUserGetsOnlyKdcCards() throws Exception {
        String answer = card("GPD/1", "gpdmarketingkdc");
        assertTrue(answer, answer.contains("<name>KDC</name>"));
        assertFalse(answer, answer.contains("klient"));
        answer = card("GPD/2", "gpdmarketingkdc");
        assertTrue(answer, answer.contains("<name>klient</name><value>Klient KDC</value>"));
    }
}
