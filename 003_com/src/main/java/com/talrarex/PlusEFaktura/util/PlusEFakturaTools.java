package com.talrarex.PlusEFaktura.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.mail.internet.MimeUtility;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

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
}
