package com.talrarex.PlusEFaktura.util.editopdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.talrarex.PlusEFaktura.util.AdditionalOptions;
import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;

/** EDIFACT segments (ended by ', elements by +, components by :) printed one a line under their labels. */
public class EdiToPdfConverterImpl implements EdiToPdfConverter {

	public static Logger log = Logger.getLogger(EdiToPdfConverterImpl.class);

	public byte[] convert(InputStream ediInvoice, EdiToPdf ediToPdf) {
		try {
			Map<String, String> labels = new LinkedHashMap<String, String>();
			for (String line : StringUtils.defaultString(ediToPdf.getMapping()).split("\\r?\\n")) {
				if (line.contains("=")) {
					labels.put(StringUtils.substringBefore(line, "=").trim(), StringUtils.substringAfter(line, "=").trim());
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Document document = new Document();
			PdfWriter.getInstance(document, out);
			document.open();
			document.add(new Paragraph(StringUtils.defaultString(ediToPdf.getName()), new Font(Font.HELVETICA, 14, Font.BOLD)));
			for (String segment : IOUtils.toString(ediInvoice, StandardCharsets.UTF_8).split("'")) {
				segment = segment.trim();
				String tag = StringUtils.substringBefore(segment, "+");
				if (segment.isEmpty() || (!labels.isEmpty() && !labels.containsKey(tag))) {
					continue;
				}
				String values = StringUtils.substringAfter(segment, "+").replace('+', ' ').replace(':', ' ');
				document.add(new Paragraph((labels.isEmpty() ? tag : labels.get(tag)) + ": " + values));
			}
			document.close();
			return out.toByteArray();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	public File convert(InputStream ediInvoice, EdiToPdf ediToPdf, AdditionalOptions additionalOptions) {
		byte[] pdf = convert(ediInvoice, ediToPdf);
		try {
			return pdf == null ? null : PlusEFakturaTools.saveBytesToFile(additionalOptions.getDirPathForTempFile(), "pdf", pdf);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
