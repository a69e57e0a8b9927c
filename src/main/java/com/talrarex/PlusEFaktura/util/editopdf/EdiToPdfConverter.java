package com.talrarex.PlusEFaktura.util.editopdf;

import java.io.File;
import java.io.InputStream;

import com.talrarex.PlusEFaktura.util.AdditionalOptions;

/** Turns an EDI invoice into a PDF as its supplier's mapping says. */
public interface EdiToPdfConverter {

	byte[] convert(InputStream ediInvoice, EdiToPdf ediToPdf);

	/** The PDF as a temporary file in the module's folder for temporary files. */
	File convert(InputStream ediInvoice, EdiToPdf ediToPdf, AdditionalOptions additionalOptions);
}
