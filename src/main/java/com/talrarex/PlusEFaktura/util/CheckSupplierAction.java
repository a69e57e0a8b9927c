/*
 * Splits fetched mail messages into supported and unsupported groups by checking the sender
 * addresses, or the TO recipients when the swap option is set, against supplier templates for the
 * monitored mailbox. filterBySupplierEmail is the entry point. When the check-supplier option is
 * not "TRUE", it passes every message through as supported. Otherwise, filtering walks each
 * message, takes its address list from getAddresses, normalises each address and asks
 * executeCheckSupplierQuery, which delegates to TemplatesManager. Exceptions are logged and never
 * reach the caller, and a message whose processing fails lands in the unsupported list.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.xpdl.TemplatesManager;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CheckSupplierAction {
	
	public static Logger log = Logger.getLogger(CheckSupplierAction.class);
	public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");
	
	/**
	 * Returns a freshly constructed FilteredMessages, with nothing set, when messages is null or
	 * empty, or when an exception escapes, so callers get no signal beyond the log.
	 * additionalOptions must be non-null once messages are present; otherwise the
	 * NullPointerException is caught and that empty result is returned.
	 */
	public static FilteredMessages filterBySupplierEmail(String sEmail, List<Message> messages, AdditionalOptions additionalOptions) {
		log.trace("************ filterBySupplierEmail(" + "sEmail=" + sEmail + ", messages, AdditionalOptions) ************");
		FilteredMessages result = new FilteredMessages();
		try {
			if (messages != null && CollectionUtils.isNotEmpty(messages)) {
				String sCheckSupplier = additionalOptions.getCheckSupplier();
				// Only the text TRUE, compared case-insensitively, enables filtering: "true"
				// filters, while "yes" or a blank value marks every message as supported and
				// leaves the unsupported list unset.
				if (StringUtils.isNotBlank(sCheckSupplier) && sCheckSupplier.equalsIgnoreCase("TRUE")) {
					log.info("Filtrowanie odebranych wiadomosci po adresie email dostawcy. Ilosc wiadomosci przed filtrowaniem: " + messages.size());
					clientLog.info("Filtrowanie odebranych wiadomosci po adresie email dostawcy. Ilosc wiadomosci przed filtrowaniem: " + messages.size());
					log.info("Laczenie sie z wewnetrzna baza danych w celu filtracji wiadomosci");
					result = filtering(sEmail, messages, additionalOptions);
				} else {
					result.setSupported(messages);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * Returns false both when the supplier has no template and when the lookup throws. A
	 * PlusEFakturaException is logged as a warning to both logs, while other exceptions go to the
	 * main log only.
	 */
	private static boolean executeCheckSupplierQuery(String sSupplierEmail, String sEmail) {
		log.trace("************ executeCheckSupplierQuery(" + "sSupplierEmail=" + sSupplierEmail + ", sEmail=" + sEmail + ") ************");
		boolean bResult = false;
		try {
			log.info("Weryfikacja adresu e-mail dostawcy. Skrzynka monitorowana: " + sEmail + ", adres dostawcy: " + sSupplierEmail);
			bResult = TemplatesManager.doesSupplierHaveTemplate(sSupplierEmail, sEmail);
		} catch(PlusEFakturaException e) {
			log.warn(e.getMessage());
			clientLog.warn(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return bResult;
	}
	
	/**
	 * Each input message ends up in exactly one of the two lists: accepted on the first address
	 * with a template, unsupported otherwise. That includes a null or empty address array and a
	 * message whose processing throws.
	 */
	private static FilteredMessages filtering(String sEmail, List<Message> messages, AdditionalOptions additionalOptions) {
		log.trace("************ filtering(" + "sEmail=" + sEmail + ", messages, AdditionalOptions) ************");
		FilteredMessages result = new FilteredMessages();
		List<Message> listOfAcceptedMessages = new ArrayList<Message>();
		List<Message> listOfUnsupportedMessages = new ArrayList<Message>();
		log.info("Filtrowanie wiadomosci");
		for (Message message : messages) {
			try {
				boolean supplierFound = false;
				Address[] addresses = getAddresses(message, additionalOptions);
				if (addresses == null) {
					listOfUnsupportedMessages.add(message);
				} else {
					for (Address address : addresses) {
						// unusable addresses are skipped; the message is marked unsupported below if none is accepted
						if (address == null) {
							continue;
						} else {
							// The raw address text goes through PlusEFakturaTools.decodeText and
							// then getAddressFromString; a null from the latter skips this address
							// without a lookup.
							String supplierEmail = address.toString();
							supplierEmail = PlusEFakturaTools.decodeText(supplierEmail, false);
							supplierEmail = PlusEFakturaTools.getAddressFromString(supplierEmail);
							if (supplierEmail == null) {
								continue;
							} else {
								supplierFound = executeCheckSupplierQuery(supplierEmail, sEmail);
								// The first accepted address wins, and the break stops further
								// lookups and keeps the message from being added twice. For
								// example, with two From addresses where the first is unknown and
								// the second has a template, one lookup returns false, the second
								// returns true, and the message is accepted once.
								if (supplierFound) {
									log.info("Akceptowany adres e-mail dostawcy. Skrzynka monitorowana: " + sEmail + ", adres dostawcy: " + supplierEmail);
									listOfAcceptedMessages.add(message);
									break;
								} else {
									log.info("Nieakceptowany adres e-mail dostawcy. Skrzynka monitorowana: " + sEmail + ", adres dostawcy: " + supplierEmail);
								}
							}
						}
					}
					// Still false when every address was null, could not be parsed or was
					// rejected.
					if (supplierFound == false) {
						listOfUnsupportedMessages.add(message);
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				listOfUnsupportedMessages.add(message);
			}
		}
		result.setSupported(listOfAcceptedMessages);
		result.setUnsupported(listOfUnsupportedMessages);
		return result;
	}
	
	/**
	 * When the swap option is "TRUE" (case-insensitive), the TO recipients are checked instead of
	 * the From header. Either call may return null, which filtering treats as unsupported.
	 */
	private static Address[] getAddresses(Message message, AdditionalOptions additionalOptions) throws MessagingException {
		return StringUtils.equalsIgnoreCase(additionalOptions.getSwapEmailsForTemplateRetrieval(), "TRUE") ?
			message.getRecipients(Message.RecipientType.TO) :
			message.getFrom();
	}
	
}
