/*
 * Extracts plain text from a PDF file with one of two PDFBox generations and falls back to iText
 * when PDFBox fails. Each reader passes its output through conversions, which decodes the text,
 * replaces a fixed set of marker sequences with Polish letters, trims it and removes a trailing
 * Constants.ENTER. Missing files and extraction errors are logged rather than thrown, and callers
 * receive an empty string when the file is missing or the iText reading fails.
 */
package com.talrarex.PlusEFaktura.util;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;

import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;
import org.pdfbox.cos.COSDocument;
import org.pdfbox.pdfparser.PDFParser;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.util.PDFTextStripper;

public class PDFAnalyzer {

	public static Logger log = Logger.getLogger(PDFAnalyzer.class);

	/**
	 * Odczyt zawartości PDF przy uzyciu PDFBox w wersji 0.7.3; w razie bledu odczyt biblioteka IText
	 */
	public static String readPDFWithPdfBox_0_7_3(File file) {
		log.trace("********** readPDFWithPdfBox_0_7_3(File file) **********");

		PDFParser parser = null;
		String parsedText = "";
		PDFTextStripper pdfStripper = null;
		PDDocument pdDoc = null;
		COSDocument cosDoc = null;
		FileInputStream fis = null;

		try
		{
			// A null or nonexistent file is reported through PlusEFakturaException, which is
			// caught just below as a warning and leaves parsedText empty. No iText fallback runs
			// in that case.
			if (file != null && file.exists()){
				fis = new FileInputStream(file);

				parser = new PDFParser(fis);
	            parser.parse();

	            cosDoc = parser.getDocument();

	            pdfStripper = new PDFTextStripper();
	            pdDoc = new PDDocument(cosDoc);

	            parsedText = pdfStripper.getText(pdDoc);
	            parsedText = conversions(parsedText);
			} else {
				throw new PlusEFakturaException("Plik poddawany analizie nie istnieje");
			}
		} catch (PlusEFakturaException e) {
			log.warn(e.getMessage());
		} catch (Throwable t) {
			// Catching Throwable sends every other failure, errors included, to iText extraction,
			// and its result becomes the return value.
			parsedText = readPDFWithIText(file);
		} finally {
			// Closing runs on every path. Because the three closes share one try, an exception
			// from one skips the closes after it.
			try {
				if (cosDoc != null) {
					cosDoc.close();
				}
				if (pdDoc != null) {
					pdDoc.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

        return parsedText;
	}

	/**
	 * Odczyt zawartości PDF przy uzyciu PDFBox w wersji 1.7.1; w razie bledu odczyt biblioteka IText
	 */
	@SuppressWarnings("deprecation")
	public static String readPDFWithPdfBox_1_7_1(File file) {
		log.trace("********** readPDFWithPdfBox_1_7_1(File file) **********");

		org.apache.pdfbox.pdfparser.PDFParser parser = null;
		String parsedText = "";
		org.apache.pdfbox.util.PDFTextStripper pdfStripper = null;
		org.apache.pdfbox.pdmodel.PDDocument pdDoc = null;
		org.apache.pdfbox.cos.COSDocument cosDoc = null;
		FileInputStream fis = null;

		try
		{
			if (file != null && file.exists()){

				fis = new FileInputStream(file);

				parser = new org.apache.pdfbox.pdfparser.PDFParser(fis);
	            parser.parse();

	            cosDoc = parser.getDocument();

	            pdfStripper = new org.apache.pdfbox.util.PDFTextStripper();

	            pdDoc = new org.apache.pdfbox.pdmodel.PDDocument(cosDoc);

	            pdDoc.setAllSecurityToBeRemoved(true);

	            // This second stripper, built with the UTF-8 encoding argument, replaces the one
	            // created above and is the one actually used.
	            pdfStripper =  new org.apache.pdfbox.util.PDFTextStripper("UTF-8");

	            parsedText = pdfStripper.getText(pdDoc);

	            parsedText = conversions(parsedText);
			} else {
				throw new PlusEFakturaException("Plik poddawany analizie nie istnieje");
			}

        } catch (PlusEFakturaException e) {
			log.warn(e.getMessage());
		} catch (Throwable t) {
			parsedText = readPDFWithIText(file);
        } finally {
			try {
				if (cosDoc != null) {
					cosDoc.close();
				}
				if (pdDoc != null) {
					pdDoc.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

        return parsedText;
	}

	/**
	 * Odczyt zawartości PDF przy uzyciu biblioteki IText
	 */
	public static String readPDFWithIText(File file) {
		log.trace("********** readPDFWithIText(File file) **********");

		String parsedText = "";
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);
			PdfReader reader = new PdfReader(fis);
			int numberOfPages = reader.getNumberOfPages();
			PdfTextExtractor extractor = new PdfTextExtractor(reader);
			// iText numbers pages from 1, so the loop covers 1 through numberOfPages inclusive.
			for (int i = 1; i <= numberOfPages; i++) {
				String pageText = extractor.getTextFromPage(i);
				if (pageText != null) {
					// Line breaks are normalised to Constants.ENTER. With "\n", every carriage
					// return is removed. With "\r\n", each "\n" is expanded and the doubled
					// carriage return collapses, so "a\r\nb" becomes "a\r\r\nb" and then "a\r\nb"
					// again.
					if (Constants.ENTER.compareToIgnoreCase("\n") == 0) {
						pageText = pageText.replaceAll("\r", "");
					} else if (Constants.ENTER.compareToIgnoreCase("\r\n") == 0) {
						pageText = pageText.replaceAll("\n", Constants.ENTER);
						pageText = pageText.replaceAll("\r\r", "\r");
					}
					parsedText = parsedText.concat(pageText);;
					// Pages are joined with one ENTER between them and none after the last page,
					// while a null page adds neither text nor separator.
					if (i != numberOfPages) {
						parsedText = parsedText.concat(Constants.ENTER);
					}
				}
		    }
			parsedText = conversions(parsedText);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Any failure discards the text already gathered from earlier pages.
			parsedText = "";
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		return parsedText;
	}

	/**
	 * Shared by all three readers. If decodeText yields null, null is returned unchanged.
	 */
	private static String conversions(String parsedText) throws Exception {
		parsedText = PlusEFakturaTools.decodeText(parsedText, false);
		if (parsedText != null) {
			// Each fixed marker sequence found in the extracted text is replaced by the Polish
			// letter written beside it, in this order, across the whole text.
			parsedText = parsedText.replaceAll("FL017Ch", "ż");
			parsedText = parsedText.replaceAll("FL0142h", "ł");
			parsedText = parsedText.replaceAll("FL0141h", "Ł");
			parsedText = parsedText.replaceAll("FL015Bh", "ś");
			parsedText = parsedText.replaceAll("FL0107h", "ć");
			parsedText = parsedText.replaceAll("FL0143h", "Ń");
			parsedText = parsedText.replaceAll("FL0105h", "ą");
			parsedText = parsedText.replaceAll("FL0119h", "ę");
			parsedText = parsedText.trim();
			if (parsedText.endsWith(Constants.ENTER)) {
				parsedText = parsedText.substring(0, parsedText.length() - Constants.ENTER.length());
			}
		}
		return parsedText;
	}

}
