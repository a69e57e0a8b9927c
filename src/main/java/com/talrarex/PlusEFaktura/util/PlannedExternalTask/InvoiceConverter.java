/*
 * Scheduled task that extracts the text of a PDF or .sig file and writes it to a new .txt file
 * with the same base name in the same folder. Validation failures throw PlusEFakturaException and
 * are only logged as warnings. Any other exception is logged as an error, and if the output stream
 * was opened, the partly written txt file is deleted. The stream is closed in finally unless the
 * error path already closed it, and the elapsed time is logged at the end.
 */
package com.talrarex.PlusEFaktura.util.PlannedExternalTask;

import com.talrarex.PlusEFaktura.util.PDFAnalyzer;
import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class InvoiceConverter extends AbstractAdvancedTask
{
	public static Logger log = Logger.getLogger(InvoiceConverter.class);
	
	@SuppressWarnings("unused")
	@AdvancedTask(
			name="ConvertPdfToTxt",
			description="ConvertPdfToTxt_desc",
			cancelable=false,
			translator = AdvancedTask.Translator.I18NCUSTOM
	)
	public static void ConvertPdfToTxt(
			@TaskParam(name="sPdfPath", description="sPdfPath_desc")
			String sPdfPath
	){

		log.info("**************** ConvertPdfToTxt(sPdfPath="+sPdfPath+
				") *****************");
		long startTime = new java.util.Date().getTime();
		
		String sTxtName = "";
		String sPdfName = "";
		String sPdfNameWithpoutExt = "";
		String sTxtPath = "";
		String sParsedText = null;
		String sPathWithoutName = "";
		Integer lastSlashPos = null;
		Integer lastDotPos = null;
		File pdfFile = null;
		File txtFile = null;
		FileOutputStream fos = null;
		boolean txtFileCreated = false;
		boolean fosClosed = false;
		

		try
		{
			if(StringUtils.isBlank(sPdfPath))
				throw new PlusEFakturaException("Brak podanej sciezko do pliku pdf");
			// The suffix test is case-insensitive and has no dot, so "a.PDF" passes, and so does
			// any path merely ending in "pdf".
			if(!(sPdfPath.toLowerCase().endsWith("pdf") || sPdfPath.toLowerCase().endsWith("sig")) )
				throw new PlusEFakturaException("Sciezka nie odnosi sie do pliku pdf");
			
			// Normalising first lets the lastIndexOf("/") below find the folder in Windows-style
			// paths too.
			sPdfPath = PlusEFakturaTools.convertBackslashesToSlashes(sPdfPath);
			
			pdfFile = new File(sPdfPath);
			if(!pdfFile.exists())
				throw new PlusEFakturaException("Nie istnieje plik o lokalizacji "+sPdfPath);

			sPdfName = pdfFile.getName();
			if(StringUtils.isBlank(sPdfName))
				throw new PlusEFakturaException("Brak nazwy pliku pdf");
			
			lastSlashPos = sPdfPath.lastIndexOf("/");
			// Keeps the trailing slash, e.g. "C:/in/a.pdf" gives "C:/in/"; a path with no slash
			// yields an empty string and is rejected.
			sPathWithoutName = sPdfPath.substring(0, lastSlashPos+1);
			if(StringUtils.isBlank(sPathWithoutName))
				throw new PlusEFakturaException("Nie udalo sie poprawnie uzyskac sciezki dla pliku txt");
			
			if(!sPathWithoutName.endsWith("/"))
				sPathWithoutName += "/";
			
			sParsedText = PDFAnalyzer.readPDFWithPdfBox_1_7_1(pdfFile);
			if(StringUtils.isBlank(sParsedText) 
					|| sParsedText.equalsIgnoreCase("\n")
					|| sParsedText.equalsIgnoreCase("\r\n")
					|| sParsedText.equalsIgnoreCase(" "))
				throw new PlusEFakturaException("Nie udalo sie uzyskac zawartosci pliku pdf. " +
						"Plik txt nie bedzie tworzony");
			
			log.info("Poprawnie pobrano zawartosc tekstowa pliku pdf z lokalizacji "+sPdfPath);
			
			lastDotPos = sPdfName.lastIndexOf(".");
			// "faktura.pdf" becomes "faktura.txt" and "a.pdf.sig" becomes "a.pdf.txt"; a name with
			// no dot makes substring throw, which lands in the generic catch.
			sPdfNameWithpoutExt = sPdfName.substring(0, lastDotPos);
			sTxtName = sPdfNameWithpoutExt +".txt";
			sTxtPath = sPathWithoutName+sTxtName;
			
			txtFile = new File(sTxtPath);
			// createNewFile returns false when the file already exists, so an earlier txt is never
			// overwritten.
			txtFileCreated = txtFile.createNewFile();
			
			if(!txtFileCreated || !txtFile.exists())
				throw new PlusEFakturaException("Nie udalo sie utworzyc pliku txt w lokalizacji "+sTxtPath
						+". Sprawdz, czy plik juz istnieje");
			
			log.info("Udalo sie utworzyc plik txt w lokalizacji "+sTxtPath);
			
			fos = new FileOutputStream(sTxtPath);
			// getBytes uses the platform default charset.
			fos.write(sParsedText.getBytes());
			
			log.info("Plik pdf z lokalizacji "+sPdfPath+" przekonwertowany do pliku txt w lokalizacji "+sTxtPath);
		}
		catch (PlusEFakturaException e)
		{
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			try {
				if(fos != null && txtFile != null)
				{
					fos.close();
					// Marking the stream closed stops finally from closing it a second time.
					fosClosed = true;
					txtFile.delete();
					log.info("Usunieto niepoprawnie utworzony plik txt z lokalizaci "+sTxtPath);
				}
			} catch (Exception e2) { log.error(e2.getMessage(), e2); }
		}
		finally
		{
			try {
				if(fos != null && !fosClosed)
				{
					fos.close();
				}
			} catch (Exception e3) { log.error(e3.getMessage(), e3); }
		}
		
		long stopTime = new java.util.Date().getTime();
		log.info("Czas konwertowania faktury z pdf do txt: "+
				PlusEFakturaTools.moduleDuration(stopTime-startTime));
	}
}
