/*
 * Turns one mail message into archive documents. Each accepted attachment, or for a single-part
 * message its body, is written to a temporary file and given index values taken from the mail. Pdf
 * and sig files also pass through the invoice engine before the file is stored in the archive.
 * addAttachmentsToArchive drives the flow, preparationsForAdding runs the analysis hooks and picks
 * login and versioning, addToArchive turns "indexId;value" strings into typed values and saves the
 * document, and save, copyBitstreamToFile and createUploadedFile write the temporary file.
 * Outcomes collect in the shared AddResult as document ids ("-1" failed, "-2" skipped) plus a
 * status, and the license counter is raised only for stored documents the engine reports as
 * electronic invoices.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdf;
import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdfConverter;
import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdfConverterImpl;
import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdfManager;
import com.talrarex.PlusEFaktura.util.exceptions.AttachmentServiceException;
import com.talrarex.PlusEFaktura.util.exceptions.IndexesMappingException;
import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;
import com.talrarex.PlusEFaktura.util.license.License;
import com.talrarex.PlusEFaktura.util.license.LicenseManagement;
import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.ini.INIFile;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class AddAttachmentsToArchiveAction {
	/**
	 * Technical log; every message meant for the operator is written to clientLog as well, so the
	 * two are kept in step.
	 */
	public static Logger log = Logger.getLogger(AddAttachmentsToArchiveAction.class);
	/**
	 * Named logger that receives the operator-facing copies of this class's messages.
	 */
	public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");
	
	/**
	 * Extension rule that matches only files with an empty extension, that is a name with no dot;
	 * see shouldProcessExtension.
	 */
	public static final String NO_EXTENSION = "NO_EXTENSION";
	/**
	 * Extension rule that matches every file.
	 */
	public static final String ALL_EXTENSIONS = "*";
	
	/**
	 * Processes one message and returns the collected AddResult. LicenseException,
	 * IndexesMappingException and IOException end the call. An AttachmentServiceException marks
	 * the current file as a non-invoice and work goes on. Any other exception is logged and the
	 * result built so far is returned. A limitSize of 0 turns off every license check and counter
	 * update.
	 */
	public static AddResult addAttachmentsToArchive(final INIFile configFile,
			String mailboxEmail,
			Message message, String msgId,
			AdditionalOptions additionalOptions, License license, int limitSize)
					throws LicenseException, IndexesMappingException, IOException {
		log.trace("******************** AddAttachmentsToArchive(INIFile, "
				+ "mailboxEmail=" + mailboxEmail
				+ ", Message, msgId=" + msgId
				+ ", AdditionalOptions, license, limitSize="
				+ String.valueOf(limitSize) + ") ********************");

		AddResult addResult = new AddResult();

		// Invoices already counted in the license; read only after the candidate attachments have
		// been counted.
		int noOfInvoices = -1;

		try {
			File file = null;

			String archiveClass = "";

			// Each of these is an index name from the options. A blank name turns that index off,
			// and a name missing from the document class only logs a warning.
			String emailIndex = additionalOptions.getEmailToIndexForAttachment();
			String dateIndex = additionalOptions.getDateToIndexForAttachment();
			String subjectIndex = additionalOptions.getSubjectToIndexForAttachment();
			String contentIndex = additionalOptions.getContentToIndexForAttachment();
			String attachmentNameIndex = additionalOptions
					.getAttachmentNameToIndexForAttachment();
			String extIndex = additionalOptions.getExtensionToIndexForAttachment();
			String msgIdIndex = additionalOptions.getMessageIdToIndexForAttachment();

			String mailboxIndex = additionalOptions.getMailboxToIndexForAttachment();

			// Id of the "Faktura elektroniczna" index in the current class, with "-1" meaning the
			// class has no such index.
			String eInvoiceIndexId = "-1";

			String licensePath = license.getPath();

			// Starts false on every call and is set true only for the last file of the message.
			additionalOptions.setLastAttachmentInMail(false);

			additionalOptions.setCurrentMessageId(msgId);

			// The address is the recipient when the swap option is on and the sender otherwise. It
			// feeds the sender index, the EDI supplier lookup and the invoice engine.
			String emailAddress = getEmailAddress(message,
					additionalOptions);
			String emailSubject = PlusEFakturaTools.decodeText(message.getSubject(),
					false);
			String emailContent = PlusEFakturaTools.getMessageContent(message);

			Set<String> indexesMail = new HashSet<>();

			String acceptableExts = additionalOptions.getAcceptableExts();
			String ignoredExts = additionalOptions.getIgnoredExts();

			String[] extsTable;
			String[] ignoredExtsTable;

			try {
				// A Multipart message is handled part by part and returns inside this branch.
				// Anything else falls through to the single-body handling below.
				Object o = PlusEFakturaTools.getPartContent(message);

				if (o instanceof Multipart) {

					// Candidate parts are gathered first so their count can be checked against the
					// license before anything is archived.
					ArrayList<Part> attachmentParts = new ArrayList<>();

					int attachmentsToInvestigate = 0;

					Multipart mp = (Multipart)o;

					int multipartCounter = 0;

					// getBodyPart throws once the index runs past the last part
					while (true) {
						try {
							Part partFromMultipart = mp.getBodyPart(multipartCounter);
							// Each top-level part becomes its direct sub-parts, or itself plus the
							// parts of an embedded message; see deepPartSearch.
							ArrayList<Part> partDecomposition = deepPartSearch(partFromMultipart);

							// A null or empty decomposition just moves on to the next top-level
							// part.
							if (partDecomposition == null || partDecomposition.size() <= 0) {
								++multipartCounter;
							} 
							else {
								for (Part part : partDecomposition) {
									// A part is a candidate when its disposition is attachment,
									// when it is inline with a file name, or when it has no
									// disposition but has a file name. Inline parts without a
									// name, such as body text, are left out.
									String disposition = part.getDisposition();

									if (disposition != null) {
										if (disposition.equalsIgnoreCase(
												Part.ATTACHMENT)) {
											attachmentParts.add(part);

											++attachmentsToInvestigate;
										} else if (disposition.equalsIgnoreCase(
												Part.INLINE)
												&& part.getFileName() != null) {
											attachmentParts.add(part);

											++attachmentsToInvestigate;
										}
									} else if (part.getFileName() != null) {
										attachmentParts.add(part);

										++attachmentsToInvestigate;
									}
								}

								++multipartCounter;
							}
						} catch (final Throwable t) {
							break;
						}
					}

					log.info("Ilosc zalacznikow do sprawdzenia: "
							+ attachmentsToInvestigate);

					noOfInvoices = LicenseManagement.getNoOfInvoices(licensePath);

					// Every candidate counts toward the limit, invoice or not. Example: limit 100
					// with 98 used leaves 2, so a mail with 3 candidates throws before any of them
					// is archived. A limit of 0 skips the check.
					if (limitSize == 0 || (noOfInvoices >= -1
							&& (limitSize - noOfInvoices) >= attachmentsToInvestigate)) {

						log.info("To jest Multipart Message. Szukanie zalacznikow o podanych rozszerzeniach");

						int noOfAttachment = 1;

						log.info("Analizowanie poszczegolnych partow wiadomosci");

						// Parts are handled in collection order. A failure in one part is logged
						// or classified and the loop continues, except for the license and
						// index-mapping exceptions, which end the call.
						for (Part part : attachmentParts) {
							try {
								String nameOfTheFile = PlusEFakturaTools.getPartFileName(
										part);

								// Parts whose file name cannot be read are only logged and do not
								// advance the attachment number.
								if (nameOfTheFile != null) {

									log.info(" - Zalacznik numer "
											+ String.valueOf(noOfAttachment));
									clientLog.info(" - Zalacznik numer "
											+ String.valueOf(noOfAttachment));

									// The last-attachment flag is set when the running number of
									// named parts reaches the candidate count.
									if (noOfAttachment == attachmentsToInvestigate) {
										additionalOptions.setLastAttachmentInMail(true);
									}
									noOfAttachment++;

									// Each file starts with an empty index set, so values from the
									// previous attachment do not carry over.
									indexesMail = new HashSet<>();

									log.debug("Nazwa pliku w zalaczniku: "
											+ nameOfTheFile);

									// Without an accepted-extension list every part is refused
									// with this status, but the loop still visits the remaining
									// parts.
									if (acceptableExts == null) {

										log.warn("Brak definicji akceptowanych rozszerzen plikow w pliku konfiguracyjnym  modulu Plus E-faktura");
										clientLog.warn("Brak definicji akceptowanych rozszerzen plikow w pliku konfiguracyjnym  modulu Plus E-faktura");

										addResult.setMsgStatus(MsgStatus.NO_ACCEPTED_ATTACHMENT_EXTENSIONS);

									} 
									else {
										boolean extAccepted = false;
										boolean extIgnored = false;

										String createdExt = "";

										extsTable = acceptableExts.split(";");
										ignoredExtsTable = ignoredExts.split(";");

										// The extension is the text after the last dot, or empty
										// when the name has no dot, which lets the NO_EXTENSION
										// rule match.
										int lastDot = nameOfTheFile.lastIndexOf(".");
										if (lastDot != -1) {
											createdExt = nameOfTheFile
													.substring(lastDot + 1, nameOfTheFile.length());
										}

										// The first accepted rule that matches wins, and the
										// document class is chosen from the extension that
										// results.
										for (int i = 0; i < extsTable.length; ++i) {

											if (shouldProcessExtension(createdExt, extsTable[i])) {

												extAccepted = true;

												// When the accepted rule only matched by substring,
												// the file is renamed to carry the rule's extension.
												// That extension then drives the document class, the
												// engine and the extension index. The "*" and
												// NO_EXTENSION rules keep the file's own name.
												if (createdExt
														.equalsIgnoreCase(extsTable[i]) == false
														&& extsTable[i].equalsIgnoreCase(ALL_EXTENSIONS) == false
														&& extsTable[i].equalsIgnoreCase(NO_EXTENSION) == false) {
													createdExt = extsTable[i].toLowerCase();
													nameOfTheFile = nameOfTheFile.substring(0,
															lastDot) + "." + createdExt;
												}

												archiveClass = getDocumentClassNameForAttachment(
														configFile,
														createdExt,
														additionalOptions);

												break;
											}
										}

										if (ignoredExtsTable.length > 0) {

											for (int i = 0; i < ignoredExtsTable.length;
													++i) {

												// Blank ignored entries are skipped because an empty
												// rule is contained in every extension and would
												// match all files. An ignored "*" applies only to
												// files that no accepted rule took, so it cannot
												// override an accepted file.
												if (StringUtils.isBlank(ignoredExtsTable[i]) == false
														&& (extAccepted == false
														|| (extAccepted == true
														&& ignoredExtsTable[i]
														.equalsIgnoreCase(ALL_EXTENSIONS)
														== false))) {

													if (shouldProcessExtension(createdExt,
															ignoredExtsTable[i])) {

														extIgnored = true;

														break;
													}
												}
											}
										}

										// Ignoring beats accepting. An ignored file is only
										// logged, adds no document id and leaves the status
										// untouched.
										if (extIgnored == true) {

											log.info("Rozszerzenie " + createdExt
													+ " jest ignorowane przez modul Plus E-faktura");
											clientLog.info("Rozszerzenie " + createdExt
													+ " jest ignorowane przez modul Plus E-faktura");

										} 
										else if (extAccepted == true) {

											log.info("Jest to akceptowany zalacznik o "
													+ "rozszerzeniu " + createdExt.toLowerCase()
													+ ". Przygotowanie do dodania do archiwum");
											clientLog.info("Jest to akceptowany zalacznik o "
													+ "rozszerzeniu " + createdExt.toLowerCase()
													+ ". Przygotowanie do dodania do archiwum");

											String newlyAddedFileId = "";

											boolean electronicInvoice = false;

											// EDI files from a configured supplier come back
											// converted to PDF, so the extension is taken from the
											// result and not from the name.
											TemporaryFile temporaryFile = createTemporaryFile(
													createdExt,
													emailAddress,
													nameOfTheFile,
													part.getInputStream(),
													additionalOptions);
											file = temporaryFile.getFile();
											createdExt = temporaryFile.getExtension();

											// A null file means saving or conversion failed.
											if (file != null && file.exists()) {

												// Mail-derived indexes are added as "indexId;value"
												// strings. Any exception here is only logged, so the
												// file is still archived with whatever indexes were
												// built.
												try {
													if (StringUtils.isNotBlank(emailIndex)) {

														String emailIndexId
																= PlusEFakturaTools.GetIndexIdForDocClass(
																		archiveClass, emailIndex);

														if (emailIndexId.equalsIgnoreCase("-1")
																== false) {

															String sender = emailAddress;

															if (StringUtils.isBlank(sender)) {
																sender = "N/A";
															}

															indexesMail.add(emailIndexId + ";"
																	+ sender);

														} 
														else {
															log.warn("Indeks o nazwie "
																	+ emailIndex
																	+ " nie istnieje w klasie dokumentow "
																	+ archiveClass
																	+ ". Brak mozliwosci przypisania wartosci");
															clientLog.warn("Indeks o nazwie "
																	+ emailIndex
																	+ " nie istnieje w klasie dokumentow "
																	+ archiveClass
																	+ ". Brak mozliwosci przypisania wartosci");
														}
													}

													if (StringUtils.isNotBlank(dateIndex)) {

														String dateIndexId
																= PlusEFakturaTools.GetIndexIdForDocClass(
																		archiveClass, dateIndex);

														if (dateIndexId.equalsIgnoreCase("-1")
																== false) {
															// The sent date is written as yyyy-MM-dd, or as
															// "N/A" when the message has none.
															Date newDate = message.getSentDate();
															SimpleDateFormat dateFormat
																	= new SimpleDateFormat(
																			"yyyy-MM-dd");

															if (newDate != null) {
																indexesMail.add(dateIndexId
																		+ ";" + dateFormat.format(
																				newDate));
															}										
															else {
																indexesMail.add(dateIndexId
																		+ ";" + "N/A");
															}

														} 
														else {
															log.warn("Indeks o nazwie " + dateIndex
																	+ " nie istnieje w klasie dokumentow "
																	+ archiveClass
																	+ ". Brak mozliwosci przypisania wartosci");
															clientLog.warn("Indeks o nazwie "
																	+ dateIndex
																	+ " nie istnieje w klasie dokumentow "
																	+ archiveClass
																	+ ". Brak mozliwosci przypisania wartosci");										
														}
													}

													if (StringUtils.isNotBlank(subjectIndex)) {

														String subjectIndexId
																= PlusEFakturaTools.GetIndexIdForDocClass(
																		archiveClass, subjectIndex);

														if (subjectIndexId.equalsIgnoreCase("-1")
																== false) {
															indexesMail.add(subjectIndexId + ";"
																	+ emailSubject);

														} 
														else {
															log.warn("Indeks o nazwie "
																	+ subjectIndex
																	+ " nie istnieje w klasie dokumentow "
																	+ archiveClass
																	+ ". Brak mozliwosci przypisania wartosci");
															clientLog.warn("Indeks o nazwie "
																	+ subjectIndex
																	+ " nie istnieje w klasie dokumentow "
																	+ archiveClass
																	+ ". Brak mozliwosci przypisania wartosci");
														}
													}

													if (StringUtils.isNotBlank(contentIndex)) {

														String contentIndexId
																= PlusEFakturaTools.GetIndexIdForDocClass(
																		archiveClass, contentIndex);

														if (contentIndexId.equalsIgnoreCase("-1")
																== false) {
															indexesMail.add(contentIndexId + ";"
																	+ PlusEFakturaTools.verifyEmailContent(
																			emailContent));

														} 
														else {
															log.warn("Indeks o nazwie "
																	+ contentIndex
																	+ " nie istnieje w klasie dokumentow "
																	+ archiveClass
																	+ ". Brak mozliwosci przypisania wartosci");
															clientLog.warn("Indeks o nazwie "
																	+ contentIndex
																	+ " nie istnieje w klasie dokumentow "
																	+ archiveClass
																	+ ". Brak mozliwosci przypisania wartosci");
														}
													}

													if (StringUtils.isNotBlank(extIndex)) {

														String extIndexId
																= PlusEFakturaTools.GetIndexIdForDocClass(
																		archiveClass, extIndex);

														if (extIndexId.equalsIgnoreCase("-1")
																== false) {
															indexesMail.add(extIndexId + ";"
																	+ createdExt.toLowerCase());

														} 
														else {
															log.warn("Indeks o nazwie " + extIndex
																	+ " nie istnieje w klasie dokumentow "
																	+ archiveClass
																	+ ". Brak mozliwosci przypisania wartosci");
															clientLog.warn("Indeks o nazwie "
																	+ extIndex
																	+ " nie istnieje w klasie dokumentow "
																	+ archiveClass
																	+ ". Brak mozliwosci przypisania wartosci");										
														}
													}

													if (StringUtils.isNotBlank(msgIdIndex)) {

														String msgIdIndexId
																= PlusEFakturaTools.GetIndexIdForDocClass(
																		archiveClass, msgIdIndex);

														if (msgIdIndexId.equalsIgnoreCase("-1")
																== false) {
															indexesMail.add(msgIdIndexId + ";"
																	+ msgId);										
														} 
														else {
															log.warn("Indeks o nazwie "
																	+ msgIdIndex
																	+ " nie istnieje w klasie dokumentow "
																	+ archiveClass
																	+ ". Brak mozliwosci przypisania wartosci");
															clientLog.warn("Indeks o nazwie "
																	+ msgIdIndex
																	+ " nie istnieje w klasie dokumentow "
																	+ archiveClass
																	+ ". Brak mozliwosci przypisania wartosci");										
														}
													}

													if (StringUtils.isNotBlank(mailboxIndex)) {

														String mailboxIndexId
																= PlusEFakturaTools.GetIndexIdForDocClass(
																		archiveClass, mailboxIndex);

														if (mailboxIndexId.equalsIgnoreCase("-1")
																== false) {
															indexesMail.add(mailboxIndexId + ";"
																	+ additionalOptions.getMailboxAddress());

														} 
														else {
															log.warn("Indeks o nazwie " + mailboxIndex
																	+ " nie istnieje w klasie dokumentow "
																	+ archiveClass
																	+ ". Brak mozliwosci przypisania wartosci");
															clientLog.warn("Indeks o nazwie "
																	+ mailboxIndex
																	+ " nie istnieje w klasie dokumentow "
																	+ archiveClass
																	+ ". Brak mozliwosci przypisania wartosci");
														}
													}									
												} 
												catch (Exception e) {
													log.error(e.getMessage(), e);
												}

												try {
													if (StringUtils.isNotBlank(
															attachmentNameIndex)) {

														String attachmentNameIndexId
																= PlusEFakturaTools.GetIndexIdForDocClass(
																		archiveClass, attachmentNameIndex);

														if (attachmentNameIndexId.equalsIgnoreCase(
																"-1") == false) {
															// Uses the name of the saved temporary file, which
															// is the sanitized and possibly renamed one rather
															// than the name in the mail.
															indexesMail.add(attachmentNameIndexId + ";"
																	+ file.getName());
														} 
														else {
															log.warn("Indeks o nazwie "
																	+ attachmentNameIndex
																	+ " nie istnieje w klasie dokumentow "
																	+ archiveClass
																	+ ". Brak mozliwosci przypisania wartosci");
															clientLog.warn("Indeks o nazwie "
																	+ attachmentNameIndex
																	+ " nie istnieje w klasie dokumentow "
																	+ archiveClass
																	+ ". Brak mozliwosci przypisania wartosci");										
														}
													}

													eInvoiceIndexId
															= PlusEFakturaTools.GetIndexIdForDocClass(
																	archiveClass,
																	"Faktura elektroniczna");

													// Only pdf and sig files go through the invoice
													// engine. Its index set replaces the mail indexes
													// when it has at least as many entries, so an engine
													// result with fewer values leaves the mail indexes
													// in place.
													if (createdExt.equalsIgnoreCase("pdf")
															|| createdExt.equalsIgnoreCase(
																	"sig")) {
														PlusEFakturaEngine plusEFakturaEngine
																= new PlusEFakturaEngine();
														EngineResult engineResult
																= plusEFakturaEngine.runEngine(
																		message, indexesMail, file,
																		archiveClass, eInvoiceIndexId,
																		emailAddress, mailboxEmail,
																		emailSubject, emailContent,
																		additionalOptions, addResult);
														Set<String> EFakturaEngineResult
																= engineResult.getIndexes();
														electronicInvoice
																= engineResult.isElectronicInvoice();

														if (EFakturaEngineResult != null
																&& EFakturaEngineResult.size()
																>= indexesMail.size()) {

															indexesMail.clear();

															indexesMail.addAll(EFakturaEngineResult);
														}
													} 
													else if (eInvoiceIndexId
															.equalsIgnoreCase("-1") == false
															&& createdExt.equalsIgnoreCase("pdf") == false
															&& createdExt.equalsIgnoreCase("sig") == false) {
														// Other file types are marked as not electronic
														// whenever the class has the e-invoice index.
														indexesMail.add(eInvoiceIndexId + ";"
																+ "NIE");
													}
												} 
												catch (AttachmentServiceException e) {
													// These two are rethrown so the per-part handler
													// sees them. Other failures here are logged and
													// archiving continues.
													throw e;
												}
												catch (IndexesMappingException e) {
													throw e;
												} 
												catch (Exception e) {
													log.error(e.getMessage(), e);
												}

												// Runs the hooks, stores the file and deletes the
												// temporary copy when configured. Returns the file
												// id, "-1" on failure, or "-2" when a hook stopped
												// the file.
												newlyAddedFileId = preparationsForAdding(
														message, file, indexesMail,
														archiveClass, additionalOptions, addResult);

											} 
											else {
												newlyAddedFileId = "-1";

												addResult.setMsgStatus(MsgStatus.TEMPORARY_FILE_SAVE_ERROR);

												log.warn("Nie udalo sie utworzyc pliku tymczasowego. "
														+ "Dodawanie zalacznika do archiwum wstrzymane");
												clientLog.warn("Nie udalo sie utworzyc pliku tymczasowego. "
														+ "Dodawanie zalacznika do archiwum wstrzymane");
											}

											// Every accepted file adds one id, including "-1" when
											// the temporary file could not be made.
											addResult.addDocId(newlyAddedFileId);

											// Only real ids of documents the engine marked as
											// electronic invoices are counted. There is no second
											// limit check here because all candidates were checked
											// up front.
											if (StringUtils.isNotBlank(newlyAddedFileId)
													&& newlyAddedFileId.equalsIgnoreCase("-1") == false
													&& newlyAddedFileId.equalsIgnoreCase("-2") == false
													&& electronicInvoice == true && limitSize != 0) {

												// The license checksum is refreshed after each
												// increment.
												LicenseManagement.incrementNoOfInvoices(licensePath);
												LicenseManagement.updateChecksumForLicense(license);
											}
										} 
										else {
											log.info("Rozszerzenie " + createdExt
													+ " nie jest akceptowane przez modul "
													+ "Plus E-faktura");
											clientLog.info("Rozszerzenie " + createdExt
													+ " nie jest akceptowane przez modul "
													+ "Plus E-faktura");

											// A refused file records "-2" together with the
											// refusal status.
											addResult.addDocId("-2");

											addResult.setMsgStatus(MsgStatus.UNACCEPTED_ATTACHMENT_EXTENSION_FOUND);
										}
									}
								} 
								else {
									log.info("Part bez zalacznika");
								}
							} catch (final LicenseException e) {
								throw e;
							} catch (AttachmentServiceException e) {
								// The file was judged a plain attachment rather than an invoice.
								// Any status set for it is cleared, it is counted as a
								// non-invoice, and the loop goes on to the next part.
								log.info("Detekcja zalacznika zamiast faktury");
								clientLog.info("Detekcja zalacznika zamiast faktury");

								addResult.clearMsgStatus();
								addResult.incrementNonInvoices();

								PlusEFakturaTools.handleAttachmentService(e);
							}
							catch (final IndexesMappingException e) {
								throw e;
							} 
							catch (final Exception exc) {
								log.error(exc.getMessage(), exc);
							}
						}

						return addResult;
					} 
					else {
						// Thrown before any part is archived, so nothing from this message is
						// stored.
						throw new LicenseException("UWAGA!!! Analiza tej wiadomosci spowoduje przekroczenie miesiecznego limitu "
								+ limitSize
								+ " faktur. Praca modulu Plus E-faktura zostanie przerwana. Skontaktuj sie z dostawca PlusWorkflow w celu wykupienia dodatkowej licencji.");
					}
				}

				log.info("Wiadomosc nie jest typu Multipart. "
						+ "Analizowanie zawartosci");

				// A single-body message starts from the default class, which is replaced per file
				// below according to its extension.
				archiveClass = additionalOptions.getDocClassName();

				String sType = message.getContentType();

				extsTable = acceptableExts.split(";");
				ignoredExtsTable = ignoredExts.split(";");

				if (StringUtils.isNotBlank(sType)) {

					ContentType contentType = PlusEFakturaTools.getContentType(message);
					String baseType = contentType.getBaseType();
					String sSubtype = contentType.getSubType();

					// The subtype is mapped to a ";"-separated list of possible extensions, and
					// each of them is tried against the rules.
					String extsForSubtype = PlusEFakturaTools.getExtFromMIME(sSubtype);

					String[] subtypeExts = extsForSubtype.split(";");

					boolean finishExtsTableLoop = false;
					boolean bExtFound = false;
					boolean bExtIgnored = false;

					// Here the ignored flag does not stop processing. It only picks the log
					// message when no accepted rule matched the subtype.
					if (ignoredExtsTable.length > 0) {

						finishExtsTableLoop = false;

						for (int i = 0; i < ignoredExtsTable.length; ++i) {

							for (int j = 0; j < subtypeExts.length; ++j) {

								if (shouldProcessExtension(subtypeExts[j], ignoredExtsTable[i])) {

									bExtIgnored = true;
									finishExtsTableLoop = true;

									break;
								}
							}

							if (finishExtsTableLoop == true) {
								break;
							}
						}
					}

					// Rules are tried in order, and within each rule the subtype extensions. A
					// text/plain body matches every rule on its first extension.
					for (int i = 0; i < extsTable.length; ++i) {

						for (int j = 0; j < subtypeExts.length; ++j) {

							if (shouldProcessExtension(subtypeExts[j], extsTable[i])
									|| baseType.equalsIgnoreCase("text/plain")) {

								bExtFound = true;

								List<String> nameOfTheFileList = new ArrayList<>();
								List<InputStream> isList = new ArrayList<>();

								if (baseType.equalsIgnoreCase("text/plain")) {

									// A blank text body produces no files but still counts as
									// found, so no refusal status is set.
									String messageTextContent
											= (String)PlusEFakturaTools.getPartContent(
													message);

									if (StringUtils.isBlank(messageTextContent)) {
										continue;
									}

									final String begin666 = "begin 666";
									// a block ends at the line that starts with "end"
									final String end = "\nend";

									final String percentPDF = "%PDF";
									final String percentsEOF = "%%EOF";

									// The name line ends at the platform line separator. A block
									// with no separator after its name is skipped.
									final String enter = System.getProperty("line.separator");
									final String carriageReturn = "\r";

									int iIndexOfBegin666
											= messageTextContent.indexOf(begin666, 0);
									// The end of each block is searched from its "begin 666", so
									// text before the block cannot end it. The pair is advanced
									// together after each block.
									int iIndexOfEnd = messageTextContent.indexOf(end, iIndexOfBegin666);

									// PDF markers are looked up once and used only when no
									// uuencoded block was found.
									int iIndexOfPercentPDF
											= messageTextContent.indexOf(percentPDF, 0);
									int iIndexOfPercentsEOF
											= messageTextContent.indexOf(percentsEOF, 0);

									int noOfAttachment = 1;

									if (iIndexOfBegin666 != -1 && iIndexOfEnd != -1) {
										log.info("Wykryto wiadomosc zawierajaca zalacznik/"
												+ "zalaczniki zakodowane w UUENCODE. "
												+ "Analizowanie kolejnych zalacznikow");
										clientLog.info("Wykryto wiadomosc zawierajaca "
												+ "zalacznik/zalaczniki zakodowane w UUENCODE. "
												+ "Analizowanie kolejnych zalacznikow");

										while (iIndexOfBegin666 != -1 && iIndexOfEnd != -1) {

											log.info(" - Zalacznik numer "
													+ String.valueOf(noOfAttachment));
											clientLog.info(" - Zalacznik numer "
													+ String.valueOf(noOfAttachment));

											// Block text runs from "begin 666" through the closing
											// "end".
											String oneAttachment
													= messageTextContent.substring(
															iIndexOfBegin666,
															iIndexOfEnd + end.length());

											// The name is the rest of the first line after "begin
											// 666", still carrying its leading space, which is
											// trimmed further down.
											String nameOfTheFile = oneAttachment.substring(
													begin666.length(),
													oneAttachment.length());
											int iIndexOfEnter
													= nameOfTheFile.indexOf(enter);

											if (nameOfTheFile.compareTo("") == 0
													|| iIndexOfEnter == -1) {
												iIndexOfBegin666 = messageTextContent.indexOf(
														begin666,
														iIndexOfEnd + end.length());
												iIndexOfEnd = messageTextContent.indexOf(
														end, iIndexOfBegin666);

												continue;
											}

											nameOfTheFile = nameOfTheFile.substring(0,
													iIndexOfEnter);
											int iIndexOfLastDot
													= nameOfTheFile.lastIndexOf(".");

											// Names without a dot are skipped, since the extension
											// decides whether the block belongs to this rule.
											if (iIndexOfLastDot == -1) {
												iIndexOfBegin666 = messageTextContent.indexOf(
														begin666, iIndexOfEnd + end.length());
												iIndexOfEnd = messageTextContent.indexOf(
														end, iIndexOfBegin666);

												continue;
											}

											String foundFileExt
													= nameOfTheFile.substring(iIndexOfLastDot + 1,
															nameOfTheFile.length());

											// Lines that end in CRLF on a platform whose separator
											// is "\n" leave a "\r" on the extension, which is
											// removed before comparing. Example: " faktura.pdf\r"
											// gives "pdf".
											if (foundFileExt.endsWith(carriageReturn)) {
												foundFileExt = foundFileExt.substring(0,
														foundFileExt.length()
														- carriageReturn.length());
											}

											// Only uuencoded blocks whose extension equals the
											// current accepted rule are kept. Other blocks are
											// found again when the outer loop reaches their rule.
											if (foundFileExt
													.equalsIgnoreCase(extsTable[i]) == false) {
												iIndexOfBegin666 = messageTextContent.indexOf(
														begin666, iIndexOfEnd + end.length());
												iIndexOfEnd = messageTextContent.indexOf(
														end, iIndexOfBegin666);

												continue;
											}

											nameOfTheFile = nameOfTheFile.trim();

											// The whole block, header and "end" line included, is
											// handed to the uuencode decoder. getBytes uses the
											// platform charset here.
											byte[] b = oneAttachment.getBytes();
											ByteArrayInputStream bais
													= new ByteArrayInputStream(b);

											InputStream is
													= MimeUtility.decode(bais, "uuencode");

											// Closing a ByteArrayInputStream has no effect, so the
											// decoder can still read from it later.
											bais.close();

											nameOfTheFileList.add(nameOfTheFile);
											isList.add(is);

											iIndexOfBegin666 = messageTextContent.indexOf(
													begin666, iIndexOfEnd + end.length());
											iIndexOfEnd = messageTextContent.indexOf(end,
													iIndexOfBegin666);
										}
									} 
									else if (i == 0 && iIndexOfPercentPDF != -1
											&& iIndexOfPercentsEOF != -1) {
										// Raw PDF is looked for only on the first rule's pass and
										// only when the body holds no complete uuencoded block.
										log.info("Wykryto wiadomosc zawierajaca zalacznik/"
												+ "zalaczniki pdf. "
												+ "Analizowanie kolejnych zalacznikow");
										clientLog.info("Wykryto wiadomosc zawierajaca "
												+ "zalacznik/zalaczniki pdf. "
												+ "Analizowanie kolejnych zalacznikow");

										// Pairs are found in order, and the next "%%EOF" is
										// searched from the end of the previous one, not from the
										// new "%PDF".
										while (iIndexOfPercentPDF != -1
												&& iIndexOfPercentsEOF != -1) {

											log.info(" - Zalacznik numer "
													+ String.valueOf(noOfAttachment));
											clientLog.info(" - Zalacznik numer "
													+ String.valueOf(noOfAttachment));

											String oneAttachment
													= messageTextContent.substring(
															iIndexOfPercentPDF,
															iIndexOfPercentsEOF + percentsEOF.length());

											// Raw PDF text between "%PDF" and "%%EOF" is turned
											// back into bytes in the charset the body was read
											// with (us-ascii, the default, reads as ISO-8859-1), so
											// each byte comes back unchanged. It is taken on the
											// first rule's pass only and gets an empty name, so a
											// random name is generated below.
											byte[] b = oneAttachment.getBytes(MimeUtility.javaCharset(
													StringUtils.defaultIfBlank(contentType.getParameter("charset"), "us-ascii")));
											ByteArrayInputStream bais
													= new ByteArrayInputStream(b);

											nameOfTheFileList.add("");
											isList.add(bais);

											iIndexOfPercentPDF = messageTextContent.indexOf(
													percentPDF, iIndexOfPercentsEOF
													+ percentsEOF.length());
											iIndexOfPercentsEOF = messageTextContent.indexOf(
													percentsEOF, iIndexOfPercentsEOF
													+ percentsEOF.length());
										}
									}
								} else {
									// Any other content type is one file: its name is the Name
									// parameter, which may be null, and its data is the whole
									// message body stream.
									String nameOfTheFile = contentType.getParameter("Name");
									InputStream is = message.getInputStream();

									nameOfTheFileList.add(nameOfTheFile);
									isList.add(is);
								}

								for (int q = 0; q < nameOfTheFileList.size(); ++q) {

									// The last file in the list sets the last-attachment flag.
									if (q == nameOfTheFileList.size() - 1) {
										additionalOptions.setLastAttachmentInMail(true);
									}

									String nameOfTheFile = nameOfTheFileList.get(q);
									InputStream is = isList.get(q);

									// each file starts with an empty index set
									indexesMail = new HashSet<>();

									// A missing name becomes "zalacznik", then a non-negative
									// random number, then a dot and the current rule's extension.
									if (StringUtils.isBlank(nameOfTheFile)) {

										SecureRandom random = new SecureRandom();

										long n = random.nextLong();

										// Math.abs of Long.MIN_VALUE stays negative, hence the
										// special case.
										if (n == Long.MIN_VALUE) {
											n = 0; // corner case
										} else {
											n = Math.abs(n);
										}

										String randomNumber = String.valueOf(n);

										String addedExt = extsTable[i].toLowerCase();

										nameOfTheFile = "zalacznik" + randomNumber
												+ "." + addedExt;

									} else if (nameOfTheFile.split("[.]").length == 1) {
										// A name with no dot gets the rule's extension appended.
										String addedExt = extsTable[i].toLowerCase();
										nameOfTheFile = nameOfTheFile + "." + addedExt;
									}

									// MIME-encoded words in the name are decoded before the
									// extension is read from it.
									nameOfTheFile = PlusEFakturaTools.decodeText(
											nameOfTheFile, true);

									log.debug("Nazwa pliku w zalaczniku: "
											+ nameOfTheFile);

									int lastDot = nameOfTheFile.lastIndexOf(".");
									String createdExt = nameOfTheFile.substring(lastDot
											+ 1, nameOfTheFile.length());

									// As in the multipart path, the extension is forced to the
									// current rule. Example: report.PDF under rule "pdf" keeps its
									// name, while report.txt under rule "pdf" becomes report.pdf.
									if (createdExt.equalsIgnoreCase(extsTable[i])
											== false) {
										createdExt = extsTable[i].toLowerCase();
										nameOfTheFile = nameOfTheFile.substring(0,
												lastDot) + "." + createdExt;
									}

									// The class comes from the final extension, so
									// DifferentDocClasses can send non-pdf files to another class.
									archiveClass = getDocumentClassNameForAttachment(
											configFile, createdExt, additionalOptions);

									TemporaryFile temporaryFile = createTemporaryFile(
											createdExt, emailAddress, nameOfTheFile, is,
											additionalOptions);
									file = temporaryFile.getFile();
									createdExt = temporaryFile.getExtension();

									if (file != null && file.exists()) {
										try {
											if (StringUtils.isNotBlank(emailIndex)) {

												String emailIndexId
														= PlusEFakturaTools.GetIndexIdForDocClass(
																archiveClass, emailIndex);

												if (emailIndexId.equalsIgnoreCase("-1")
														== false) {

													String sender = emailAddress;

													if (StringUtils.isBlank(sender)) {
														sender = "N/A";
													}

													indexesMail.add(emailIndexId + ";" + sender);

												} else {
													log.warn("Indeks o nazwie " + emailIndex
															+ " nie istnieje w klasie dokumentow "
															+ archiveClass
															+ ". Brak mozliwosci przypisania wartosci");
													clientLog.warn("Indeks o nazwie " + emailIndex
															+ " nie istnieje w klasie dokumentow " + archiveClass
															+ ". Brak mozliwosci przypisania wartosci");
												}
											}

											if (StringUtils.isNotBlank(dateIndex)) {

												String dateIndexId
														= PlusEFakturaTools.GetIndexIdForDocClass(
																archiveClass, dateIndex);

												if (dateIndexId.equalsIgnoreCase("-1") == false) {
													Date newDate = message.getSentDate();
													SimpleDateFormat dateFormat
															= new SimpleDateFormat("yyyy-MM-dd");

													if (newDate != null) {
														indexesMail.add(dateIndexId + ";"
																+ dateFormat.format(newDate));
													} else {
														indexesMail.add(dateIndexId + ";"
																+ "N/A");
													}
												} else {
													log.warn("Indeks o nazwie " + dateIndex
															+ " nie istnieje w klasie dokumentow "
															+ archiveClass
															+ ". Brak mozliwosci przypisania wartosci");
													clientLog.warn("Indeks o nazwie " + dateIndex
															+ " nie istnieje w klasie dokumentow " + archiveClass
															+ ". Brak mozliwosci przypisania wartosci");
												}
											}

											if (StringUtils.isNotBlank(subjectIndex)) {

												String subjectIndexId
														= PlusEFakturaTools.GetIndexIdForDocClass(
																archiveClass, subjectIndex);

												if (subjectIndexId.equalsIgnoreCase("-1") == false) {
													indexesMail.add(subjectIndexId + ";"
															+ emailSubject);
												} else {
													log.warn("Indeks o nazwie " + subjectIndex
															+ " nie istnieje w klasie dokumentow "
															+ archiveClass
															+ ". Brak mozliwosci przypisania wartosci");
													clientLog.warn("Indeks o nazwie " + subjectIndex
															+ " nie istnieje w klasie dokumentow " + archiveClass
															+ ". Brak mozliwosci przypisania wartosci");
												}
											}

											if (StringUtils.isNotBlank(contentIndex)) {

												String contentIndexId
														= PlusEFakturaTools.GetIndexIdForDocClass(
																archiveClass, contentIndex);

												if (contentIndexId.equalsIgnoreCase("-1") == false) {
													indexesMail.add(contentIndexId + ";"
															+ PlusEFakturaTools.verifyEmailContent(
																	emailContent));
												} else {
													log.warn("Indeks o nazwie " + contentIndex
															+ " nie istnieje w klasie dokumentow "
															+ archiveClass
															+ ". Brak mozliwosci przypisania wartosci");
													clientLog.warn("Indeks o nazwie " + contentIndex
															+ " nie istnieje w klasie dokumentow " + archiveClass
															+ ". Brak mozliwosci przypisania wartosci");
												}
											}

											if (StringUtils.isNotBlank(extIndex)) {

												String extIndexId
														= PlusEFakturaTools.GetIndexIdForDocClass(
																archiveClass, extIndex);

												if (extIndexId.equalsIgnoreCase("-1") == false) {
													indexesMail.add(extIndexId + ";"
															+ createdExt.toLowerCase());
												} else {
													log.warn("Indeks o nazwie " + extIndex
															+ " nie istnieje w klasie dokumentow "
															+ archiveClass
															+ ". Brak mozliwosci przypisania wartosci");
													clientLog.warn("Indeks o nazwie " + extIndex
															+ " nie istnieje w klasie dokumentow " + archiveClass
															+ ". Brak mozliwosci przypisania wartosci");
												}
											}

											if (StringUtils.isNotBlank(msgIdIndex)) {

												String msgIdIndexId
														= PlusEFakturaTools.GetIndexIdForDocClass(
																archiveClass, msgIdIndex);

												if (msgIdIndexId.equalsIgnoreCase("-1") == false) {
													indexesMail.add(msgIdIndexId + ";" + msgId);
												} else {
													log.warn("Indeks o nazwie " + msgIdIndex
															+ " nie istnieje w klasie dokumentow "
															+ archiveClass
															+ ". Brak mozliwosci przypisania wartosci");
													clientLog.warn("Indeks o nazwie " + msgIdIndex
															+ " nie istnieje w klasie dokumentow " + archiveClass
															+ ". Brak mozliwosci przypisania wartosci");
												}
											}

											if (StringUtils.isNotBlank(mailboxIndex)) {

												String mailboxIndexId
														= PlusEFakturaTools.GetIndexIdForDocClass(
																archiveClass, mailboxIndex);

												if (mailboxIndexId.equalsIgnoreCase("-1") == false) {
													indexesMail.add(mailboxIndexId + ";"
															+ additionalOptions.getMailboxAddress());
												} else {
													log.warn("Indeks o nazwie " + mailboxIndex
															+ " nie istnieje w klasie dokumentow "
															+ archiveClass
															+ ". Brak mozliwosci przypisania wartosci");
													clientLog.warn("Indeks o nazwie " + mailboxIndex
															+ " nie istnieje w klasie dokumentow " + archiveClass
															+ ". Brak mozliwosci przypisania wartosci");
												}
											}
										} catch (Exception e) {
											log.error(e.getMessage(), e);
										}

										boolean electronicInvoice = false;

										try {
											if (StringUtils.isNotBlank(attachmentNameIndex)) {

												String attachmentNameIndexId
														= PlusEFakturaTools.GetIndexIdForDocClass(
																archiveClass, attachmentNameIndex);

												if (attachmentNameIndexId.equalsIgnoreCase("-1") == false) {
													indexesMail.add(attachmentNameIndexId + ";"
															+ file.getName());
												} else {
													log.warn("Indeks o nazwie " + attachmentNameIndex
															+ " nie istnieje w klasie dokumentow "
															+ archiveClass
															+ ". Brak mozliwosci przypisania wartosci");
													clientLog.warn("Indeks o nazwie " + attachmentNameIndex
															+ " nie istnieje w klasie dokumentow " + archiveClass
															+ ". Brak mozliwosci przypisania wartosci");
												}
											}

											eInvoiceIndexId
													= PlusEFakturaTools.GetIndexIdForDocClass(
															archiveClass, "Faktura elektroniczna");

											if (createdExt.equalsIgnoreCase("pdf")
													|| createdExt.equalsIgnoreCase("sig")) {
												PlusEFakturaEngine plusEFakturaEngine
														= new PlusEFakturaEngine();
												EngineResult engineResult
														= plusEFakturaEngine.runEngine(message,
																indexesMail, file, archiveClass,
																eInvoiceIndexId, emailAddress,
																mailboxEmail, emailSubject, emailContent,
																additionalOptions, addResult);
												Set<String> EFakturaEngineResult = engineResult.getIndexes();
												electronicInvoice = engineResult.isElectronicInvoice();

												if (EFakturaEngineResult != null
														&& EFakturaEngineResult.size() >= indexesMail.size()) {
													indexesMail.clear();
													indexesMail.addAll(EFakturaEngineResult);
												}
											} 
											else if (eInvoiceIndexId.equalsIgnoreCase("-1") == false
													&& createdExt.equalsIgnoreCase("pdf") == false
													&& createdExt.equalsIgnoreCase("sig") == false) {
												indexesMail.add(eInvoiceIndexId + ";"
														+ "NIE");
											}
										} 
										catch (AttachmentServiceException e) {
											throw e;
										} 
										catch (IndexesMappingException e) {
											throw e;
										} 
										catch (Exception e) {
											log.error(e.getMessage(), e);
										}

										String newlyAddedFileId = preparationsForAdding(
												message, file, indexesMail, archiveClass,
												additionalOptions, addResult);

										addResult.addDocId(newlyAddedFileId);

										if (StringUtils.isNotBlank(newlyAddedFileId)
												&& newlyAddedFileId.equalsIgnoreCase("-1") == false
												&& newlyAddedFileId.equalsIgnoreCase("-2") == false
												&& electronicInvoice == true
												&& limitSize != 0) {

											// Here the limit is checked for each archived invoice
											// after the document is stored, so reaching the limit
											// throws with that document already in the archive.
											noOfInvoices = LicenseManagement.getNoOfInvoices(licensePath);

											// Example: limit 50 with 49 counted allows the
											// increment to 50. The next invoice finds 50 and
											// throws.
											if (noOfInvoices >= -1 && limitSize > noOfInvoices) {

												LicenseManagement.incrementNoOfInvoices(licensePath);
												LicenseManagement.updateChecksumForLicense(license);
											} else {
												throw new LicenseException("UWAGA!!! Przekroczono miesieczny limit "
														+ limitSize
														+ " faktur. Skontaktuj sie z dostawca PlusWorkflow w celu wykupienia dodatkowej licencji.");
											}
										}
									} 
									else {
										log.warn("Nie udalo sie utworzyc pliku tymczasowego. "
												+ "Dodawanie zalacznika do archiwum wstrzymane");
										clientLog.warn("Nie udalo sie utworzyc pliku tymczasowego. "
												+ "Dodawanie zalacznika do archiwum wstrzymane");

										// A failed temporary file records "-1".
										addResult.addDocId("-1");

										addResult.setMsgStatus(MsgStatus.TEMPORARY_FILE_SAVE_ERROR);
									}
								}

								// Only the first matching rule and subtype extension is processed,
								// so one message is archived at most once per call. A text body is
								// scanned again on each rule's pass for the uuencoded blocks of
								// that rule's extension.
								finishExtsTableLoop = baseType.equalsIgnoreCase("text/plain") == false;

								break;
							}
						}

						if (finishExtsTableLoop == true) {
							break;
						}
					}

					// When nothing matched, an ignored subtype is only logged and anything else is
					// refused with "-2".
					if (bExtFound == false) {
						if (bExtIgnored == true) {
							log.info("Rozszerzenia dla typu zawartosci " + baseType
									+ " jest ignorowane przez modul Plus E-faktura");
							clientLog.info("Rozszerzenia dla typu zawartosci " + baseType
									+ " jest ignorowane przez modul Plus E-faktura");
						} 
						else {
							log.info("Rozszerzenia dla typu zawartosci " + baseType
									+ " nie sa akceptowane przez modul Plus E-faktura");
							clientLog.info("Rozszerzenia dla typu zawartosci " + baseType
									+ " nie sa akceptowane przez modul Plus E-faktura");

							addResult.addDocId("-2");

							addResult.setMsgStatus(MsgStatus.UNACCEPTED_ATTACHMENT_EXTENSION_FOUND);
						}
					}
				} 
				else {
					log.info("Nieznany typ ContentType. "
							+ "Dodawania zalacznika z maila wstrzymane");
					clientLog.info("Nieznany typ ContentType. "
							+ "Dodawania zalacznika z maila wstrzymane");

					// A message without a content type header gets this status and no document id.
					addResult.setMsgStatus(MsgStatus.UNKNOWN_MAIL_CONTENT);
				}
			} 
			catch (LicenseException e) {
				throw e;
			}
			catch (AttachmentServiceException e) {
				// Same non-invoice handling as in the per-part loop, but here it also ends
				// processing of the rest of the body.
				log.info("Detekcja zalacznika zamiast faktury");
				clientLog.info("Detekcja zalacznika zamiast faktury");

				addResult.clearMsgStatus();
				addResult.incrementNonInvoices();

				PlusEFakturaTools.handleAttachmentService(e);
			}
			catch (IndexesMappingException e) {
				throw e;
			}
			catch (IOException e) {
				// I/O failures while reading the message are passed to the caller instead of being
				// logged.
				throw e;
			}
			catch (Exception e) {
				// Other exceptions are logged and the partly filled result is returned.
				log.error(e.getMessage(), e);
			}
		} 
		catch (LicenseException e) {
			throw e;
		} 
		catch (IndexesMappingException e) {
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return addResult;
	}
	
	/**
	 * Returns true when, ignoring case, the extension equals the rule or contains it as a
	 * substring, when the rule is "*", or when the extension is empty and the rule is
	 * NO_EXTENSION. Example: extension "pdfa" matches rule "pdf". An empty rule is contained in
	 * every extension and so matches all.
	 */
	private static boolean shouldProcessExtension(final String extension,
			final String processedExtension) {
		if (extension.equalsIgnoreCase(processedExtension) == false
				&& extension.toLowerCase().contains(processedExtension.toLowerCase()) == false
				&& processedExtension.equalsIgnoreCase(ALL_EXTENSIONS) == false
				&& (extension.isEmpty() == false
				|| processedExtension.equalsIgnoreCase(NO_EXTENSION) == false)) {
			return false;
		} else {
			return true;
		}
	}
		
	/**
	 * Runs the analysis hooks for one file and, when they allow it, stores the file. Returns the
	 * new file id, "-1" on any failure, or "-2" when the hook returned anything but "true". Only
	 * IndexesMappingException leaves this method.
	 */
	public static String preparationsForAdding(final Message message, final File file,
			Set<String> indexesMail, final String archiveClass,
			final AdditionalOptions additionalOptions, final AddResult addResult)
					throws IndexesMappingException {
		log.trace("******************** PreparationsForAdding(Message, File, Set<String>, "
				+ "archiveClass=" + archiveClass
				+ ", AdditionalOptions, AddResult) ********************");

		// Stays "-1" when an exception stops the flow.
		String newlyAddedFileId = "-1";

		UserGroupAdministration uga = Shark.getInstance().getAdminInterface()
				.getUserGroupAdministration();

		try {
			InterfaceExecutor executor = new InterfaceExecutor();

			// Both hooks run before the decision. The set returned by the second one, not
			// indexesMail, is what addToArchive saves.
			String continueAdding = executor.executeAnalyzeMailContent(message,
					indexesMail, file, additionalOptions);

			Set<String> allIndexes = executor.executeSetMoreIndexesForFile(message,
					indexesMail, file, additionalOptions);

			if (continueAdding != null
					&& continueAdding.compareToIgnoreCase("true") == 0) {

				String administrationLogin = additionalOptions.getAdministrationUserLogin();

				// Falls back to the admin login when none is configured or the configured user
				// does not exist.
				if (StringUtils.isBlank(administrationLogin)
						|| uga.doesUserExist(administrationLogin) == false) {
					administrationLogin = "admin";
				}

				boolean addFileAsNewVer = true;

				// Files whose name ends in eml or EML follow the mail setting, and all others
				// follow the attachment setting. Any value but TRUE, in any letter case, turns
				// versioning off.
				if (file.getName().endsWith("eml") || file.getName().endsWith("EML")) {
					if (additionalOptions.getAddFileAsNewVerForMail()
							.compareToIgnoreCase("TRUE") != 0) {
						addFileAsNewVer = false;
					}
				} else {
					if (additionalOptions.getAddFileAsNewVerForAttachment()
							.compareToIgnoreCase("TRUE") != 0) {
						addFileAsNewVer = false;
					}
				}

				DocumentClassService documentClassService = SpringContext
						.getBean(DocumentClassService.class);
				// The class is looked up by name to get the id that addToArchive needs.
				DocumentClass documentClass = documentClassService
						.getDocumentClass(archiveClass, new String[0]);
				String archiveClassId = documentClass.getId().toString();

				newlyAddedFileId = addToArchive(archiveClassId, file,
						allIndexes.toArray(), addFileAsNewVer, administrationLogin,
						additionalOptions, addResult);
			} else {
				newlyAddedFileId = "-2";

				addResult.setMsgStatus(MsgStatus.CUSTOM_ANALYZING_INTERRUPTION);
			}

			// The temporary file is removed only when this point is reached. After an exception
			// above it stays on disk.
			controlTemporaryFileExistence(file, additionalOptions);
		} catch (final IndexesMappingException e) {
			throw e;
		} catch (final Exception e) {
			log.error(e.getMessage(), e);
		}		

		return newlyAddedFileId;
	}
	
	/**
	 * Deletes the file only when the delete option is TRUE in any letter case. A failed delete is
	 * silent.
	 */
	public static void controlTemporaryFileExistence(final File file,
			final AdditionalOptions additionalOptions) {
		try {
			if (additionalOptions.getDeleteTemporaryFile() != null
					&& additionalOptions.getDeleteTemporaryFile()
					.compareToIgnoreCase("TRUE") == 0) {

				boolean bDeleted = file.delete();

				if (bDeleted) {
					log.debug("Plik tymczasowy usuniety");
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Writes the stream into the temporary directory under a cleaned name and returns the file.
	 * Returns null when the name or stream is null or writing fails.
	 */
	protected static File save(String fileName, final InputStream inputstream,
			final AdditionalOptions additionalOptions) {
		log.trace("******************** Save(fileName=" + fileName + ", InputStream, "
				+ "AdditionalOptions) ********************");

		String sFullDirPath = "";

		try {
			if (fileName == null || inputstream == null) {
				return null;
			}

			// decoded before sanitizing so encoded separators cannot slip through
			fileName = MimeUtility.decodeText(fileName);

			// Backslashes become slashes first so that both separators end up as underscores.
			// Example: dir\a:b?.pdf becomes dir_a_b_.pdf.
			fileName = PlusEFakturaTools.convertBackslashesToSlashes(fileName);

			fileName = fileName.replaceAll("[/]", "_");
			fileName = fileName.replaceAll(":", "_");
			fileName = fileName.replaceAll("[*]", "_");
			fileName = fileName.replaceAll("[?]", "_");
			fileName = fileName.replaceAll("<", "_");
			fileName = fileName.replaceAll(">", "_");
			fileName = fileName.replaceAll("[|]", "_");
			fileName = fileName.replaceAll("\"", "_");
			// Tabs and newlines become spaces and carriage returns are dropped, so a folded header
			// name stays on one line.
			fileName = fileName.replaceAll("\t", " ");
			fileName = fileName.replaceAll("\n", " ");
			fileName = fileName.replaceAll("\r", "");
			fileName = fileName.replaceAll("#", "_");

			sFullDirPath = additionalOptions.getDirPathForTempFile();

			sFullDirPath = PlusEFakturaTools.convertBackslashesToSlashes(sFullDirPath);

			// A trailing slash is removed because createUploadedFile adds its own.
			if (sFullDirPath.endsWith("/")) {
				sFullDirPath = sFullDirPath.substring(0, sFullDirPath.length() - 1);
			}

			log.debug("Sciezka do pliku tymczasowego: " + sFullDirPath);

			String[] sExt = fileName.split("[.]");

			File uploadedDir = new File(sFullDirPath);

			// Both branches write the same way; only the log line differs.
			if (sExt.length > 1) {
				return copyBitstreamToFile(uploadedDir, fileName,
						inputstream, additionalOptions);
			}

			log.debug("Zalacznik o nieznanym rozszerzeniu");

			return copyBitstreamToFile(uploadedDir, fileName, inputstream,
					additionalOptions);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return null;
	}
	
	/**
	 * Reads the whole stream into memory, writes it to a new file in the directory and returns
	 * that file, or null on any failure.
	 */
	public static File copyBitstreamToFile(final File uploadedDir,
			final String fileName, final InputStream inputstream,
			final AdditionalOptions additionalOptions) {
		log.trace("******************** CopyBitstreamToFile(File, fileName=" + fileName
				+ ", InputStream, AdditionalOptions) ********************");

		FileOutputStream outputStream = null;

		try {
			File uploadedFile = null;

			try {
				uploadedFile = createUploadedFile(uploadedDir, fileName);
			} catch (IOException exception) {

				log.warn("Nie udalo sie utworzyc pliku tymczasowego, "
						+ "usuwanie znakow specjalnych z nazwy zalacznika");

				// When the name is rejected, letters, digits, whitespace, underscore and dot are
				// kept and everything else is removed. Example: "faktura ąę.pdf" becomes "faktura
				// .pdf".
				uploadedFile = createUploadedFile(uploadedDir, fileName
						.replaceAll("[^a-zA-Z0-9\\s_.]+", ""));
			}

			byte[] aFile = null;

			try {
				aFile = IOUtils.toByteArray(inputstream);
			} catch (final ArrayIndexOutOfBoundsException exception) {

				// An ArrayIndexOutOfBoundsException while reading is passed with the folder to
				// Workaround.imapMessageNumberOutOfBounds, and then the same stream is read once
				// more.
				Workaround.imapMessageNumberOutOfBounds(additionalOptions.getFolder());

				aFile = IOUtils.toByteArray(inputstream);
			}			

			outputStream = new FileOutputStream(uploadedFile);

			IOUtils.write(aFile, outputStream);

			log.debug("Zapis pliku tymczasowego zakonczony powodzeniem");

			return uploadedFile;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			// The output is closed in every case, and closeQuietly ignores a null stream.
			IOUtils.closeQuietly(outputStream);
		}

		return null;
	}
	
	/**
	 * Makes an empty file at dir/name and removes any file already there, so a later attachment
	 * with the same name replaces the earlier temporary file.
	 */
	private static File createUploadedFile(final File uploadedDir,
			final String fileName) throws IOException {
		log.trace("******************** createUploadedFile(File, fileName=" + fileName
				+ ") ********************");

		File uploadedFile = new File(uploadedDir + "/" + fileName);

		log.debug("Sciezka utworzonego pliku tymczasowego: "
				+ uploadedFile.toString());

		if (uploadedFile.exists()) {
			uploadedFile.delete();
		}

		uploadedFile.createNewFile();

		return uploadedFile;
	}	
	
	/**
	 * Turns each "indexId;value" string into a typed value keyed by index id, stores the file as a
	 * document of the class, runs the archive actions for a new document and returns the stored
	 * file's id. On failure it returns "-1" with INDEXES_SAVE_ERROR.
	 */
	public static String addToArchive(String docClassId, final File file,
			Object[] asIndexes, final boolean asNewVersionIfPossible,
			final String administrationLogin, final AdditionalOptions additionalOptions,
			final AddResult addResult)
			throws IndexesMappingException {
		log.trace("****************** SaveIndexesToAddedFile(docClassId=" + docClassId
				+ ", File, Object[], asNewVersionIfPossible="
				+ String.valueOf(asNewVersionIfPossible)
				+ ", administrationLogin, AdditionalOptions, AddResult) ******************");

		List<String> indexMappingsWithNames = new ArrayList<>();

		try {
			// The database vendor decides below how date values are passed.
			String dbName = HibernateUtil.getDatabaseVendor().name();

			String sIndex;
			String[] asIndicies = new String[asIndexes.length];

			for (int i = 0; i < asIndicies.length; ++i) {
				asIndicies[i] = asIndexes[i].toString();

				log.debug("Mapowanie indeksu [" + i + "]:" + asIndicies[i]);
			}

			DocumentClassService documentClassService = SpringContext
					.getBean(DocumentClassService.class);
			// The class is fetched by id here, while preparationsForAdding found it by name.
			DocumentClass documentClass = documentClassService
					.get(Long.valueOf(docClassId));

			Map<Long, Object> indexes = new HashMap<>();

			for (int i = 0; i < asIndicies.length; ++i) {

				String actualIndexName = "";

				try {
					sIndex = asIndicies[i];

					// The first field is the index id. The rest is joined back by buildIndexValue,
					// so values that contain ";" survive.
					String[] sSet = sIndex.split(";");

					IndexTable index = DBManagement.getIndex(sSet[0]);
					String indexName = index.getIndexName();
					actualIndexName = indexName;

					String indexValue = buildIndexValue(sSet);

					if (index.getIndexType().compareToIgnoreCase("integer") == 0) {

						Long LValue = null;

						// A string with no value part gives 0, 0.0 or the epoch date for integer,
						// float and date indexes.
						if (sSet.length == 1) {
							LValue = new Long(0);

							indexMappingsWithNames.add(indexName + ": "
									+ String.valueOf(LValue));
						} 
						else {
							LValue = new Long(indexValue);

							indexMappingsWithNames.add(indexName + ": " + indexValue);
						}

						indexes.put(Long.valueOf(sSet[0]), LValue);
					} 
					else if (index.getIndexType().compareToIgnoreCase("float") == 0) {

						Double dValue = null;

						if (sSet.length == 1) {
							dValue = new Double(0);

							indexMappingsWithNames.add(indexName + ": "
									+ String.valueOf(dValue));
						} 
						else {

							// Float text is normalized: backslashes and spaces are removed, commas
							// become dots, and every dot but the last is dropped. Example: "1
							// 234,56" gives "1234.56", and "1.234,56" gives "1.234.56" and then
							// "1234.56".
							String sVariableValue = indexValue.replaceAll("[\\\\]",
									"");
							sVariableValue = sVariableValue.replaceAll("[ ]", "");
							sVariableValue = sVariableValue.replaceAll("[,]", ".");

							int lastDotPos = sVariableValue.lastIndexOf(".");

							// keep only the last dot as the decimal separator
							for (int dotPos = sVariableValue.indexOf(".", 0);
									dotPos != -1 && dotPos != lastDotPos; dotPos = sVariableValue
									.indexOf(".", dotPos), lastDotPos = sVariableValue
									.lastIndexOf(".")) {
								// Each pass removes the first dot and recomputes both positions,
								// stopping when the first dot is also the last.
								sVariableValue = sVariableValue.replaceFirst("[.]", "");
							}

							dValue = new Double(sVariableValue);

							indexMappingsWithNames.add(indexName + ": " + indexValue);
						}

						indexes.put(Long.valueOf(sSet[0]), dValue);
					} 
					else if (index.getIndexType().compareToIgnoreCase("date") == 0) {

						Date DValue = null;

						if (sSet.length == 1) {
							DValue = new Date(0);

							indexMappingsWithNames.add(indexName + ": "
									+ String.valueOf(DValue));
						} 
						else {

							String sDate = indexValue;

							// All common date separators become "/", so dd.MM.yyyy and dd-MM-yyyy
							// are both read as dd/MM/yyyy.
							sDate = sDate.replaceAll("[\\\\]", "/");
							sDate = sDate.replaceAll("[-]", "/");
							sDate = sDate.replaceAll("[\u2013]", "/");
							sDate = sDate.replaceAll("[\u00AD]", "/");
							sDate = sDate.replaceAll("[.]", "/");									

							DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

							// A value that does not parse throws and goes to the mapping-error
							// path.
							Date tempDate = formatter.parse(sDate);

							// Only an exact dd/MM/yyyy round trip is rewritten as yyyy/MM/dd.
							// Other forms go to Date.parse unchanged, which reads them in the
							// local time zone.
							if (sDate.compareTo(formatter.format(tempDate)) == 0) {
								formatter = new SimpleDateFormat("yyyy/MM/dd");
								sDate = formatter.format(tempDate);
							}

							long time = Date.parse(sDate);
							DValue = new Date(time);

							indexMappingsWithNames.add(indexName + ": " + indexValue);
						}

						// For Oracle the date is passed as a yyyy-MM-dd string, and for other
						// databases as a Date.
						if (dbName.toLowerCase().contains("oracle")) {
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");
							indexes.put(Long.valueOf(sSet[0]), sdf.format(DValue));
						} 
						else {
							indexes.put(Long.valueOf(sSet[0]), DValue);
						}
					} 
					else {
						// Other index types are stored as text rebuilt from the fields by
						// joinIndexValue.
						String sValue = PlusEFakturaTools.joinIndexValue(sSet);

						indexes.put(Long.valueOf(sSet[0]), sValue);

						indexMappingsWithNames.add(indexName + ": " + sValue);
					}

				} catch (Exception e) {
					// A failed index is logged, named in the result and skipped. handleException
					// decides whether the whole mapping aborts, and if so a new
					// IndexesMappingException is thrown.
					log.error(e.getMessage(), e);

					log.info("Blad w mapowaniu indeksu o nazwie " + actualIndexName);

					addResult.setMsgStatus(MsgStatus.INDEX_MAPPING_EXCEPTION);

					addResult.addUnmappedIndex(actualIndexName);

					try {
						PlusEFakturaTools.handleException(additionalOptions);
					} catch (IndexesMappingException ime) {
						throw new IndexesMappingException();
					}
				}
			}

			String docClassName = documentClass.getName();

			log.info("Zapisywanie dokumentu w nowej wersji lub zapis indeksow");

			DocumentService documentService = ServiceFactory.getDocumentService();
			DocumentDefinition definition = new DocumentDefinition();
			definition.setDocumentClassId(documentClass.getId());
			definition.setDescription(documentClass.getName());
			definition.setFileName(file.getName());
			definition.setUserName(administrationLogin);
			// The document service reads the file content through this stream.
			definition.setInputStream(new FileInputStream(file));
			definition.setIndexes(indexes);
			definition.setSaveAsNewVersion(asNewVersionIfPossible);

			WfDocument wfDocument = documentService.addDocument(definition);

			// A null document means the service stored nothing.
			if (wfDocument == null) {

				addResult.setMsgStatus(MsgStatus.INDEXES_SAVE_ERROR);

				return "-1";
			}

			DocumentClassActionService documentClassActionService = CoreServiceFactory
					.getDocumentClassActionService();
			// Archive actions for a new document run only after a successful save.
			documentClassActionService.executeArchiveActions(wfDocument,
					DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);

			log.info("Dokument wraz z indeksami zapisany w archiwum w klasie dokumentow "
					+ docClassName);
			log.info("INDEKSY:");

			clientLog.info("Dokument wraz z indeksami zapisany w archiwum w klasie dokumentow "
					+ docClassName);
			clientLog.info("INDEKSY:");

			for (String oneMapping : indexMappingsWithNames) {
				log.info(oneMapping);
				clientLog.info(oneMapping);
			}

			// The id returned belongs to the stored file, not to the document.
			return String.valueOf(wfDocument.getFile().getId());
		} 
		catch (IndexesMappingException e) {
			throw e;
		}
		catch (final Exception e) {
			log.error(e.getMessage(), e);

			addResult.setMsgStatus(MsgStatus.INDEXES_SAVE_ERROR);

			return "-1";
		}
	}
	
	/**
	 * Joins every field after the id with ";", and a lone id gives an empty string. Example:
	 * ["12","a","b"] gives "a;b".
	 */
	private static String buildIndexValue(final String[] sSet) {
		
		List<String> values = new ArrayList<>();
		
		if (sSet.length > 1) {
			for (int i = 1; i < sSet.length; ++i) {
				values.add(sSet[i]);
			}
		}
		
		return StringUtils.join(values, ";");
		
	}
	
	/**
	 * Returns null for a null part. A multipart part yields only its direct children, without the
	 * part itself or deeper levels. Any other part yields the parts of an embedded message/rfc822
	 * message, when present, followed by the part itself. On an exception the list built so far is
	 * returned.
	 */
	private static ArrayList<Part> deepPartSearch(Part part) {

		ArrayList<Part> listOfParts = null;

		try {
			if (part != null) {

				listOfParts = new ArrayList<>();

				Multipart multipart = null;

				Object o = PlusEFakturaTools.getPartContent(part);

				if (o instanceof Multipart) {

					multipart = (Multipart)o;

					int multipartCounter = 0;

					// Children are read until getBodyPart throws past the last index.
					while (true) {

						try {
							Part internalPart = multipart.getBodyPart(multipartCounter);

							listOfParts.add(internalPart);

							++multipartCounter;
						} 
						catch (final Throwable e) {
							break;
						}
					}
				} 
				else {
					String contentType = part.getContentType();

					Object content = PlusEFakturaTools.getPartContent(part);

					if (isMimeMessagePart(contentType, content)) {
						MimeMessage messagePart = (MimeMessage)content;
						listOfParts.addAll(deepPartSearch(messagePart));
					}

					listOfParts.add(part);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return listOfParts;
	}
	
	/**
	 * The content type string is compared whole, so a header value that carries parameters does
	 * not count as message/rfc822.
	 */
	private static boolean isMimeMessagePart(String contentType, Object content) {
		if (StringUtils.equalsIgnoreCase("message/rfc822", contentType)
				&& content instanceof MimeMessage) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * EDI files whose address has an EDI-to-PDF configuration are converted and reported with the
	 * extension pdf. Everything else is saved as it is, under its own name and extension.
	 */
	private static TemporaryFile createTemporaryFile(String createdExt,
			String emailAddress, String nameOfTheFile, InputStream inputStream,
			AdditionalOptions additionalOptions) {
		if (createdExt.equalsIgnoreCase("edi")) {
			EdiToPdf ediToPdf = EdiToPdfManager.getForSupplier(emailAddress);
			if (ediToPdf != null) {
				// A null from the converter leaves the file null, which the callers treat as a
				// save failure.
				File file = convertEdiToPdf(inputStream, ediToPdf, additionalOptions);
				return buildTemporaryFile(file, "pdf");
			}
		}
		File file = save(nameOfTheFile, inputStream, additionalOptions);
		return buildTemporaryFile(file, createdExt);
	}
	
	private static File convertEdiToPdf(InputStream inputStream, EdiToPdf ediToPdf,
			AdditionalOptions additionalOptions) {
		EdiToPdfConverter ediToPdfConverter = new EdiToPdfConverterImpl();
		return ediToPdfConverter.convert(inputStream, ediToPdf, additionalOptions);
	}
	
	private static TemporaryFile buildTemporaryFile(File file, String extension) {
		TemporaryFile temporaryFile = new TemporaryFile();
		temporaryFile.setFile(file);
		temporaryFile.setExtension(extension);
		return temporaryFile;
	}
	
	/**
	 * Returns the default class unless DifferentDocClasses is TRUE and the extension is not pdf.
	 * In that case the key named by the upper-case extension in the DifferentDocClasses section
	 * gives the class, used only if it exists. Example: xml looks up the key XML.
	 */
	private static String getDocumentClassNameForAttachment(INIFile configFile,
			String fileExtension, AdditionalOptions additionalOptions) {
		String archiveClass = additionalOptions.getDocClassName();
		String differentDocClasses = additionalOptions.getDifferentDocClasses();
		if (StringUtils.isNotBlank(differentDocClasses)
				&& differentDocClasses.equalsIgnoreCase("TRUE")
				&& fileExtension.equalsIgnoreCase("pdf") == false) {
			String otherDocClass = configFile.getStringProperty("DifferentDocClasses", fileExtension.toUpperCase());
			if (StringUtils.isNotBlank(otherDocClass)) {
				DocumentClassService documentClassService = SpringContext.getBean(DocumentClassService.class);
				DocumentClass otherDocClassEntity = documentClassService.getDocumentClass(otherDocClass, new String[0]);
				if (otherDocClassEntity != null) {
					archiveClass = new String(otherDocClass);
				} 
				else {					
					log.warn("Klasa dokumnetow " + otherDocClass
							+ " nie istnieje w systemie PlusWorkflow. Uzycie klasy dokumentow dla plikow o rozszerzeniu pdf");
					clientLog.warn("Klasa dokumnetow " + otherDocClass
							+ " nie istnieje w systemie PlusWorkflow. Uzycie klasy dokumentow dla plikow o rozszerzeniu pdf");
				}
			} 
			else {
				log.warn("Plik konfiguracyjny modulu Plus E-faktura nie okresla klasy dokumentow dla pliku o rozszerzeniu "
						+ fileExtension + " w sekcji DifferentDocClasses. Uzycie klasy dokumentow dla plikow o rozszerzeniu pdf");
				clientLog.warn("Plik konfiguracyjny modulu Plus E-faktura nie okresla klasy dokumentow dla pliku o rozszerzeniu "
						+ fileExtension + " w sekcji DifferentDocClasses. Uzycie klasy dokumentow dla plikow o rozszerzeniu pdf");
				}
			}
		return archiveClass;
	}
	
	/**
	 * Only TRUE, in any letter case, selects the recipient over the sender.
	 */
	private static String getEmailAddress(Message message, AdditionalOptions additionalOptions) {
		if (StringUtils.equalsIgnoreCase(additionalOptions.getSwapEmailsForTemplateRetrieval(), "TRUE")) {
			return PlusEFakturaTools.getTo(message);
		} else {
			return PlusEFakturaTools.getFrom(message);
		}
	}

}
