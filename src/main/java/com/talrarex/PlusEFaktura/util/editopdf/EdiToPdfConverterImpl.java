/*
 * Builds a PDF from an EDIFACT text. The supplier's mapping lines become a tag-to-label table,
 * readSegments splits the text into segments, and each kept segment is printed as "label: values"
 * under a bold title. A non-empty mapping keeps only the mapped tags, in the order they appear in
 * the text, while an empty one prints every segment under its tag. The file variant saves the same
 * bytes in the temporary folder, and every failure is logged and gives null.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;
import com.talrarex.PlusEFaktura.util.AdditionalOptions;
import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;

/** EDIFACT segments (ended by ', elements by +, components by :, ? releasing) printed one a line under their labels. */
public class EdiToPdfConverterImpl implements EdiToPdfConverter {

	public static Logger log = Logger.getLogger(EdiToPdfConverterImpl.class);

	public byte[] convert(InputStream ediInvoice, EdiToPdf ediToPdf) {
		try {
			Map<String, String> labels = new LinkedHashMap<String, String>();
			// Lines without "=" are skipped; "NAD=Party" maps NAD to Party, and a repeated tag
			// keeps its last label.
			for (String line : StringUtils.defaultString(ediToPdf.getMapping()).split("\\r?\\n")) {
				if (line.contains("=")) {
					labels.put(StringUtils.substringBefore(line, "=").trim(), StringUtils.substringAfter(line, "=").trim());
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Document document = new Document();
			PdfWriter.getInstance(document, out);
			document.open();
			BaseFont helvetica = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1250, BaseFont.NOT_EMBEDDED);
			document.add(new Paragraph(StringUtils.defaultString(ediToPdf.getName()), new Font(helvetica, 14, Font.BOLD)));
			Font font = new Font(helvetica, 12);
			for (String[] segment : readSegments(IOUtils.toString(ediInvoice, StandardCharsets.UTF_8))) {
				String tag = segment[0];
				// A segment without a tag, such as the blank piece after a final terminator
				// followed by a newline, is skipped.
				if (tag.isEmpty() || (!labels.isEmpty() && !labels.containsKey(tag))) {
					continue;
				}
				document.add(new Paragraph((labels.isEmpty() ? tag : labels.get(tag)) + ": " + segment[1], font));
			}
			document.close();
			return out.toByteArray();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The segments as {tag, values}: the values' element and component separators become spaces, a character after the
	 * release character stands for itself. The separators are the ones a leading UNA segment declares, else ' + : ?.
	 */
	private static List<String[]> readSegments(String text) {
		// For "NAD+BY+123:9", the first + sets the tag to NAD, the later + and : become spaces,
		// and the end gives {NAD, "BY 123 9"}; "a?+b" gives the value "a+b".
		char component = ':', element = '+', release = '?', terminator = '\'';
		text = StringUtils.stripStart(text, null);
		// UNA declares the component at index 3, the element at 4, the release at 6 and the
		// terminator at 8. Indexes 5 and 7 are not read, and "UNA:+.? '" sets the defaults.
		if (text.startsWith("UNA") && text.length() >= 9) {
			component = text.charAt(3);
			element = text.charAt(4);
			release = text.charAt(6);
			terminator = text.charAt(8);
			text = text.substring(9);
		}
		List<String[]> segments = new ArrayList<String[]>();
		StringBuilder values = new StringBuilder();
		String tag = null;
		// Going one step past the end feeds a terminator, so a last segment without one is still
		// emitted.
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : terminator;
			// A space as the release character means there is none, and a release character in the
			// last position is kept as an ordinary character.
			if (c == release && release != ' ' && i + 1 < text.length()) {
				values.append(text.charAt(++i));
			} else if (c == terminator) {
				// Trailing whitespace is dropped here, and the tag is trimmed, so a line break
				// after the previous terminator does not reach the tag.
				String rest = StringUtils.stripEnd(values.toString(), null);
				segments.add(tag == null ? new String[] { rest.trim(), "" } : new String[] { tag, rest });
				values.setLength(0);
				tag = null;
			} else if (c == element && tag == null) {
				tag = values.toString().trim();
				values.setLength(0);
			} else {
				values.append(c == element || c == component ? ' ' : c);
			}
		}
		return segments;
	}

	public File convert(InputStream ediInvoice, EdiToPdf ediToPdf, AdditionalOptions additionalOptions) {
		byte[] pdf = convert(ediInvoice, ediToPdf);
		try {
			// No file is written when conversion gave null, and an error while saving also gives
			// null.
			return pdf == null ? null : PlusEFakturaTools.saveBytesToFile(additionalOptions.getDirPathForTempFile(), "pdf", pdf);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
