package com.talrarex.PlusEFaktura.util.xpdl;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.StringUtils;

import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.i18n.I18NCustom;

/** Checks of the criteria of an invoice template; each failure is a PlusEFakturaException with the localised text. */
public class Validator {

	/** The places a phrase may be looked for: message subject, message content, attachment name, attachment content. */
	private static final String[] PHRASE_LOCATIONS = {"subject", "content", "filename", "attachment"};

	/** The value holds exactly one address (no list separated by ';' or ','). */
	public static void validateEmailAsOne(String email, I18NCustom i18n) throws PlusEFakturaException {
		if (StringUtils.containsAny(email, ";,") || StringUtils.countMatches(email, "@") != 1) {
			throw new PlusEFakturaException(i18n.getString("Nalezy_podac_jeden_adres_email") + ": " + email);
		}
	}

	/** Every address of the ';'-list is a valid e-mail address. */
	public static void validateEmail(String emails, I18NCustom i18n) throws PlusEFakturaException {
		for (String email : emails.split(";")) {
			try {
				new InternetAddress(email.trim(), true).validate();
				if (!email.contains("@")) {
					throw new AddressException();
				}
			} catch (AddressException e) {
				throw new PlusEFakturaException(i18n.getString("Niepoprawny_adres_email") + ": " + email);
			}
		}
	}

	/** Blank, or a whole number of at least 1. */
	public static void validatePriority(String priority, I18NCustom i18n) throws PlusEFakturaException {
		if (StringUtils.isNotBlank(priority) && (!StringUtils.isNumeric(priority.trim()) || Long.parseLong(priority.trim()) < 1)) {
			throw new PlusEFakturaException(i18n.getString("Niepoprawny_priorytet") + ": " + priority);
		}
	}

	/** Phrase and its location are both empty or both given (the location a known one). */
	public static void validatePhrase(String phrase, String phraseLocation, I18NCustom i18n) throws PlusEFakturaException {
		if (StringUtils.isBlank(phrase) != StringUtils.isBlank(phraseLocation)) {
			throw new PlusEFakturaException(i18n.getString("Fraza_i_wystapienie_frazy_musza_byc_podane_razem"));
		}
		if (StringUtils.isNotBlank(phraseLocation)) {
			validatePhraseLocation(phraseLocation, i18n);
		}
	}

	/** The location in the form the templates store (lower case). */
	public static String validatePhraseLocation(String phraseLocation, I18NCustom i18n) throws PlusEFakturaException {
		for (String location : PHRASE_LOCATIONS) {
			if (location.equalsIgnoreCase(phraseLocation.trim())) {
				return location;
			}
		}
		throw new PlusEFakturaException(i18n.getString("Niepoprawne_wystapienie_frazy") + ": " + phraseLocation);
	}
}
