package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.mail.Message;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Klasa odpowiedzialna za dodawanie pliku eml do archiwum.
 */
public class AddEmlToArchiveAction
{
	/**
	* Logger do logowania informacji.
	*/
	public static Logger log = Logger.getLogger(AddEmlToArchiveAction.class);
	
	/**
	* Logger do logowania komunikatów dla klienta.
	*/
	public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");

	/**
	 * Dodaje plik eml do archiwum.
	 * @param message	email z którego zostanie zapisany do archiwum plik eml.
	 * @param msgId	identyfikator dodawanej wiadomosci.
	 * @param additionalOptions	usługa potrzebna do pobrania informacji o indeksach do których mają zostać dodane pliki z wiadomosci,
	 * 							o katalogu tymaczasowym oraz o rozszerzeniach plików które nie powinny zostać dodane do archiwum.
	 * @param archiveClass	klasa dokumentow w archiwum do której mają zostać dodane pliki. 
	 */
	static public void addEml(Message message, String msgId, AdditionalOptions additionalOptions, String archiveClass)
	{
		log.trace("******************** AddEml(Message, msgId=" + msgId + ", AdditionalOptions, archiveClass=" + archiveClass + ") ********************");
		
		String nameOfTheFile = "";
		String subject = "";
		String sExt = "eml";
		File emlFile = null;
		String fileId = "";
		AddResult addResult = new AddResult();
		Set<String> indexesMail = new HashSet<String>();
	
		try
		{
			log.info("Dodawanie pliku eml do archiwum do klasy dokumentow " + archiveClass);
			clientLog.info("Dodawanie pliku eml do archiwum do klasy dokumentow " + archiveClass);
			
			//*****pobranie informacji o tym, do których indeksów mają zostać dodane poszczególne informacje na temat pliku eml
			String emailIndex = additionalOptions.getEmailToIndexForMail();
			String dateIndex = additionalOptions.getDateToIndexForMail();
			String subjectIndex = additionalOptions.getSubjectToIndexForMail();
			String contentIndex = additionalOptions.getContentToIndexForMail();
			String fileNameIndex = additionalOptions.getFileNameToIndexForMail();
			String extIndex = additionalOptions.getExtensionToIndexForMail();
			String msgIdIndex = additionalOptions.getMessageIdToIndexForMail();
			String mailboxIndex = additionalOptions.getMailboxToIndexForMail();
						
			//*****ustawienie wartosci informacji na temat dodawanego pliku eml
			String emailAddress = PlusEFakturaTools.getFrom(message);
			subject = PlusEFakturaTools.decodeText(message.getSubject(), false);
			if(StringUtils.isBlank(subject))
			{
				SecureRandom random = new SecureRandom();
				long n = random.nextLong();
				//Math.abs(Long.MIN_VALUE) zwraca wartosc ujemna
				if (n == Long.MIN_VALUE) 
					n = 0L;
				else 
					n = Math.abs(n);
				
				subject = String.valueOf(n);
			}
			nameOfTheFile = subject + '.' + sExt;
			
			//*****zapis na wybranych indeksach w archiwum informacji o pliku eml
			try
			{
				//email
				if (StringUtils.isNotBlank(emailIndex)) 
				{
					String emailIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, emailIndex);
					if (!emailIndexId.equalsIgnoreCase("-1"))
					{
						String sender = emailAddress;
						if (StringUtils.isBlank(sender)) 
							sender = "N/A";
						indexesMail.add(emailIndexId + ";" + sender);
					}
					else
					{
						log.warn("Indeks o nazwie " + emailIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
						clientLog.warn("Indeks o nazwie " + emailIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
					}
				}
								
				//data
				if (StringUtils.isNotBlank(dateIndex))
				{
					String dateIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, dateIndex);
					if (!dateIndexId.equalsIgnoreCase("-1"))
					{
						Date newDate = message.getSentDate();
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						if(newDate != null)
							indexesMail.add(dateIndexId + ";" + dateFormat.format(newDate));
						else
							indexesMail.add(dateIndexId + ";" + "N/A");
					}
					else
					{
						log.warn("Indeks o nazwie " + dateIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
						clientLog.warn("Indeks o nazwie " + dateIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
					}
				}
							
				//temat
				if (StringUtils.isNotBlank(subjectIndex))
				{
					String subjectIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, subjectIndex);
					if (!subjectIndexId.equalsIgnoreCase("-1"))
					{
						indexesMail.add(subjectIndexId + ";" + subject);
					}
					else
					{
						log.warn("Indeks o nazwie " + subjectIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
						clientLog.warn("Indeks o nazwie " + subjectIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
					}
				}
									
				//tresc
				if (StringUtils.isNotBlank(contentIndex))
				{
					String contentIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, contentIndex);
					if (!contentIndexId.equalsIgnoreCase("-1"))
					{
						String emailContent = PlusEFakturaTools.getMessageContent(message);
						indexesMail.add(contentIndexId + ";" + PlusEFakturaTools.verifyEmailContent(emailContent));
					}
					else
					{
						log.warn("Indeks o nazwie " + contentIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
						clientLog.warn("Indeks o nazwie " + contentIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
					}
				}
									
				//rozszerzenie
				if (StringUtils.isNotBlank(extIndex)) 
				{
					String extIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, extIndex);
					if (!extIndexId.equalsIgnoreCase("-1"))
					{
						indexesMail.add(extIndexId + ";" + sExt);
					}
					else
					{
						log.warn("Indeks o nazwie " + extIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
						clientLog.warn("Indeks o nazwie " + extIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
					}
				}
										
				//id wiadomosci
				if(StringUtils.isNotBlank(msgIdIndex))
				{
					String msgIdIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, msgIdIndex);
					if (!msgIdIndexId.equalsIgnoreCase("-1"))
					{
						indexesMail.add(msgIdIndexId + ";" + msgId);
					}
					else
					{
						log.warn("Indeks o nazwie " + msgIdIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
						clientLog.warn("Indeks o nazwie " + msgIdIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
					}
				}
				
				//skrzynka
				if(StringUtils.isNotBlank(mailboxIndex))
				{
					String mailboxIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, mailboxIndex);
					if (!mailboxIndexId.equalsIgnoreCase("-1"))
					{
						indexesMail.add(mailboxIndexId + ";" + additionalOptions.getMailboxAddress());
					}
					else
					{
						log.warn("Indeks o nazwie " + mailboxIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
						clientLog.warn("Indeks o nazwie " + mailboxIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
					}
				}
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
			
			//*****dodanie pliku eml do archiwum
			//zapis do katalogu tymczasowego
			emlFile = save(message, nameOfTheFile, additionalOptions);
			if(emlFile == null || !emlFile.exists())
				throw new PlusEFakturaException("Brak pliku tymczasowego. Wstrzymano dodawanie pliku eml do archiwum");
			
			//dodatkowy indeks - nazwa pliku tylko dla eml
			try
			{
				if (StringUtils.isNotBlank(fileNameIndex)) 
				{
					String attachmentNameIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, fileNameIndex);
					if (!attachmentNameIndexId.equalsIgnoreCase("-1"))
					{
						indexesMail.add(attachmentNameIndexId + ";" + emlFile.getName());
					}
					else
					{
						log.warn("Indeks o nazwie " + fileNameIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
						clientLog.warn("Indeks o nazwie " + fileNameIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
					}
				}
			}
			catch (Exception e) 
			{
				log.error(e.getMessage(), e);
			}
			
			//dodanie do archiwum
			fileId = AddAttachmentsToArchiveAction.preparationsForAdding(message, emlFile, indexesMail, archiveClass, additionalOptions, addResult);
			if(fileId.equalsIgnoreCase("-1") || fileId.equalsIgnoreCase("-2"))
			{
				log.warn("Zapis pliku eml do klasy dokumentow " + archiveClass + " zakonczony niepowodzeniem. "
						   + "Status bledu: " + addResult.getMsgStatus());
				clientLog.warn("Zapis pliku eml do klasy dokumentow " + archiveClass + " zakonczony niepowodzeniem. "
						   + "Status bledu: " + addResult.getMsgStatus());
			}
			else
			{
				log.info("Zapis pliku eml do klasy dokumentow " + archiveClass + " zakonczony powodzeniem");
				clientLog.info("Zapis pliku eml do klasy dokumentow " + archiveClass + " zakonczony powodzeniem");
			}
		}
		catch(PlusEFakturaException e)
		{
			log.warn(e.getMessage());
			clientLog.warn(e.getMessage());
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Usuwa niedozwolone znaki ze stringa, otwiera strumien do katalogu tymczasowego i zapisuje do niego plik eml.
	 * @param message	wiadomość z której ma zostac zapisany plik eml.
	 * @param fileName	nazwa pliku eml.
	 * @param additionalOptions	usługa potrzebna do pobrania informacji o indeksach do których mają zostać dodane pliki z wiadomosci,
	 * 							o katalogu tymaczasowym oraz o rozszerzeniach plików które nie powinny zostać dodane do archiwum.
	 * @return	plik eml zapisany w katalogu tymaczasowym. 
	 */
	protected static File save(Message message, String fileName, AdditionalOptions additionalOptions)
	{
		log.trace("******************** Save(Message, fileName=" + fileName + ", AdditionalOptions) ********************");
		OutputStream out = null;
		File emlFile = null;
		String sFullDirPath = "";
			
		try
		{
			if(StringUtils.isNotBlank(fileName))
			{			
				//*****usuniecie niedozwolonych znaków z nazwy pliku
				fileName = PlusEFakturaTools.convertBackslashesToSlashes(fileName);
				fileName = fileName.replaceAll("[/]", "_");
				fileName = fileName.replaceAll(":", "_");
				fileName = fileName.replaceAll("[*]", "_");
				fileName = fileName.replaceAll("[?]", "_");
				fileName = fileName.replaceAll("<", "_");
				fileName = fileName.replaceAll(">", "_");
				fileName = fileName.replaceAll("[|]", "_");
				fileName = fileName.replaceAll("\"", "_");
				fileName = fileName.replaceAll("\t", " ");
				fileName = fileName.replaceAll("\n", " ");
				fileName = fileName.replaceAll("\r", "");
				
				//gdyby nazwa byla zakodowana
				fileName = MimeUtility.decodeText(fileName);
				
				//*****zapis pliku eml 
				//ustalenie sciezki do katalogu tymczasowego
				sFullDirPath = additionalOptions.getDirPathForTempFile();
				if(!sFullDirPath.endsWith("/"))
					sFullDirPath += "/";
				sFullDirPath += fileName;
				log.debug("Sciezka do pliku tymczasowego: " + sFullDirPath);
				
				//tworzenie pliku tymaczasowego			
				emlFile = new File(sFullDirPath);
				if(emlFile.exists())
					emlFile.delete();
				boolean bTempFileCreated = emlFile.createNewFile();
				
				if(bTempFileCreated ==  false || !emlFile.exists())
					throw new PlusEFakturaException("Nie utworzono pliku tymczasowego dla pliku eml " + fileName);
				
				//utworzenie miejsca zapisu emaila w formacie eml
				out = new FileOutputStream(emlFile);
				
				//zapis wiadomosci do pliku eml
				try {message.writeTo(out);}
				catch(ArrayIndexOutOfBoundsException exception)
				{
					//odswiezenie folderu IMAP i ponowna proba zapisu do pliku zapisywanego od nowa
					Workaround.imapMessageNumberOutOfBounds(additionalOptions.getFolder());
					out.close();
					out = new FileOutputStream(emlFile);
					message.writeTo(out);
				}
				
				return emlFile;
			}
		}
		catch(PlusEFakturaException e)
		{
			log.warn(e.getMessage());
			clientLog.warn(e.getMessage());
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			try
			{
				if(out != null)
				{
					out.flush();
					out.close();
					out = null;
				}
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
		}
		
		return null;
	}
}
