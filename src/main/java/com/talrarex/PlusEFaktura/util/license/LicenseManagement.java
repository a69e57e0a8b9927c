/*
 * Checks and keeps the module licence. A signed XML file is verified when added, zipLicense stores
 * it in a zip together with a counter entry, and the License row records that zip's path and
 * checksum. Before use, renew confirms the row, the file, its checksum and the signature, and
 * resets the counter once the month has changed. Every counter change rewrites the whole archive
 * from the licence bytes already in it plus the new counter text. getVerifiedLicense compares the
 * file on disk with the row's checksum, which renew refreshes right after its own rewrite.
 */
package com.talrarex.PlusEFaktura.util.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;

/**
 * The module's licence: an XML file signed (XML-DSig, enveloped) by the producer, verified with the producer's
 * X.509 certificate, the class path resource PRODUCER_CERTIFICATE shipped with a licensed installation (this
 * repository holds none, so no licence verifies here). Once loaded it is kept in a zip archive beside a
 * counter of the invoices archived in the current month ("yyyy-MM;count").
 */
public class LicenseManagement {

	public static Logger log = Logger.getLogger(LicenseManagement.class);

	private static final String PRODUCER_CERTIFICATE = "/com/talrarex/PlusEFaktura/util/license/producer.crt";
	private static final String LICENSE_ENTRY = "license.xml";
	private static final String COUNTER_ENTRY = "invoices";

	/**
	 * Formatted with the default time zone, so the counter's month changes at local midnight on
	 * the first day of a month.
	 */
	private static String currentMonth() {
		return new SimpleDateFormat("yyyy-MM").format(new Date());
	}

	private static Document verify(InputStream xml) throws LicenseException {
		try (InputStream certificateIn = LicenseManagement.class.getResourceAsStream(PRODUCER_CERTIFICATE)) {
			if (certificateIn == null) {
				throw new LicenseException("Brak certyfikatu producenta - licencji modulu Plus E-faktura nie mozna zweryfikowac");
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(xml);
			// The factory is namespace-aware so this lookup can match the XML-DSig namespace. Only
			// exactly one Signature element is accepted; zero or several both fail.
			NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			if (signatures.getLength() != 1) {
				throw new LicenseException("Licencja modulu Plus E-faktura nie jest podpisana");
			}
			// The public key comes from the producer certificate. validate checks the signature
			// value and each reference digest against that key, so any edit to the signed XML
			// fails.
			DOMValidateContext context = new DOMValidateContext(
					CertificateFactory.getInstance("X.509").generateCertificate(certificateIn).getPublicKey(), signatures.item(0));
			if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context)) {
				throw new LicenseException("Podpis licencji modulu Plus E-faktura jest niepoprawny");
			}
			return doc;
		} catch (LicenseException e) {
			// Rethrown unchanged so its specific text is not wrapped in the generic message below.
			throw e;
		} catch (Exception e) {
			// Any parse, certificate or signature-processing failure becomes a LicenseException
			// carrying the cause's text.
			throw new LicenseException("Licencja modulu Plus E-faktura jest niepoprawna: " + e.getMessage());
		}
	}

	/**
	 * Reads one named entry fully into memory and closes the zip before returning; a missing entry
	 * raises LicenseException.
	 */
	private static byte[] readEntry(String zipPath, String entry) throws Exception {
		try (ZipFile zip = new ZipFile(zipPath)) {
			ZipEntry zipEntry = zip.getEntry(entry);
			if (zipEntry == null) {
				throw new LicenseException("Archiwum " + zipPath + " nie zawiera licencji modulu Plus E-faktura");
			}
			return IOUtils.toByteArray(zip.getInputStream(zipEntry));
		}
	}

	/**
	 * Replaces zipOut with a fresh archive holding exactly two entries, licence first and counter
	 * second. The licence bytes arrive already read, because opening the FileOutputStream
	 * truncates the file.
	 */
	private static void writeZip(File zipOut, byte[] licenseXml, String counter) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipOut))) {
			zip.putNextEntry(new ZipEntry(LICENSE_ENTRY));
			zip.write(licenseXml);
			zip.putNextEntry(new ZipEntry(COUNTER_ENTRY));
			zip.write(counter.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
	}

	public static void checkFakeLicenseWhenAdding(String xmlPath) throws LicenseException {
		try (InputStream in = Files.newInputStream(new File(xmlPath).toPath())) {
			verify(in);
		} catch (LicenseException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenseException("Nie mozna odczytac licencji " + xmlPath + ": " + e.getMessage());
		}
	}

	public static void checkFakeLicenseWhenUsing(String zipPath) throws Exception {
		verify(new ByteArrayInputStream(readEntry(zipPath, LICENSE_ENTRY)));
	}

	public static void zipLicense(File xmlIn, File zipOut) throws Exception {
		// The counter starts at zero for the current month, as "<month>;0".
		writeZip(zipOut, Files.readAllBytes(xmlIn.toPath()), currentMonth() + ";0");
	}

	/** The monthly invoice limit of the licence (element InvoicesLimit): 0 unlimited. */
	public static int getLicenseLimit(String zipPath) throws Exception {
		// Each call re-verifies the signature, so the limit is only ever read from a signed
		// licence. Only the first InvoicesLimit element counts, and non-numeric text throws
		// NumberFormatException.
		NodeList limit = verify(new ByteArrayInputStream(readEntry(zipPath, LICENSE_ENTRY))).getElementsByTagName("InvoicesLimit");
		return limit.getLength() == 0 ? 0 : Integer.parseInt(limit.item(0).getTextContent().trim());
	}

	/** Invoices archived in the current month. */
	public static int getNoOfInvoices(String zipPath) throws Exception {
		String[] counter = new String(readEntry(zipPath, COUNTER_ENTRY), StandardCharsets.UTF_8).split(";");
		// A counter stored for another month reads as 0 without touching the file. For example, a
		// stored count of 17 from last month gives 0 now.
		return counter[0].equals(currentMonth()) ? Integer.parseInt(counter[1].trim()) : 0;
	}

	public static void incrementNoOfInvoices(String zipPath) throws Exception {
		int invoices = getNoOfInvoices(zipPath) + 1;
		// readEntry is evaluated as an argument, so the licence bytes are in memory before
		// writeZip truncates the same file. With a stale month the count written is 0 + 1 = 1.
		writeZip(new File(zipPath), readEntry(zipPath, LICENSE_ENTRY), currentMonth() + ";" + invoices);
	}

	public static void updateChecksumForLicense(License license) throws Exception {
		// The checksum is taken from the file as it is now, so this must run after the archive has
		// been rewritten, then saved through LicenseManager.update.
		license.setChecksum(PlusEFakturaTools.getSHA1Checksum(license.getPath()));
		LicenseManager.update(license);
	}

	public static boolean shouldSendLimitExceedNotification(License license) {
		return !license.isLimitNotification();
	}

	/**
	 * Checks the row, then the file's existence, then the checksum, then the signature; the first
	 * failure throws. The existence test comes first so no checksum is computed for a missing
	 * file.
	 */
	private static License getVerifiedLicense() throws Exception {
		License license = LicenseManager.getLicense();
		if (license == null) {
			throw new LicenseException("Brak wgranej licencji dla modulu Plus E-faktura");
		}
		if (!new File(license.getPath()).exists()
				|| !PlusEFakturaTools.getSHA1Checksum(license.getPath()).equals(license.getChecksum())) {
			throw new LicenseException("Archiwum licencji " + license.getPath() + " nie istnieje lub zostalo zmienione");
		}
		checkFakeLicenseWhenUsing(license.getPath());
		return license;
	}

	/** Verifies the loaded licence and, in a new month, starts its invoice counter and limit notification anew. */
	public static void renew() throws Exception {
		License license = getVerifiedLicense();
		String[] counter = new String(readEntry(license.getPath(), COUNTER_ENTRY), StandardCharsets.UTF_8).split(";");
		// In the same month nothing is written, so repeated calls only verify.
		if (!counter[0].equals(currentMonth())) {
			writeZip(new File(license.getPath()), readEntry(license.getPath(), LICENSE_ENTRY), currentMonth() + ";0");
			license.setLimitNotification(false);
			// The rewrite changes the archive's bytes, so the stored checksum is refreshed here;
			// without this the next getVerifiedLicense would refuse the archive.
			updateChecksumForLicense(license);
			log.info("Odnowiono licencje modulu Plus E-faktura na miesiac " + currentMonth());
		}
	}

	/** Removes the loaded licence: its archive and its row. */
	public static void delete() throws Exception {
		License license = LicenseManager.getLicense();
		if (license == null) {
			throw new LicenseException("Brak wgranej licencji dla modulu Plus E-faktura");
		}
		// deleteIfExists tolerates an archive that is already gone, so the row is still removed;
		// if the deletion itself throws, the row stays.
		Files.deleteIfExists(new File(license.getPath()).toPath());
		LicenseManager.delete(license);
		log.info("Usunieto licencje modulu Plus E-faktura");
	}
}
