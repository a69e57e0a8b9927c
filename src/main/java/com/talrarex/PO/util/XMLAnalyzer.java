package com.talrarex.PO.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/** Reads the PO module's XML files. */
public class XMLAnalyzer {

	public static Logger log = Logger.getLogger(XMLAnalyzer.class);

	/** The file as a DOM document, or null when it cannot be parsed. */
	public static Document convertFileToXML(File file) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
