/*
 * Converts an uploaded EDI invoice to PDF and returns it as a download. The multipart request is
 * parsed with Commons FileUpload. Its first part holds the EDI file and its second the numeric id
 * of an EdiToPdf configuration loaded through EdiToPdfManager, and both are passed to
 * EdiToPdfConverterImpl. The response is written in finally: the PDF bytes with an attachment name
 * built from the upload's name, or a 500 status when no bytes were produced. The parsed items are
 * deleted afterwards.
 */
package com.talrarex.servlet.extension.PlusEFaktura;

import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdf;
import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdfConverter;
import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdfConverterImpl;
import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdfManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ConvertInvoiceFromEdiToPdf extends HttpServlet {
	
	public static Logger log = Logger.getLogger(ConvertInvoiceFromEdiToPdf.class);
	
	private static final long serialVersionUID = 1L;
	/**
	 * Appended after a dot to the upload's base name to form the download name.
	 */
	private static final String FILE_EXTENSION = "pdf";

	public ConvertInvoiceFromEdiToPdf() {
		super();
	}   
	
	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		this.doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.trace("************************* ConvertInvoiceFromEdiToPdf Servlet ****************************");
		
		ServletOutputStream servletOutputStream = null;
		String fileName = "";
		byte[] pdfInvoice = null;
		List<FileItem> fileItemList = null;
		
		try {
			// uzyskanie wygenerowanej faktury
			fileItemList = parseMultipartRequest(request);
			// Part order is fixed: index 0 is the invoice file and index 1 the configuration id as
			// text; a request with fewer parts throws here, is logged, and gets the 500 response.
			FileItem invoiceItem = fileItemList.get(0);
			// A non-numeric id throws NumberFormatException and takes the same error path.
			EdiToPdf ediToPdf = EdiToPdfManager.getById(Long.valueOf(fileItemList.get(1).getString()));
			// try-with-resources closes the upload stream even when the conversion throws.
			try (InputStream ediInvoice = invoiceItem.getInputStream()) {
				pdfInvoice = convertEdiToPdf(ediInvoice, ediToPdf);
			}
			// Reached only after a successful conversion, so after a failure the header carries an
			// empty file name.
			fileName = buildFileName(invoiceItem);
		} catch (Exception e) {
			// Failures are logged here; the response below is then an error status.
			log.error(e.getMessage(), e);
		} finally {
			try {
				// Headers are set in finally; after a failed conversion the error status sent below
				// replaces the PDF attachment response.
				response.setContentType("application/pdf");
				response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");   
				
				//write of the generated invoice
				if (pdfInvoice != null) {			
					// The length comes from the finished byte array and is set before the body is
					// written.
					response.setContentLength(pdfInvoice.length);
					servletOutputStream = response.getOutputStream();
					IOUtils.write(pdfInvoice, servletOutputStream);
					servletOutputStream.flush();
				} else {
					// Also taken when the converter itself returned null.
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {				
				// Only a stream actually obtained from the response is closed, and a failure to
				// close is only logged.
				if (servletOutputStream != null) servletOutputStream.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}			
			if (fileItemList != null) {
				// removes the uploads' temporary files
				for (FileItem fileItem : fileItemList) fileItem.delete();
			}
		}
	}
	
	private List<FileItem> parseMultipartRequest(HttpServletRequest request) throws FileUploadException {
		// DiskFileItemFactory keeps small parts in memory and writes larger ones to temporary
		// files, which is why the items are deleted in finally.
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		return upload.parseRequest(request);
	}
	
	/**
	 * For an upload named "invoice.edi" the result is "invoice.pdf".
	 */
	private String buildFileName(FileItem invoiceItem) {
		StringBuilder fileName = new StringBuilder();
		fileName.append(getBaseName(invoiceItem));
		fileName.append(".");
		fileName.append(FILE_EXTENSION);
		
		return fileName.toString();
	}
	
	private String getBaseName(FileItem invoiceItem) {
		// FilenameUtils.getBaseName drops both the directory and the extension, so "dir/inv.edi"
		// yields "inv".
		return FilenameUtils.getBaseName(invoiceItem.getName());
	}
	
	private byte[] convertEdiToPdf(InputStream ediInvoice, EdiToPdf ediToPdf) {
		// A new converter is created on each call, so requests share no converter instance.
		EdiToPdfConverter converter = new EdiToPdfConverterImpl();
		return converter.convert(ediInvoice, ediToPdf);
	}
}
