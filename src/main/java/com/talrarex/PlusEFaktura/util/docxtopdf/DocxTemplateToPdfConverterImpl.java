/*
 * Fills a DOCX template's fields from the mapping's values, then rebuilds the document as a plain
 * PDF. Every paragraph of the body, including those inside tables, becomes one PDF paragraph of
 * its text in 10-point Helvetica. One traversal gathers the paragraphs, then a second traversal
 * for each paragraph joins its text and line breaks, so other content such as styling is not
 * carried over. Any failure is logged and gives null.
 */
package com.talrarex.PlusEFaktura.util.docxtopdf;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.log4j.Logger;
import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.Br;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.P;
import org.docx4j.wml.Text;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfWriter;
import com.talrarex.PlusEFaktura.util.emailtopdf.EmailToPdfMapping;

public class DocxTemplateToPdfConverterImpl implements DocxTemplateToPdfConverter {

	public static Logger log = Logger.getLogger(DocxTemplateToPdfConverterImpl.class);

	/** The PDF, null when the template cannot be filled or rendered. */
	public byte[] convert(WordprocessingMLPackage template, EmailToPdfMapping mapping, String converterType) {
		try {
			// The replacement changes the template package itself, so the caller's package holds
			// the filled values afterwards.
			template.getMainDocumentPart().variableReplace(mapping.getValues());
			return renderWithIText(template);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	private byte[] renderWithIText(WordprocessingMLPackage template) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The default constructor gives an A4 page with default margins.
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		// The CP1250 code page lets the non-embedded Helvetica draw Central European letters.
		Font font = new Font(BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1250, BaseFont.NOT_EMBEDDED), 10);
		for (Object paragraph : paragraphs(template.getMainDocumentPart().getContent())) {
			document.add(new Paragraph(text(paragraph), font));
		}
		document.close();
		return out.toByteArray();
	}

	/** The paragraphs of the body, those in tables included, in their order. */
	private static List<Object> paragraphs(List<Object> content) {
		final List<Object> paragraphs = new java.util.ArrayList<Object>();
		new TraversalUtil(content, new TraversalUtil.CallbackImpl() {
			@Override
			public List<Object> apply(Object o) {
				if (o instanceof P) {
					paragraphs.add(o);
				}
				return null;
			}
		});
		return paragraphs;
	}

	/** The text of a paragraph, its line breaks as new lines. */
	private static String text(Object paragraph) {
		final StringBuilder text = new StringBuilder();
		new TraversalUtil(((ContentAccessor) XmlUtils.unwrap(paragraph)).getContent(), new TraversalUtil.CallbackImpl() {
			@Override
			public List<Object> apply(Object o) {
				// Text and breaks inside runs can come wrapped in JAXBElement, so each node is
				// unwrapped before the type checks.
				o = XmlUtils.unwrap(o);
				if (o instanceof Text) {
					text.append(((Text) o).getValue());
				} else if (o instanceof Br) {
					// A w:br becomes a newline, which the PDF paragraph shows as a line break.
					text.append('\n');
				}
				return null;
			}
		});
		return text.toString();
	}
}
