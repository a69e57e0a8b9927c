package com.talrarex.PlusEFaktura.util.attachment;

/** How an attachment-service rule recognises an attachment that is no invoice. */
public enum DetectionTypes {
	TEMPLATEMISMATCH, PHRASEINFILENAME, PHRASEINCONTENT
}
