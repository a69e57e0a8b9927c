package com.talrarex.PlusEFaktura.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.UIDFolder;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;

import com.sun.mail.pop3.POP3Folder;
import com.talrarex.PlusEFaktura.util.exceptions.AttachmentServiceException;
import com.talrarex.PlusEFaktura.util.exceptions.IndexesMappingException;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.util.SpringContext;

/** Static helpers of the e-invoice module. */
public class PlusEFakturaTools {

	public static Logger log = Logger.getLogger(PlusEFakturaTools.class);

	public static String convertBackslashesToSlashes(String path) {
		return path == null ? null : path.replace('\\', '/');
	}

	/** A duration as h:mm:ss.SSS. */
	public static String moduleDuration(long ms) {
		return String.format("%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}

	/** The SHA-1 checksum (hex) of the file. */
	public static String getSHA1Checksum(String filePath) throws Exception {
		try (InputStream in = Files.newInputStream(Paths.get(filePath))) {
			return DigestUtils.sha1Hex(in);
		}
	}

	/** Decodes MIME encoded words (in file names too); the text as given when it cannot be decoded. */
	public static String decodeText(String text, boolean fileName) {
		if (text == null) {
			return null;
		}
		try {
			return MimeUtility.decodeText(text);
		} catch (Exception e) {
			log.debug("Nie udalo sie zdekodowac tekstu " + text + (fileName ? " (nazwa pliku)" : ""));
			return text;
		}
	}

	/** Writes the bytes to a new file with the extension in the folder (blank: the system's temporary folder). */
	public static File saveBytesToFile(String dir, String ext, byte[] bytes) throws IOException {
		File folder = new File(StringUtils.isNotBlank(dir) ? dir : System.getProperty("java.io.tmpdir"));
		folder.mkdirs();
		File file = File.createTempFile("plusefaktura", "." + ext, folder);
		FileUtils.writeByteArrayToFile(file, bytes);
		return file;
	}

	/** The text of a status for the report. */
	public static String getMsgStatusTranslation(MsgStatus status) {
		return status.getMsgStatus();
	}

	/** The UID of the message in its folder (IMAP or POP3), "-1" when unknown. */
	public static String getMessageUID(Message message) throws MessagingException {
		if (message.getFolder() instanceof UIDFolder) {
			return String.valueOf(((UIDFolder) message.getFolder()).getUID(message));
		}
		if (message.getFolder() instanceof POP3Folder) {
			return ((POP3Folder) message.getFolder()).getUID(message);
		}
		return "-1";
	}

	private static String firstAddress(Address[] addresses) {
		if (addresses == null || addresses.length == 0) {
			return "";
		}
		String address = addresses[0] instanceof InternetAddress ? ((InternetAddress) addresses[0]).getAddress()
				: getAddressFromString(addresses[0].toString());
		return address == null ? "" : address;
	}

	/** The bare address of the sender, "" when unknown. */
	public static String getFrom(Message message) {
		try {
			return firstAddress(message.getFrom());
		} catch (MessagingException e) {
			log.warn("Nie udalo sie odczytac nadawcy wiadomosci: " + e.getMessage());
			return "";
		}
	}

	/** The bare address of the first TO recipient, "" when unknown. */
	public static String getTo(Message message) {
		try {
			return firstAddress(message.getRecipients(Message.RecipientType.TO));
		} catch (MessagingException e) {
			log.warn("Nie udalo sie odczytac odbiorcy wiadomosci: " + e.getMessage());
			return "";
		}
	}

	/**
	 * The id of the message in the archive: the next value of the sequence pm_efakt_mailid_seq when
	 * UseSequenceAsMessageIdGenerator is TRUE, else its Message-ID header (its UID when it has none).
	 */
	public static String getUniqueMessageId(Message message, AdditionalOptions additionalOptions) throws Exception {
		if ("TRUE".equalsIgnoreCase(additionalOptions.getUseSequenceAsMessageIdGenerator())) {
			try (Connection c = DBUtils.connectToDB();
				 ResultSet rs = c.createStatement().executeQuery("SELECT nextval('pm_efakt_mailid_seq')")) {
				rs.next();
				return rs.getString(1);
			}
		}
		String messageId = message instanceof MimeMessage ? ((MimeMessage) message).getMessageID() : null;
		return StringUtils.isNotBlank(messageId) ? messageId : getMessageUID(message);
	}

	/** The first address in the text ("Name <a@b>" or "a@b"), or null. */
	public static String getAddressFromString(String text) {
		if (text == null) {
			return null;
		}
		Matcher matcher = Pattern.compile("[^\\s<>\"',;]+@[^\\s<>\"',;]+").matcher(text);
		return matcher.find() ? matcher.group() : null;
	}

	public static Object getPartContent(Part part) throws MessagingException, IOException {
		return part.getContent();
	}

	/** The part's content type, its primary and sub type in lower case (MIME types are case-insensitive). */
	public static ContentType getContentType(Part part) throws MessagingException {
		ContentType type = new ContentType(part.getContentType());
		return new ContentType(StringUtils.lowerCase(type.getPrimaryType()), StringUtils.lowerCase(type.getSubType()),
				type.getParameterList());
	}

	/** The decoded file name of the part, or null. */
	public static String getPartFileName(Part part) throws MessagingException, IOException {
		String name = part.getFileName();
		return name == null ? null : decodeText(name, true);
	}

	/** The leaf parts of the message, multiparts opened, in their order. */
	public static List<Part> decomposePart(Part part) throws MessagingException, IOException {
		List<Part> parts = new ArrayList<Part>();
		Object content = part.getContent();
		if (content instanceof Multipart) {
			Multipart multipart = (Multipart) content;
			for (int i = 0; i < multipart.getCount(); i++) {
				parts.addAll(decomposePart(multipart.getBodyPart(i)));
			}
		} else {
			parts.add(part);
		}
		return parts;
	}

	/** The text of the message: its first text/plain part (else its first text/html part, tags removed). */
	public static String getMessageContent(Message message) {
		try {
			String html = null;
			for (Part part : decomposePart(message)) {
				if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || !(part.getContent() instanceof String)) {
					continue;
				}
				if (part.isMimeType("text/plain")) {
					return (String) part.getContent();
				}
				if (html == null && part.isMimeType("text/html")) {
					html = org.jsoup.Jsoup.parse((String) part.getContent()).text();
				}
			}
			return html == null ? "" : html;
		} catch (Exception e) {
			log.warn("Nie udalo sie odczytac tresci wiadomosci: " + e.getMessage());
			return "";
		}
	}

	/** The content as an index value holds it: trimmed, at most 4000 characters. */
	public static String verifyEmailContent(String content) {
		String value = StringUtils.trimToEmpty(content);
		return value.length() > 4000 ? value.substring(0, 4000) : value;
	}

	/** The file extensions (a ';'-list) of a MIME subtype. */
	public static String getExtFromMIME(String subtype) {
		String sub = StringUtils.lowerCase(subtype);
		if ("jpeg".equals(sub) || "pjpeg".equals(sub)) {
			return "jpg;jpeg";
		}
		if ("tiff".equals(sub)) {
			return "tif;tiff";
		}
		if ("plain".equals(sub)) {
			return "txt";
		}
		if ("html".equals(sub)) {
			return "html;htm";
		}
		if ("edifact".equals(sub) || "edi-x12".equals(sub)) {
			return "edi";
		}
		return StringUtils.defaultString(sub);
	}

	/** The values of an index entry "indexId;value;value..." joined by ';'. */
	public static String joinIndexValue(String[] indexEntry) {
		List<String> values = new ArrayList<String>();
		for (int i = 1; i < indexEntry.length; i++) {
			values.add(indexEntry[i]);
		}
		return StringUtils.join(values, ";");
	}

	/** The matchingNo-th match (from 1) of the regex in the value, "" when there is none. */
	public static String useRegexForIndexValue(String value, String regex, int matchingNo) {
		Matcher matcher = Pattern.compile(regex).matcher(value);
		for (int i = 1; matcher.find(); i++) {
			if (i == matchingNo) {
				return matcher.group();
			}
		}
		return "";
	}

	/** Stops the analysis of the message unless option IndexesMappingException is CONTINUE (the default). */
	public static void handleException(AdditionalOptions additionalOptions) throws IndexesMappingException {
		String option = additionalOptions.getIndexesMappingException();
		if (StringUtils.isNotBlank(option) && !"CONTINUE".equalsIgnoreCase(option)) {
			throw new IndexesMappingException();
		}
	}

	/**
	 * An attachment that its supplier's rule marks as no invoice: handed to the method
	 * process(Attachment, Message, File, AdditionalOptions) of the class NonInvoiceAttachmentProcessorClass, else
	 * left out of the archive.
	 */
	public static void handleAttachmentService(AttachmentServiceException e) {
		String processorClass = e.getAdditionalOptions() == null ? null
				: e.getAdditionalOptions().getNonInvoiceAttachmentProcessorClass();
		if (StringUtils.isBlank(processorClass)) {
			log.info("Zalacznik " + (e.getFile() == null ? "" : e.getFile().getName()) + " nie jest faktura - pominiety");
			return;
		}
		try {
			Class<?> processor = Class.forName(processorClass);
			Method process = processor.getMethod("process", com.talrarex.PlusEFaktura.util.attachment.Attachment.class,
					Message.class, File.class, AdditionalOptions.class);
			process.invoke(java.lang.reflect.Modifier.isStatic(process.getModifiers()) ? null : processor.newInstance(),
					e.getAttachment(), e.getMailMessage(), e.getFile(), e.getAdditionalOptions());
		} catch (Exception ex) {
			log.error("Blad przetwarzania zalacznika niebedacego faktura: " + ex.getMessage(), ex);
		}
	}

	/** The id of the index of that name in the document class, "-1" when the class has no such index. */
	public static String GetIndexIdForDocClass(String docClassName, String indexName) {
		try {
			DBManagement db = new DBManagement();
			DocClassTable docClass = db.getDocClassByName(docClassName);
			IndexTable index = docClass == null ? null : db.getIndexByNameInDocClass(String.valueOf(docClass.getId()), indexName);
			return index == null ? "-1" : String.valueOf(index.getId());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return "-1";
		}
	}

	/** Adds an index (type string, integer, float, date or list) to the document class; its id, -1 when it failed. */
	public static long CreateIndexForDocClass(String docClassId, String name, String descr, String type, String unused) {
		try (Connection c = DBUtils.connectToDB();
			 PreparedStatement ps = c.prepareStatement("INSERT INTO pm_docclass_index (docclass_id, name, description,"
					 + " type) VALUES (?, ?, ?, ?) RETURNING id")) {
			ps.setLong(1, Long.parseLong(docClassId));
			ps.setString(2, name);
			ps.setString(3, descr);
			ps.setString(4, type.trim().toLowerCase());
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getLong(1);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return -1;
		}
	}

	/**
	 * Creates the document class in the archive directory named device (made with the folder as its path when
	 * there is none), with the comma-separated indexes and their types. Expiration "NEVER": the documents do not
	 * expire, else the number of days they are kept. False when the class or one of its indexes could not be made.
	 */
	public static boolean AddDocClassWithIndecies(String name, String descr, String device, String folder,
			String expirationDate, String indexNamesCsv, String indexTypesCsv, String encoding, String compressing,
			String indexing, String cipherAlgorithm, String keyLength) {
		String[] indexNames = indexNamesCsv.split(",");
		String[] indexTypes = indexTypesCsv.split(",");
		if (indexNames.length != indexTypes.length) {
			log.warn("Liczba indeksow i ich typow klasy dokumentow " + name + " rozni sie");
			return false;
		}
		DocumentClassService documentClassService = SpringContext.getBean(DocumentClassService.class);
		if (documentClassService.getDocumentClass(name) != null) {
			log.warn("Klasa dokumentow " + name + " juz istnieje");
			return false;
		}
		Session session = HibernateUtil.getSessionFactory().openSession();
		try {
			Directory directory = (Directory) session.createCriteria(Directory.class)
					.add(org.hibernate.criterion.Restrictions.eq("name", device)).setMaxResults(1).uniqueResult();
			if (directory == null) {
				directory = new Directory();
				directory.setName(device);
				directory.setPath(convertBackslashesToSlashes(folder));
				org.hibernate.Transaction tx = session.beginTransaction();
				session.save(directory);
				tx.commit();
				new File(directory.getPath()).mkdirs();
			}
			DocumentClass documentClass = new DocumentClass();
			documentClass.setName(name);
			documentClass.setDescription(descr);
			documentClass.setDirectory(directory);
			if (!"NEVER".equalsIgnoreCase(StringUtils.trim(expirationDate))) {
				documentClass.setExpirationType("dayCnt");
				documentClass.setExpiration(StringUtils.trim(expirationDate));
			}
			documentClass.setEncoding("TRUE".equalsIgnoreCase(StringUtils.trim(encoding)));
			documentClass.setCompressing("TRUE".equalsIgnoreCase(StringUtils.trim(compressing)));
			documentClass.setIndexing("TRUE".equalsIgnoreCase(StringUtils.trim(indexing)));
			if (documentClass.isEncoding()) {
				documentClass.setCipherAlgorithm(StringUtils.trim(cipherAlgorithm));
				documentClass.setKeyLength(Long.valueOf(StringUtils.trim(keyLength)));
			}
			documentClassService.createDocumentClass(documentClass);
			new File(documentClassService.getFullPathForDocClass(documentClass.getId())).mkdirs();
			for (int i = 0; i < indexNames.length; i++) {
				if (CreateIndexForDocClass(String.valueOf(documentClass.getId()), indexNames[i].trim(), indexNames[i].trim(),
						indexTypes[i], "") == -1) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			session.close();
		}
	}
}
