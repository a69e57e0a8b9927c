/*
 * Starts the test application without a licence and checks three things: LicenseAccessor reports
 * unlicensed, session counting stays on, and one run of TrialTimerTask leaves the platform still
 * unlicensed.
 */
package com.valdador.pwfl.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.TestApplication;

/** S9: no licence is shipped, so the platform starts and runs unlicensed. */
public class LicenseTest {

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start();
    }

    @Test
    public void withoutALicenceTheChecksReportUnlicensed() {
        assertFalse(LicenseAccessor.getInstance().isLicensed());
        assertTrue(LicenseVerificator.shouldCheckSessionsCount());

        new TrialTimerTask().run();

        assertFalse(LicenseAccessor.getInstance().isLicensed());
    }
}
