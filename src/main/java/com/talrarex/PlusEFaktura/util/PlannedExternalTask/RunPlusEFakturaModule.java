/*
 * Scheduled tasks of the Plus E-faktura module. Both CheckEmails variants find an INI
 * configuration file, either from the Shark property PlusEFakturaConfigPath or from a task
 * parameter, and check that it exists. They then pass it to ExecuteCheckMails, which checks the
 * license (checksum, fake check, limit against invoice count) and may email a warning that the
 * limit is near. After that it splits the semicolon-separated MailboxesParams lists into parallel
 * arrays and calls Mailbox.checkMailbox once per mailbox index. ClearSeenMails deletes stored
 * seen-message records for comma-separated mailboxes, and PrepareModuleForConfiguration registers
 * five scheduled tasks with placeholder parameters under a category. Each entry point catches and
 * logs its own errors and logs its run time, so no exception reaches the task runner.
 */
package com.talrarex.PlusEFaktura.util.PlannedExternalTask;

import com.talrarex.PlusEFaktura.util.ForwardEmailAction;
import com.talrarex.PlusEFaktura.util.Mailbox;
import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.SeenMailsManager;
import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.license.License;
import com.talrarex.PlusEFaktura.util.license.LicenseManagement;
import com.talrarex.PlusEFaktura.util.license.LicenseManager;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.ini.INIFile;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.ScheduledTaskService;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class RunPlusEFakturaModule extends AbstractAdvancedTask
{
	/**
	 * Gets technical detail, including stack traces for unexpected exceptions.
	 */
	public static Logger log = Logger.getLogger(RunPlusEFakturaModule.class);
	/**
	 * A second logger looked up by name rather than by class, so log4j configuration can route its
	 * output apart from the class logger. It receives the start, end, duration, remaining-limit
	 * and warning messages.
	 */
	public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");

	/**
	 * Fallback category used by PrepareModuleForConfiguration when no category name, or a blank
	 * one, is given.
	 */
	private static final String DEFAULT_CATEGORY_NAME = "PlusEFaktura";

	/**
	 * Metoda wywolywana jako zadanie zaplanowane uruchamiajaca modul Plus E-faktura
	 * Pobiera sciezke do pliku konfiguracyjnego z wlasciwosci systemu PlusEFakturaConfigPath
	 */
	@AdvancedTask(name="CheckEmails", description="CheckEmails_desc", cancelable=false, translator=AdvancedTask.Translator.I18NCUSTOM)
	public static void CheckEmails()
	{
		log.info("**************** CheckEmails() *****************");
		clientLog.info("Rozpoczecie pracy modulu Plus E-faktura");

		// Taken before any work so the duration logged at the end covers the whole run, including
		// failed ones, since neither catch block returns.
		long startTime = (new Date()).getTime();
		INIFile configFile = null;
		File fConfigFile = null;
		String configIniPath = null;
		try
		{

			// A PlusEFakturaException is rethrown unchanged so the blank-property message reaches
			// the outer handler. Any other exception, for example from the INIFile constructor, is
			// only logged and leaves a variable null, so the check below reports the missing file
			// instead.
			try
			{
				// pobranie sciezki do pliku konfiguracyjnego systemu z zmiennej PlusEFakturaConfigPath
				configIniPath = Shark.getInstance().getProperties().getProperty("PlusEFakturaConfigPath");
				// isBlank treats null, empty and whitespace-only values alike, so an unset
				// property and an empty one give the same error.
				if(StringUtils.isBlank(configIniPath))
				{
					throw new PlusEFakturaException("Plik konfiguracyjny systemu "
						+ "nie okresla sciezki PlusEFakturaConfigPath do konfiguratora modulu Plus E-faktura ");
				}

				configFile = new INIFile(configIniPath);
				// A separate File is built only for the exists() check below; success of the
				// INIFile constructor is not taken as proof that the file is there.
				fConfigFile = new File(configIniPath);
			}
			catch(PlusEFakturaException e)
			{
				throw e;	// rzucam dalej to samo
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
			}

			// sprawdzam czy udalo sie otworzyc plik konfiguracyjny
			if(configFile == null || fConfigFile == null || !fConfigFile.exists())
			{
				throw new PlusEFakturaException("Brak pliku konfiguracyjnego modulu "
					+ "Plus E-faktura w lokalizacji " + configIniPath);
			}

			// uruchomienie modulu
			ExecuteCheckMails(configFile);
		}
		catch(PlusEFakturaException e)
		{
			// Configuration problems are expected failures: they are logged as warnings without a
			// stack trace to both loggers. Any other exception goes, with its stack trace, only to
			// the class logger.
			log.warn(e.getMessage());
			clientLog.warn(e.getMessage());
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}

		// Reached on every path because both catch blocks fall through; for example, a start of
		// 1000 ms and a stop of 4500 ms pass 3500 ms to moduleDuration.
		long stopTime = (new Date()).getTime();
		String durationTime = PlusEFakturaTools.moduleDuration(stopTime - startTime);
		log.info("Czas wywolania modulu Plus E-faktura: " + durationTime);
		clientLog.info("Czas wywolania modulu Plus E-faktura: " + durationTime);
		clientLog.info("Zakonczenie pracy modulu Plus E-faktura");
	}

	/**
	 * Metoda wywolywana jako zadanie zaplanowane uruchamiajaca modul Plus E-faktura
	 * @param sINIFilePath Sciezka do pliku konfiguracyjnego
	 */
	@AdvancedTask(name="CheckEmails", description="CheckEmails_desc", cancelable=false, translator=AdvancedTask.Translator.I18NCUSTOM)
	public static void CheckEmails(@TaskParam(name="sINIFilePath", description="sINIFilePath_desc") String sINIFilePath)
	{
		// Same flow as the no-argument overload, but the path comes from the task parameter and is
		// not checked for blankness. A null path still ends in the missing-file error, because
		// either constructor failing leaves a variable null; an empty path ends there too because
		// File("").exists() is false.
		log.info("**************** CheckEmails(" + "sINIFilePath=" + sINIFilePath + ") *****************");
		clientLog.info("Rozpoczecie pracy modulu Plus E-faktura");

		long startTime = (new Date()).getTime();
		INIFile configFile = null;
		File fConfigFile = null;
		try
		{

			try
			{
				// otworzenie pliku konfiguracyjnego
				configFile = new INIFile(sINIFilePath);
				fConfigFile = new File(sINIFilePath);
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
			}

			// sprawdzam czy udalo sie otworzyc plik konfiguracyjny
			if(configFile == null || fConfigFile == null || !fConfigFile.exists())
			{
				throw new PlusEFakturaException("Brak pliku konfiguracyjnego modulu "
					+ "Plus E-faktura w lokalizacji " + sINIFilePath);
			}

			// uruchomienie modulu
			ExecuteCheckMails(configFile);
		}
		catch(PlusEFakturaException e)
		{
			log.warn(e.getMessage());
			clientLog.warn(e.getMessage());
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}

		long stopTime = (new Date()).getTime();
		String durationTime = PlusEFakturaTools.moduleDuration(stopTime - startTime);
		log.info("Czas wywolania modulu Plus E-faktura: " + durationTime);
		clientLog.info("Czas wywolania modulu Plus E-faktura: " + durationTime);
		clientLog.info("Zakonczenie pracy modulu Plus E-faktura");
	}

	/**
	 * Metoda wykonujaca pobranie wiadomosci ze skrzynek oraz zalaczonych do nich faktur
	 */
	private static void ExecuteCheckMails(INIFile configFile)
	{
		// Runs in order: license checks that can stop the run, an optional notification e-mail
		// that can fail without stopping it, a limit decision, and then the per-mailbox loop.
		// Every exception is caught here, so the caller only measures time.
		log.info("**************** ExecuteCheckMails() *****************");

		// weryfikuje licencje
		File fLicenseFile = null;
		License license = null;
		String licensePath = "";
		// The -1 values mean "not read yet"; limit and count are only compared after both have
		// been set from the license file.
		int noOfInvoices = -1;
		int limitSize = -1;
		String currentChecksum = "";
		String lastChecksum = "";
		// Threshold of remaining invoices below which a notification is sent; it stays 100 when
		// InvoicesToFinishLicense is missing or not a number.
		int invoicesToFinishLicense = 100;

		try
		{
			// obiekt obslugi skrzynek
			Mailbox mailbox = new Mailbox();

			// weryfikuje licencje
			license = LicenseManager.getLicense();
			// Each license check throws LicenseException, which the outer catch logs as a warning
			// to both loggers, so no mailbox is read without a license.
			if(license == null)
			{
				throw new LicenseException("Brak wgranej licencji dla "
					+ "modulu Plus E-faktura");
			}

			// pobieram z klasy licencji sciezke do pliku licencji
			licensePath = license.getPath();
			if(StringUtils.isBlank(licensePath))
			{
				throw new LicenseException("Licencja modulu Plus E-faktura "
					+ "nie okresla lokalizacji pliku licencyjnego");
			}

			// otwieram plik licencyjny
			fLicenseFile = new File(licensePath);
			if(fLicenseFile == null || !fLicenseFile.exists())
			{
				throw new LicenseException("Archiwum zip z plikiem licencyjnym "
					+ "modulu Plus E-faktura nie istnieje w lokalizacji " + licensePath);
			}

			// sprawdzam czy nie byl podniesiony plik licencyjny z zachowaniem licencji
			lastChecksum = license.getChecksum();
			// The SHA-1 of the current license archive must equal the checksum stored with the
			// license. If the archive was replaced after loading, the strings differ and the run
			// stops before the limit is read.
			currentChecksum = PlusEFakturaTools.getSHA1Checksum(licensePath);
			if(!currentChecksum.equals(lastChecksum))
			{
				throw new LicenseException("Niezgodnosc sumy kontrolnej archiwum "
					+ "zip z plikiem licencyjnym modulu Plus E-faktura. Licencja "
					+ "zostala podnieniona!!!");
			}

			// sprawdzam czy 'podrobiono' plik licencyjny
			LicenseManagement.checkFakeLicenseWhenUsing(licensePath);

			// pobieram limit licencji
			limitSize = LicenseManagement.getLicenseLimit(licensePath);

			// pobieram liczbe faktur
			noOfInvoices = LicenseManagement.getNoOfInvoices(licensePath);


			// wysyłanie powiadomienia o blizszym wygasnieciu licencji
			if(limitSize != 0)
			{
				// The notification needs ActivateLicenseNotification equal to TRUE in any letter
				// case; any other value, or a missing one, skips the whole block.
				String licenseNotificationActive = configFile.getStringProperty("PlusEFakturaConfiguration", "ActivateLicenseNotification");
				if(StringUtils.isNotBlank(licenseNotificationActive) &&
					licenseNotificationActive.equalsIgnoreCase("TRUE"))
				{
					String sInvoicesToFinishLicense = configFile.getStringProperty("LicenseNotification", "InvoicesToFinishLicense");
					if(StringUtils.isNotBlank(sInvoicesToFinishLicense))
					{
						try
						{
							invoicesToFinishLicense = Integer.parseInt(sInvoicesToFinishLicense);
						}
						catch(NumberFormatException e)
						{
							log.warn("Niepoprawna wartosc pola InvoicesToFinishLicense w sekcji LicenseNotification"
								+ " w pliku konfiguracyjnym modulu Plus E-faktura");
							// A non-numeric value falls back to the default instead of stopping
							// the run.
							invoicesToFinishLicense = 100;
						}
					}

					// Worked example: limit 1000, invoices 950, threshold 100 gives 50 <= 100, so
					// sending is considered. An exceeded limit gives a negative difference and
					// also qualifies. shouldSendLimitExceedNotification is only called when the
					// difference is within the threshold, because && short-circuits.
					if(limitSize - noOfInvoices <= invoicesToFinishLicense &&
						LicenseManagement.shouldSendLimitExceedNotification(license))
					{
						// All notification settings are read first and validated together below;
						// any missing one throws into the catch at 371, which logs it and skips
						// only the e-mail, not the mailbox check.
						String sEmail = configFile.getStringProperty("LicenseNotification", "Email");
						String sEmailPassword = configFile.getStringProperty("LicenseNotification", "EmailPassword");
						String sOutgoingEmailPort = configFile.getStringProperty("LicenseNotification", "OutgoingEmailPort");
						String sEmailServer = configFile.getStringProperty("LicenseNotification", "EmailServer");

						String subject = "";
						String content = "";

						String sAuth = configFile.getStringProperty("LicenseNotification", "Authentication");

						String sSendTo = configFile.getStringProperty("LicenseNotification", "SendNotificationTo");

						try
						{
							if(StringUtils.isBlank(sAuth))
							{
								throw new PlusEFakturaException("Brak okreslonego pola Authentication"
										+ " w sekcji LicenseNotification w pliku konfiguracyjnym "
										+ "modulu Plus E-faktura");
							}
							if(StringUtils.isBlank(sEmail))
							{
								throw new PlusEFakturaException("Brak okreslonego pola Email w sekcji"
									+ " LicenseNotification w pliku konfiguracyjnym modulu Plus E-faktura");
							}
							if(sAuth.equalsIgnoreCase("TRUE") &&
								StringUtils.isBlank(sEmailPassword))
							{
								throw new PlusEFakturaException("Brak okreslonego pola EmailPassword"
									+ " w sekcji LicenseNotification w pliku konfiguracyjnym modulu Plus E-faktura");
							}
							if(StringUtils.isBlank(sOutgoingEmailPort))
							{
								throw new PlusEFakturaException("Brak okreslonego pola OutgoingEmailPort"
									+ " w sekcji LicenseNotification w pliku konfiguracyjnym modulu Plus E-faktura");
							}
							if(StringUtils.isBlank(sEmailServer))
							{
								throw new PlusEFakturaException("Brak okreslonego pola EmailServer"
									+ " w sekcji LicenseNotification w pliku konfiguracyjnym modulu Plus E-faktura");
							}
							if(StringUtils.isBlank(sSendTo))
							{
								throw new PlusEFakturaException("Brak okreslonego pola SendNotificationTo"
									+ " w sekcji LicenseNotification w pliku konfiguracyjnym modulu Plus E-faktura");
							}

							try
							{
								// Parsed only to reject a non-numeric port; the original string is
								// what gets passed on.
								Integer.parseInt(sOutgoingEmailPort);
							}
							catch(NumberFormatException nfe)
							{
								throw new PlusEFakturaException("Pole OutgoingEmailPort w sekcji LicenseNotification"
									+ " w pliku konfiguracyjnym modulu Plus E-faktura nie okresla wymaganej wartosci liczbowej");
							}

							// The address must split into exactly two parts on '@'. For example,
							// "a@b@c" gives 3 parts and "user@" gives 1, because split drops
							// trailing empty strings, so both are rejected, while "@host" gives 2
							// and passes.
							String[] emailParts = sEmail.split("@");
							if(emailParts.length != 2)
							{
								throw new PlusEFakturaException("Niepoprawny format adresu e-mail w polu Email w sekcji"
									+ " LicenseNotification w pliku konfiguracyjnym modulu Plus E-faktura");
							}

							// A difference of 0 or less selects the expiry message; otherwise the
							// remaining count goes into the text, for example 1000 - 950 puts "50"
							// in the content.
							if(limitSize - noOfInvoices <= 0)
							{
								subject = "Wygasla licencja modułu Plus E-faktura";
								content = "UWAGA!!! Wygasła licencja modułu Plus E-faktura. Skontaktuj się z dostawcą w celu wykupienia nowej licencji.";
							}
							else
							{
								subject = "Licencja modułu Plus E-faktura bliska wyczerpania";
								content = "UWAGA!!! Zbliża się limit wyczerpania licencji modułu Plus E-faktura. Do wyczerpania pozostało " + String.valueOf(limitSize - noOfInvoices) + " faktur. Skontaktuj się z dostawcą PlusWorkflow w celu wykupienia nowej licencji.";
							}


							// wysylanie e-maila z informacja o wygasnieciu licencji
							boolean limitNotification = true;
							// Starts as true, and a failure for any single recipient clears it.
							// Recipients are separated by ';', so "a@x;b@y" sends two separate
							// mails.
							String[] sSendToTab = sSendTo.split(";");
							for(String oneSendTo : sSendToTab)
							{
								try
								{
									// sprawdzanie poprawnosci adresu e-mail
									emailParts = oneSendTo.split("@");
									if(emailParts.length != 2)
									{
										throw new PlusEFakturaException("Niepoprawny format adresu e-mail (" + oneSendTo + ") w polu "
											+ "SendNotificationTo w sekcji LicenseNotification "
											+ "w pliku konfiguracyjnym modulu Plus E-faktura");
									}

									// A false return is turned into an exception so it takes the
									// same warning path as a bad address.
									boolean sent = ForwardEmailAction.SendLicenseNotification(oneSendTo, sEmail, sEmailPassword, sOutgoingEmailPort, sEmailServer, subject, content, sAuth);
									if(!sent)
									{
										throw new PlusEFakturaException("Nie udalo sie wyslac powiadomienia o wygasnieciu licencji na adres " + oneSendTo);
									}
								}
								catch(PlusEFakturaException e)
								{
									// The catch sits inside the loop, so one bad or unreachable
									// recipient does not stop mails to the rest.
									log.warn(e.getMessage());
									limitNotification = false;
								}
								catch(Exception e)
								{
									log.error(e.getMessage(), e);
									limitNotification = false;
								}
							}

							if(limitNotification)
							{
								// Only when every recipient succeeded is the flag set on the
								// license and saved through LicenseManager.update. If any
								// recipient failed, nothing is written.
								log.info("Blokowanie ponownego wysylania powiadomienia o wygascieniu licencji");
								license.setLimitNotification(true);	// blokuje aby nie wysylac ponownie
								LicenseManager.update(license);
							}


						}
						catch(PlusEFakturaException e)
						{
							// Notification failures are logged here and not rethrown, so the
							// mailbox check still runs.
							log.warn("Brak mozliwosci wyslania e-maila informujacego o wyczerpujacej sie licencji modulu Plus E-faktura");
							clientLog.warn("Brak mozliwosci wyslania e-maila informujacego o wyczerpujacej sie licencji modulu Plus E-faktura");
							log.warn(e.getMessage());
						}
						catch(Exception e)
						{
							log.warn("Brak mozliwosci wyslania e-maila informujacego o wyczerpujacej sie licencji modulu Plus E-faktura");
							clientLog.warn("Brak mozliwosci wyslania e-maila informujacego o wyczerpujacej sie licencji modulu Plus E-faktura");
							log.error(e.getMessage(), e);
						}
					}
				}
			}	//if(limitSize != 0)


			// korzystanie z wesji limitowanej
			if(limitSize >= 0 && noOfInvoices >= 0 && limitSize > noOfInvoices)
			{
				// wyswietlam informacje ile zostalo jeszcze faktur
				log.info("Do wyczerpania licencji pozostalo " + (limitSize - noOfInvoices) + " faktur");
				// This branch is taken only when both values are non-negative and the limit is
				// above the count; for example, 1000 and 950 log 50 remaining.
				clientLog.info("Do wyczerpania licencji pozostalo " + (limitSize - noOfInvoices) + " faktur");
			}	// if(limitSize >= 0 && noOfInvoices >= 0 && limitSize > noOfInvoices)
			else if(limitSize == 0)		// korzystanie z wersji nielimitowanej
			{
				// A limit of 0 means the unlimited version, whatever the invoice count.
				log.info("Korzystasz z wersji nielimitowanej modulu Plus E-faktura");
				clientLog.info("Korzystasz z wersji nielimitowanej modulu Plus E-faktura");
			}
			else
			{
				// Every other case ends the run before any mailbox is touched: a count at or above
				// a nonzero limit (for example limit 1000, count 1000) or a negative value from
				// the license.
				throw new LicenseException("UWAGA!!! Przekroczono miesieczny limit "+
												limitSize +" faktur." +
												" Skontaktuj sie z dostawca PlusWorkflow w celu wykupienia dodatkowej licencji."); // dany komunikat i wychodzi
			}


			// pobieram parametry potrzebne do logowania na skrzynki odbiorcze
			String sEmails				 		= configFile.getStringProperty("MailboxesParams",	"Emails");
			// Each MailboxesParams key holds one semicolon-separated value per mailbox, matched by
			// position, so index i of every list describes the i-th address in Emails.
			String sEmailsLogins				= configFile.getStringProperty("MailboxesParams",	"EmailsLogins");
			String sEmailsPasswords				= configFile.getStringProperty("MailboxesParams",	"EmailsPasswords");
			String sIncomingEmailsPorts 		= configFile.getStringProperty("MailboxesParams",	"IncomingEmailsPorts");
			String sOutgoingEmailsPorts 		= configFile.getStringProperty("MailboxesParams",	"OutgoingEmailsPorts");
			String sEmailsServers		 		= configFile.getStringProperty("MailboxesParams",	"EmailsServers");
			String sAuths		 				= configFile.getStringProperty("MailboxesParams",	"Authentications");
			String sSSLs				 		= configFile.getStringProperty("MailboxesParams",	"SSLs");
			String sStartTLSs					= configFile.getStringProperty("MailboxesParams",	"StartTLSs");
			String sNTLMs						= configFile.getStringProperty("MailboxesParams",	"NTLMs");
			String sRecentModes					= configFile.getStringProperty("MailboxesParams",	"RecentModes");
			String sImapsPartialFetch			= configFile.getStringProperty("MailboxesParams",	"IMAPsPartialFetch");
			String sMailboxesFolders			= configFile.getStringProperty("MailboxesParams",	"MailboxesFolders");
			String sProtocols					= configFile.getStringProperty("MailboxesParams",	"Protocols");
			// IncomingEmailsServers and OutgoingEmailsServers, when given, replace the shared
			// EmailsServers for their own direction.
			String incomingEmailsServers		= configFile.getStringProperty("MailboxesParams",	"IncomingEmailsServers");
			String outgoingEmailsServers 		= configFile.getStringProperty("MailboxesParams",	"OutgoingEmailsServers");

			// sprawdzam czy wczytane parametry nie sa puste
			if(StringUtils.isBlank(sEmails))
			{
				throw new PlusEFakturaException("Brak okreslonego pola Emails "
						+ "w pliku konfiguracyjnym modulu Plus E-faktura");
			}
			if(StringUtils.isBlank(sEmailsLogins))
			{
				throw new PlusEFakturaException("Brak okreslonego pola EmailsLogins "
						+ "w pliku konfiguracyjnym modulu Plus E-faktura");
			}
			if(StringUtils.isBlank(sEmailsPasswords))
			{
				throw new PlusEFakturaException("Brak okreslonego pola EmailsPasswords "
						+ "w pliku konfiguracyjnym modulu Plus E-faktura");
			}
			if(StringUtils.isBlank(sIncomingEmailsPorts))
			{
				throw new PlusEFakturaException("Brak okreslonego pola IncomingEmailsPorts "
						+ "w pliku konfiguracyjnym modulu Plus E-faktura");
			}
			if(StringUtils.isBlank(sOutgoingEmailsPorts))
			{
				throw new PlusEFakturaException("Brak okreslonego pola OutgoingEmailsPorts "
						+ "w pliku konfiguracyjnym modulu Plus E-faktura");
			}
			// A server source is needed for each direction: either the shared EmailsServers or the
			// matching direction-specific key.
			if(StringUtils.isBlank(sEmailsServers) && StringUtils.isBlank(incomingEmailsServers))
			{
				throw new PlusEFakturaException("Brak okreslonego pola EmailsServers lub IncomingEmailsServers "
						+ "w pliku konfiguracyjnym modulu Plus E-faktura");
			}
			if(StringUtils.isBlank(sEmailsServers) && StringUtils.isBlank(outgoingEmailsServers))
			{
				throw new PlusEFakturaException("Brak okreslonego pola EmailsServers lub OutgoingEmailsServers "
						+ "w pliku konfiguracyjnym modulu Plus E-faktura");
			}
			if(StringUtils.isBlank(sAuths))
			{
				throw new PlusEFakturaException("Brak okreslonego pola Authorizations "
						+ "w sekcji MailboxesParams w pliku konfiguracyjnym modulu Plus E-faktura");
			}
			if(StringUtils.isBlank(sSSLs))
			{
				throw new PlusEFakturaException("Brak okreslonego pola SSLs "
						+ "w sekcji MailboxesParams w pliku konfiguracyjnym modulu Plus E-faktura");
			}

			// przeksztalcam pobrane z pliku konfiguracyjnego parametry na tablice
			String[] sEmailsTab 				= sEmails.split(";");
			// Emails through SSLs are required and always split. StartTLSs, NTLMs, RecentModes,
			// IMAPsPartialFetch, MailboxesFolders and Protocols are optional and stay null when
			// blank, which means the per-mailbox default is used.
			String[] sEmailsLoginsTab 			= sEmailsLogins.split(";");
			String[] sEmailsPasswordsTab 		= sEmailsPasswords.split(";");
			String[] sIncomingEmailsPortsTab 	= sIncomingEmailsPorts.split(";");
			String[] sOutgoingEmailsPortsTab 	= sOutgoingEmailsPorts.split(";");
			String[] sAuthsTab 					= sAuths.split(";");
			String[] sSSLsTab 					= sSSLs.split(";");

			String[] sStartTLSsTab 				= null;
			String[] sNTLMsTab 					= null;
			String[] sRecentModesTab 			= null;
			String[] sImapsPartialFetchTab 		= null;
			String[] sMailboxesFoldersTab 		= null;
			String[] sProtocolsTab 				= null;
			String[] incomingEmailsServersTab 	= null;
			String[] outgoingEmailsServersTab 	= null;

			// The direction-specific list wins; otherwise the shared list is reused for incoming,
			// and the same choice is made for outgoing below.
			if(StringUtils.isNotBlank(incomingEmailsServers))
			{
				incomingEmailsServersTab 		= incomingEmailsServers.split(";");
			}
			else
			{
				incomingEmailsServersTab 		= sEmailsServers.split(";");
			}
			if(StringUtils.isNotBlank(outgoingEmailsServers))
			{
				outgoingEmailsServersTab 		= outgoingEmailsServers.split(";");
			}
			else
			{
				outgoingEmailsServersTab 		= sEmailsServers.split(";");
			}

			if(StringUtils.isNotBlank(sStartTLSs))
			{
				sStartTLSsTab 					= sStartTLSs.split(";");
			}
			if(StringUtils.isNotBlank(sNTLMs))
			{
				sNTLMsTab 						= sNTLMs.split(";");
			}
			if(StringUtils.isNotBlank(sRecentModes))
			{
				sRecentModesTab 				= sRecentModes.split(";");
			}
			if(StringUtils.isNotBlank(sImapsPartialFetch))
			{
				sImapsPartialFetchTab 			= sImapsPartialFetch.split(";");
			}
			if(StringUtils.isNotBlank(sMailboxesFolders))
			{
				sMailboxesFoldersTab 			= sMailboxesFolders.split(";");
			}
			if(StringUtils.isNotBlank(sProtocols))
			{
				sProtocolsTab 					= sProtocols.split(";");
			}

			// sprawdzam czy podczas podzialu nie wystapilt blad sprawdzajac czy sa takie same
			if(sEmailsTab.length != sEmailsLoginsTab.length ||
				sEmailsTab.length != sEmailsPasswordsTab.length ||
				sEmailsTab.length != sIncomingEmailsPortsTab.length ||
				sEmailsTab.length != sOutgoingEmailsPortsTab.length ||
				sEmailsTab.length != incomingEmailsServersTab.length ||
				sEmailsTab.length != outgoingEmailsServersTab.length ||
				sEmailsTab.length != sAuthsTab.length ||
				sEmailsTab.length != sSSLsTab.length ||
				(sStartTLSsTab != null && sEmailsTab.length != sStartTLSsTab.length)	||
				(sNTLMsTab != null && sEmailsTab.length != sNTLMsTab.length) ||
				(sRecentModesTab != null && sEmailsTab.length != sRecentModesTab.length) ||
				(sImapsPartialFetchTab != null && sEmailsTab.length != sImapsPartialFetchTab.length) ||
				(sMailboxesFoldersTab != null && sEmailsTab.length != sMailboxesFoldersTab.length) ||
				(sProtocolsTab != null && sEmailsTab.length != sProtocolsTab.length))
			{
				// Every required list, and every optional list that was given, must have as many
				// entries as Emails, or index i in the loop could run past an array. For example,
				// Emails "a@x;b@y" with EmailsLogins "u1;" splits to 2 against 1, because the
				// trailing empty entry is dropped, and is rejected.
				throw new PlusEFakturaException("Niezgodnosc ilosci parametrow "
						+ "rozdzielonych srednikiem w sekcji MailboxesParams "
						+ "w pliku konfiguracyjnym modulu Plus E-faktura");

			}

			// Only LicenseException is caught here, so one raised while checking a mailbox ends
			// the loop and later mailboxes are skipped for this run. Other exceptions reach the
			// outer catches and also end the loop.
			try
			{
				// dla danego indexu, dla kazdej skrzynki rozdzielonej na ktore mozna sie polaczyc
				for(int i = 0; i < sEmailsTab.length; i++)
				{
					// wypelnianie zmiennych domyslnymi wartosciami. Jesli beda cos mialy we wlasnosci bedzie to nadpisane w if'ach
					String sStartTLS 				= "";
					// These empty values are always overwritten below, either from the list or
					// with a default.
					String sNTLM 					= "";
					String sRecentMode 				= "";
					String sImapPartialFetch 		= "";
					String sMailboxFolder			= "";
					String sProtocol				= "";

					if(sStartTLSsTab != null)
					{
						// Only StartTLS and Protocol are lowercased; NTLM, RecentMode, partial
						// fetch, folder, Authentication and SSL values are passed on as written.
						sStartTLS					= sStartTLSsTab[i].toLowerCase();
					}
					else
					{
						log.warn("Nie okreslono uzycia szyfrowania TLS. Wykorzystanie ustawienia domyslnego dla skrzynki " + sEmailsTab[i]);
						// Defaults when a list is absent: StartTLS true, NTLM false, RecentMode
						// false, IMAP partial fetch true, folder INBOX, protocol pop3. Each
						// absence is logged once per mailbox.
						sStartTLS					= "true";
					}
					if(sNTLMsTab != null)
					{
						sNTLM 						= sNTLMsTab[i];
					}
					else
					{
						log.warn("Nie okreslono uzycia protokolu NTLM. Wykorzystanie ustawienia domyslnego dla skrzynki " + sEmailsTab[i]);
						sNTLM 						= "false";
					}
					if(sRecentModesTab != null)
					{
						sRecentMode 				= sRecentModesTab[i];
					}
					else
					{
						log.warn("Nie okreslono uzycia recent mode. Wykorzystanie ustawienia domyslnego dla skrzynki " + sEmailsTab[i]);
						sRecentMode 				= "false";
					}
					if(sImapsPartialFetchTab != null)
					{
						sImapPartialFetch 			= sImapsPartialFetchTab[i];
					}
					else
					{
						log.warn("Nie okreslono uzycia partial fetch dla protokolu IMAP. Wykorzystanie ustawienia domyslnego dla skrzynki " + sEmailsTab[i]);
						sImapPartialFetch 			= "true";
					}
					if(sMailboxesFoldersTab != null)
					{
						sMailboxFolder				= sMailboxesFoldersTab[i];
					}
					else
					{
						log.warn("Nie okreslono nazwy folderu z odebranymi wiadomosciami. Wykorzystanie ustawienia domyslnego dla skrzynki " + sEmailsTab[i]);
						sMailboxFolder				= "INBOX";
					}
					if(sProtocolsTab != null)
					{
						sProtocol					= sProtocolsTab[i];
						sProtocol					= sProtocol.toLowerCase();
						// A substring test, so values such as "imaps" or "pop3s" also pass. Any
						// value containing neither word skips just this mailbox and continues with
						// the next index.
						if(!sProtocol.contains("pop3") && !sProtocol.contains("imap"))
						{
							log.warn("Niepoprawnie okreslony protokol dla skrzynki " + sEmailsTab[i] + " w polu Protocols w sekcji MailboxesParams w pliku konfiguracyjnym modulu Plus E-faktura");
							continue;
						}
					}
					else
					{
						log.warn("Nie okreslono protokolu odbioru poczty. Wykorzystanie domyslnego protokolu POP3 dla skrzynki " + sEmailsTab[i]);
						sProtocol					= "pop3";
					}

					// dla kazdej skrzynki dany metoda odbiera z niej maile
					mailbox.checkMailbox(
						configFile,
						sEmailsTab[i], sEmailsLoginsTab[i],
						sEmailsPasswordsTab[i], sIncomingEmailsPortsTab[i],
						sOutgoingEmailsPortsTab[i], incomingEmailsServersTab[i],
						outgoingEmailsServersTab[i], sAuthsTab[i],
						sProtocol, sSSLsTab[i], sStartTLS,
						sNTLM, sRecentMode, sImapPartialFetch,
						sMailboxFolder, license, limitSize);
				}	// for(int i = 0; i < sEmailsTab.length; i++)
			}
			catch(LicenseException le)
			{
				// The limit and license are passed into checkMailbox, so a LicenseException can
				// come from inside the loop as well.
				log.warn(le.getMessage());
				clientLog.warn(le.getMessage());
			}
		}
		catch(LicenseException e)
		{
			log.warn(e.getMessage());
			clientLog.warn(e.getMessage());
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
	 * Task usuwajacy z tabeli pm_plusefaktura_seenmails wszystkie wiadomosci przeczytane dla podanych skrzynek
	 * @param sEmails E-maile rozdzielone przecinkiem
	 */
	@AdvancedTask(name="ClearSeenMails", description="ClearSeenMails_desc", cancelable=false, translator=AdvancedTask.Translator.I18NCUSTOM)
	public static void ClearSeenMails(@TaskParam(name="sEmails", description="sEmails_desc") String sEmails)
	{
		// Mailboxes here are separated by commas, unlike the semicolons in the configuration.
		// Entries are not trimmed, so "a@x, b@y" passes " b@y" with its leading space.
		log.info("**************** ClearSeenMails(sEmail=" + sEmails + ") *****************");
		clientLog.info("Usuwanie z bazy danych przeczytanych wiadomosci ze skrzynek: " + sEmails);

		long startTime = (new Date()).getTime();
		try
		{
			SeenMailsManager manager = new SeenMailsManager();

			// sprawdzam czy podano emaile
			if(StringUtils.isBlank(sEmails))
			{
				// A blank parameter is logged as a warning with its stack trace to both loggers,
				// and nothing is deleted.
				throw new PlusEFakturaException("Parametr zadania ClearSeenMails jest pusty");
			}

			// usuwam z bazy danych wszystkie przeczytane wiadomosci dla skrzynki/skrzynek rozdzielonych przecinkiem
			String[] sEmailsTab = sEmails.split(",");
			for(String sEmail : sEmailsTab)
			{
				// All deletions share one try block, so an exception for one mailbox stops the
				// remaining ones; mailboxes already handled stay deleted.
				manager.deleteAll(sEmail);
				log.info("Przeczytane wiadomosci dla skrzynki " + sEmail + " usuniete z bazy danych z tabeli pm_plusefaktura_seenmails");
				clientLog.info("Przeczytane wiadomosci dla skrzynki " + sEmail + " usuniete z bazy danych z tabeli pm_plusefaktura_seenmails");
			}
		}
		catch(PlusEFakturaException e)
		{
			log.warn(e.getMessage(), e);
			clientLog.warn(e.getMessage(), e);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}

		long stopTime = (new Date()).getTime();
		String durationTime = PlusEFakturaTools.moduleDuration(stopTime - startTime);
		log.info("Czas usuwania wiadomosci przeczytanych z tabeli pm_plusefaktura_seenmails: " + durationTime);
		clientLog.info("Czas usuwania wiadomosci przeczytanych z tabeli pm_plusefaktura_seenmails: " + durationTime);
		clientLog.info("Zakonczono proces usuwania wiadomosci przeczytanych");
	}

	@AdvancedTask(name="PrepareModuleForConfiguration", description="PrepareModuleForConfiguration_desc", cancelable=false, translator=AdvancedTask.Translator.I18NCUSTOM)
	public static void PrepareModuleForConfiguration()
	{
		log.info("**************** PrepareModuleForConfiguration() *****************");
		// Delegates with the default category, so both task variants take the same path.
		PrepareModuleForConfiguration(DEFAULT_CATEGORY_NAME);
	}

	@AdvancedTask(name="PrepareModuleForConfiguration", description="PrepareModuleForConfiguration_desc", cancelable=false, translator=AdvancedTask.Translator.I18NCUSTOM)
	public static void PrepareModuleForConfiguration(@TaskParam(name="categoryName", description="categoryName_desc") String categoryName)
	{
		log.info("**************** PrepareModuleForConfiguration(" + "categoryName=" + categoryName + ") *****************");

		long startTime = (new Date()).getTime();

		// The first run is set 30 minutes from now. The format and parse step at 735 then
		// truncates it to whole minutes, so 10:07:42 becomes 10:37:42 and then 10:37:00.
		Calendar currentTime = Calendar.getInstance();
		currentTime.add(Calendar.MINUTE, 30);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		String paramType = "java.lang.String";
		String initialParamValue = "ustaw parametr";

		try
		{
			log.info("Przygotowanie do konfiguracji modulu Plus E-faktura - dodawanie zadan zaplanowanych");
			Date taskStartDate = sdf.parse(sdf.format(currentTime.getTime()));
			// One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, used as the period for
			// all five tasks.
			Long taskPeriodUnit = new Long(24 * 60 * 60 * 1000);

			// Five parallel arrays indexed by task. LicenseAdministration appears twice with
			// different methods (SetLicense and RenewLicense), and DocClassGenerator appears twice
			// as well.
			String[] classNamesTable = {"com.talrarex.PlusEFaktura.util.PlannedExternalTask.ProcessGenerator",
											"com.talrarex.PlusEFaktura.util.PlannedExternalTask.DocClassGenerator",
											"com.talrarex.PlusEFaktura.util.PlannedExternalTask.LicenseAdministration",
											"com.talrarex.PlusEFaktura.util.PlannedExternalTask.LicenseAdministration",
											"com.talrarex.PlusEFaktura.util.PlannedExternalTask.DocClassGenerator"};
			String[] methodNamesTable = {"AddToProcesses","GenerateTemplatesDocClass","SetLicense",
											"RenewLicense", "GenerateDocClass"};
			String[] taskNamesTable = {"Moduł Plus E-faktura - zadanie 1", "Moduł Plus E-faktura - zadanie 2",
											"Moduł Plus E-faktura - zadanie 3",
											"Odnawianie licencji modułu Plus E-faktura",
											"Moduł Plus E-faktura - zadanie 4"};
			String[] taskDescrTable = {"Dodawanie procesu dodawania szablonów","Generowanie klasy dokumentów z szablonami faktur",
											"Wgrywanie licencji", "Odnawianie licencji",
											"Generowanie dowolnej klasy dokumentów"};
			Date[] firstStartsTable = {taskStartDate, taskStartDate, taskStartDate, taskStartDate,
											taskStartDate
											};

			// Array elements start as null, so tasks get no next or last run date unless set in
			// the loop.
			Date[] nextRunDatesTable = new Date[5];
			Date[] lastRunDatesTable = new Date[5];
			Long[] periodUnitsTable = {taskPeriodUnit, taskPeriodUnit, taskPeriodUnit,
											taskPeriodUnit,	taskPeriodUnit
											};
			// A boolean array starts all false, so only index 3, the RenewLicense task, is created
			// active.
			boolean[] isActiveTable = new boolean[5];
			isActiveTable[3] = true;

			// Number of placeholder parameters per task: 1, 4, 2, 0 and 12. The RenewLicense task
			// gets none.
			int[] noOfParamsTable = {1, 4, 2, 0, 12
											};

			// jesli brak lub pusta nazwa to przypisuje defaultowa
			ScheduledTaskCategory taskCategory = ScheduledTaskCategoryDAO.getByName(StringUtils.defaultIfBlank(categoryName, DEFAULT_CATEGORY_NAME));
			if(taskCategory == null)
			{
				taskCategory = new ScheduledTaskCategory(StringUtils.defaultIfBlank(categoryName, DEFAULT_CATEGORY_NAME));
				ScheduledTaskCategoryDAO.save(taskCategory);
				log.info("Dodano kategorie zadania zaplanowanego o nazwie" + categoryName);
			}

			// glowna petla dodajaca zadania
			for(int i = 0 ; i < classNamesTable.length; i++)
			{
				// gdy zadanie ma miec status 'Active' to musimy dodac date wykonania
				if(isActiveTable[i])
				{
					// Only active tasks get a next run date, equal to their first start; inactive
					// tasks keep null.
					nextRunDatesTable[i] = firstStartsTable[i];
				}

				ScheduledTasksTable task = new ScheduledTasksTable(
					taskNamesTable[i],
					taskDescrTable[i],
					isActiveTable[i],
					classNamesTable[i],
					methodNamesTable[i],
					firstStartsTable[i],
					nextRunDatesTable[i],
					lastRunDatesTable[i],
					periodUnitsTable[i],
					false,
					taskCategory);

				// kazde zadanie moze miec inna liczbe parametrow
				List<ScheduledTasksParametersTable> parameters = new ArrayList<ScheduledTasksParametersTable>();

				ScheduledTasksParametersTable parameter = null;
				// Each parameter is a String holding the placeholder text "ustaw parametr", with
				// positions 0 to n-1 in order; for example, the GenerateDocClass task gets
				// positions 0 to 11.
				for(int j = 0; j < noOfParamsTable[i]; j++)
				{
					parameter = new ScheduledTasksParametersTable();
					// Each parameter points back to its task, and the list is then attached to the
					// task before it is saved.
					parameter.setScheduled_task(task);
					parameter.setParameter_type(paramType);
					parameter.setParameter_value(initialParamValue);
					parameter.setParameter_position(j);
					parameters.add(parameter);
				}

				task.setScheduled_tasks_parameters(parameters);
				// An exception here ends the loop, so tasks later in the arrays are not added; it
				// is logged at 821 and the duration is still logged.
				ScheduledTaskService.addScheduledTask(task);
				log.debug("Zadanie zaplanowane o nazwie " + taskNamesTable[i] + " zostalo dodane");
			}

			log.info("Przygotowanie modulu Plus E-faktura do konfiguracji zakonczone sukcesem");
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}

		long stopTime = (new Date()).getTime();
		log.info("Czas trwania procesu przygotowania modulu do konfiguracji: " + PlusEFakturaTools.moduleDuration(stopTime - startTime));

	}	// PrepareModuleForConfiguration()
}
