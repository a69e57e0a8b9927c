package com.talrarex.PlusEFaktura.util.docxtopdf;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

import com.talrarex.PlusEFaktura.util.emailtopdf.EmailToPdfMapping;

/** Fills the ${name} fields of a DOCX template and renders it as PDF. */
public interface DocxTemplateToPdfConverter {

	byte[] convert(WordprocessingMLPackage template, EmailToPdfMapping mapping, String converterType);
}
