/*
 * Lists the possible outcomes of a message's analysis, each with the Polish text, written without
 * diacritics, that goes into the report. AddResult stores that text through
 * PlusEFakturaTools.getMsgStatusTranslation.
 */
package com.talrarex.PlusEFaktura.util;

/** The outcome of the analysis of a message, as its report row shows it. */
public enum MsgStatus {

	ANALYZING("Wiadomosc przeanalizowana"),
	NO_ACCEPTED_ATTACHMENT_EXTENSIONS("Brak zalacznikow o akceptowanych rozszerzeniach"),
	TEMPORARY_FILE_SAVE_ERROR("Blad zapisu pliku tymczasowego"),
	UNACCEPTED_ATTACHMENT_EXTENSION_FOUND("Znaleziono zalacznik o nieakceptowanym rozszerzeniu"),
	UNKNOWN_MAIL_CONTENT("Nieznana zawartosc wiadomosci"),
	CUSTOM_ANALYZING_INTERRUPTION("Analiza przerwana przez interfejs klienta"),
	INDEX_MAPPING_EXCEPTION("Blad mapowania indeksow"),
	INDEXES_SAVE_ERROR("Blad zapisu indeksow"),
	NO_SUPPLIER_ADDRESS("Brak adresu dostawcy"),
	NO_TEMPLATE_FOUND("Nie znaleziono szablonu dla dostawcy"),
	NO_TEMPLATE_PATH_FOUND("Nie znaleziono pliku szablonu"),
	TEMPLATE_ERROR("Blad szablonu"),
	NO_TEMPLATE_VERSION("Brak wersji szablonu"),
	UNKNOWN_TEMPLATE_VERSION("Nieznana wersja szablonu"),
	NO_MAPPING_FOUND("Nie zmapowano zadnego indeksu");

	/**
	 * This is the report text of the constant, fixed at declaration.
	 */
	private final String msgStatus;

	private MsgStatus(String msgStatus) {
		this.msgStatus = msgStatus;
	}

	public String getMsgStatus() {
		return msgStatus;
	}
}
