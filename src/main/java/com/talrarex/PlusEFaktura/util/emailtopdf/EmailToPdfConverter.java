/*
 * Declares turning a javax.mail Message, under AdditionalOptions, into a File, with no checked
 * exceptions declared.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.io.File;

import javax.mail.Message;

import com.talrarex.PlusEFaktura.util.AdditionalOptions;

public interface EmailToPdfConverter {

    File convert(Message message, AdditionalOptions additionalOptions);
}
