package com.talrarex.PlusEFaktura.util.docxtopdf;

/** How a filled DOCX template becomes a PDF (setting AddMailAsPdfToArchiveAction/DocxToPdfConverterType). */
public enum DocxToPdfConverterType {

	/** The template's paragraphs, text and line breaks, laid out by iText (the default). */
	ITEXT;

	/** The type of that name; ITEXT when the name is blank or unknown. */
	public static DocxToPdfConverterType getByName(String name) {
		for (DocxToPdfConverterType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return ITEXT;
	}
}
