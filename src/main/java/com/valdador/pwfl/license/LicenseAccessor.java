package com.valdador.pwfl.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * The system's licence: the properties file that the setting License.File names, signed by the producer
 * (property signature: SHA256withRSA, Base64, over the other properties as sorted key=value lines) and
 * verified with the producer's X.509 certificate, the class path resource PRODUCER_CERTIFICATE that the
 * producer ships with a licensed installation (this repository holds none, so no licence verifies here). It
 * holds validTo (yyyy-MM-dd) and sessionsLimit (0: unlimited). Without a valid licence the system runs
 * unlicensed (trial).
 */
public class LicenseAccessor {
    private static Logger logger = Logger.getLogger(LicenseAccessor.class);

    private static final String PRODUCER_CERTIFICATE = "/com/valdador/pwfl/license/producer.crt";

    private static LicenseAccessor instance;

    /** The verified licence, null when there is none. */
    private final Properties license;

    private LicenseAccessor() {
        license = readLicense();
    }

    public static synchronized LicenseAccessor getInstance() {
        if (instance == null) {
            instance = new LicenseAccessor();
        }
        return instance;
    }

    /** Reads the licence anew. */
    static synchronized LicenseAccessor reload() {
        instance = new LicenseAccessor();
        return instance;
    }

    /** A verified licence that has not expired. */
    public boolean isLicensed() {
        return license != null && !LocalDate.now().isAfter(LocalDate.parse(license.getProperty("validTo")));
    }

    /** The licensed number of sessions, 0 when unlimited. */
    long getSessionsLimit() {
        return Long.parseLong(license.getProperty("sessionsLimit", "0"));
    }

    private static Properties readLicense() {
        Properties settings = Shark.getInstance().getProperties();
        String licenseFile = settings.getProperty("License.File");
        if (StringUtils.isBlank(licenseFile) || !new File(licenseFile).isFile()) {
            logger.warn("Brak pliku licencji: system dziala bez licencji (wersja probna)");
            return null;
        }
        try (InputStream licenseIn = new FileInputStream(licenseFile);
                InputStream certificateIn = LicenseAccessor.class.getResourceAsStream(PRODUCER_CERTIFICATE)) {
            if (certificateIn == null) {
                logger.error("Brak certyfikatu producenta: licencji " + licenseFile + " nie mozna zweryfikowac");
                return null;
            }
            Properties license = new Properties();
            license.load(licenseIn);
            StringBuilder signed = new StringBuilder();
            for (String name : new TreeSet<String>(license.stringPropertyNames())) {
                if (!"signature".equals(name)) {
                    signed.append(name).append('=').append(license.getProperty(name)).append('\n');
                }
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(certificateIn));
            signature.update(signed.toString().getBytes(StandardCharsets.UTF_8));
            if (!signature.verify(Base64.getDecoder().decode(license.getProperty("signature", "")))) {
                logger.error("Niepoprawny podpis licencji " + licenseFile + ": system dziala bez licencji");
                return null;
            }
            LocalDate.parse(license.getProperty("validTo"));
            return license;
        } catch (Exception e) {
            logger.error("Nie mozna wczytac licencji " + licenseFile + ": " + e.getMessage(), e);
            return null;
        }
    }
}
