package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.emailtopdf.EmailToPdfConverter;
import com.talrarex.PlusEFaktura.util.emailtopdf.EmailToPdfConverterImpl;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Klasa odpowiedzialna za dodawanie wiadomosci, przekonwertowanej wczesniej do pdf, do archiwum.
 */
public class AddMailAsPdfToArchiveAction
{
	/**
	* Logger do logowania informacji.
	*/
	public static Logger log = Logger.getLogger(AddMailAsPdfToArchiveAction.class);
	
	/**
	* Logger do logowania komunikatów dla klienta.
	*/
	public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");
	
	/**
	 * Dodaje do archiwum plik pdf zawierajacy wiadomosc.
	 * Wiadomosc jest konwertowana do pdf, a nastepnie dodawana do archiwum.
 	 * @param message	email który zostanie przekonwertowany do pdf i dodany do archiwum.
	 * @param msgId	identyfikator dodawanej wiadomosci.
	 * @param additionalOptions	usługa potrzebna do pobrania informacji o indeksach do których mają zostać dodane pliki z wiadomosci,
	 * 							o katalogu tymaczasowym oraz o rozszerzeniach plików które nie powinny zostać dodane do archiwum.
	 * @param archiveClass	klasa dokumentow w archiwum do której mają zostać dodane pliki.
	 */
	static public void addMailAsPdf(Message message, String msgId, AdditionalOptions additionalOptions, String archiveClass)
	{
		log.trace("******************** addMailAsPdf(Message, msgId=" + msgId + ", AdditionalOptions, archiveClass=" + archiveClass + ") ********************");
		File file = null;
		String fileId = "";
		AddResult addResult = new AddResult();
		Set<String> indexes = new HashSet<>();
	
		try
		{
			log.info("Dodawanie wiadomosci jako pdf do archiwum do klasy dokumentow " + archiveClass);
			clientLog.info("Dodawanie wiadomosci jako pdf do archiwum do klasy dokumentow " + archiveClass);
			
			//*****pobranie informacji o tym, do których indeksów mają zostać dodane poszczególne informacje na temat wiadomosci
			String emailIndex = additionalOptions.getEmailToIndexForMailAsPdf();
			String msgIdIndex = additionalOptions.getMessageIdToIndexForMailAsPdf();
			String mailboxIndex = additionalOptions.getMailboxToIndexForMailAsPdf();
						
			//*****ustawienie wartosci informacji na temat dodawanej wiadomosci
			String emailAddress = "";
			Address[] addresses = message.getFrom();
			if(ArrayUtils.isNotEmpty(addresses))
			{
				emailAddress = addresses[0].toString();
			}
			
			//*****zapis na wybranych indeksach w archiwum informacji o wiadomosci
			try
			{
				//email
				if (StringUtils.isNotBlank(emailIndex)) 
				{
					String emailIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, emailIndex);
					if (!emailIndexId.equalsIgnoreCase("-1"))
					{
						String sender = StringUtils.defaultIfEmpty(PlusEFakturaTools.getAddressFromString(emailAddress), "N/A");
						indexes.add(emailIndexId + ";" + sender);
					}
					else
					{
						log.warn("Indeks o nazwie " + emailIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
						clientLog.warn("Indeks o nazwie " + emailIndex + " nie istnieje w klasie dokumentow " + archiveClass + ". " +
								"Brak mozliwosci przypisania wartosci");
					}
				}
										
				//id wiadomosci
				if(StringUtils.isNotBlank(msgIdIndex))
				{
					String msgIdIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, msgIdIndex);
					if (!msgIdIndexId.equalsIgnoreCase("-1"))
					{
						indexes.add(msgIdIndexId + ";" + msgId);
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
						indexes.add(mailboxIndexId + ";" + additionalOptions.getMailboxAddress());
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
			
			//*****dodanie wiadomosci jako pdf do archiwum
			//konwersja wiadomosci do pdf
			file = convertMailToPdf(message, additionalOptions);
			if(file == null || !file.exists())
				throw new PlusEFakturaException("Brak pliku tymczasowego. Wstrzymano dodawanie pliku wiadomosci jako pdf do archiwum");
			
			//dodanie do archiwum
			fileId = AddAttachmentsToArchiveAction.preparationsForAdding(message, file, indexes, archiveClass, additionalOptions, addResult);
			if(fileId.equalsIgnoreCase("-1") || fileId.equalsIgnoreCase("-2"))
			{
				log.warn("Zapis wiadomosci jako pdf do klasy dokumentow " + archiveClass + " zakonczony niepowodzeniem. "
						   + "Status bledu: " + addResult.getMsgStatus());
				clientLog.warn("Zapis wiadomosci jako pdf do klasy dokumentow " + archiveClass + " zakonczony niepowodzeniem. "
						   + "Status bledu: " + addResult.getMsgStatus());
			}
			else
			{
				log.info("Zapis wiadomosci jako pdf do klasy dokumentow " + archiveClass + " zakonczony powodzeniem");
				clientLog.info("Zapis wiadomosci jako pdf do klasy dokumentow " + archiveClass + " zakonczony powodzeniem");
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
	 * Konwertuje wiadomosc do postaci pdf.
	 * @param message wiadomosc do przekonwertowania.
	 * @param additionalOptions	usługa potrzebna do pobrania informacji o indeksach do których mają zostać dodane pliki z wiadomosci,
	 * 							o katalogu tymaczasowym oraz o rozszerzeniach plików które nie powinny zostać dodane do archiwum.
	 * @return plik pdf zawierajacy wiadomosc.
	 */
	private static File convertMailToPdf(Message message, AdditionalOptions additionalOptions)
	{
		EmailToPdfConverter converter = new EmailToPdfConverterImpl();
		return converter.convert(message, additionalOptions);
	}
}
