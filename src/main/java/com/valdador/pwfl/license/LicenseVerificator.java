package com.valdador.pwfl.license;

/** The licence's limits as the platform applies them. */
public class LicenseVerificator {

    /** The number of sessions is limited: without a valid licence, or by the licence's sessions limit. */
    public static boolean shouldCheckSessionsCount() {
        LicenseAccessor accessor = LicenseAccessor.getInstance();
        return !accessor.isLicensed() || accessor.getSessionsLimit() > 0;
    }
}
