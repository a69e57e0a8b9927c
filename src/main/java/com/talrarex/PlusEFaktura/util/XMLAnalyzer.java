/*
 * Parses XML from a file path or a string into DOM documents, writes a document back to a file,
 * and reads a file or stream as UTF-8 text. Both parsing entry points share one private parser,
 * and each turns any failure into a logged error and a null result. The writing and text-reading
 * methods pass their exceptions on to the caller.
 */
package com.talrarex.PlusEFaktura.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/** Reading and writing of the module's XML files (templates). */
public class XMLAnalyzer {

	public static Logger log = Logger.getLogger(XMLAnalyzer.class);

	private static Document parse(InputStream in) throws Exception {
		// A new factory with default settings is made on each call, so parsing is not
		// namespace-aware.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}

	/** The parsed XML file, or null when it cannot be read. */
	public static Document getXMLFile(String path) {
		// try-with-resources closes the stream even when parsing fails.
		try (InputStream in = Files.newInputStream(Paths.get(path))) {
			return parse(in);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	public static void saveXML(Document doc, String path) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The output declares UTF-8, and no indentation is set, so the written file keeps the
		// document's own whitespace.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(doc), new StreamResult(new File(path)));
	}

	public static String convertXMLFileToStringFromFilePath(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	public static String convertXMLFileToStringFromInputStream(InputStream in) throws Exception {
		return IOUtils.toString(in, StandardCharsets.UTF_8);
	}

	/** The parsed XML text, or null when it is no well-formed XML. */
	public static Document convertStringToXMLFile(String xml) {
		try {
			// The parser decodes these bytes by the encoding named in an XML declaration or, when
			// there is none, as UTF-8, which is how the string was encoded.
			return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
