/*
 * Reads the creation date stored in a PDF's document information, refusing files whose name lacks
 * a pdf extension.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;

public final class PlusEFakturaUtils {

	public static Logger LOG = Logger.getLogger(PlusEFakturaUtils.class);
	
	private PlusEFakturaUtils() {

	}

	public static Date getPdfCreationDate(File file) throws PlusEFakturaException{

		
		// The name is lowercased, so "A.PDF" passes; the file content is not checked here.
		if (!FilenameUtils.isExtension(StringUtils.lowerCase(file.getName()), "pdf")) {
			throw new PlusEFakturaException("Plik nie jest plikiem pdf");
		}

		PDDocument document = null;

		try {
			document = PDDocument.load(file);

			PDDocumentInformation documentInformation = document.getDocumentInformation();

			Calendar calendar = documentInformation.getCreationDate();

			// A PDF without a creation entry yields null here.
			if (calendar == null) {
				return null;
			}

			return calendar.getTime();
		} catch (IOException exception) {
			LOG.error(exception.getMessage(), exception);
		} finally {
			if (document != null) {
				try {
					document.close();
				} catch (IOException exception) {
					LOG.error(exception.getMessage(), exception);
				}
			}
		}

		return null;
	}

}
