/*
 * Names each email field filled during PDF conversion, paired with the string key used in the
 * mappings; the CONTENTS key is searched for in templates as ${contents}.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

public enum EmailProperty {

    ATTACHMENTS("attachments"),
    ATTACHMENTS_LIST("attachmentsList"),
    BCC("bcc"),
    CC("cc"),
    SIMPLE_CONTENTS("simpleContents"),
    CONTENTS("contents"),
    FROM("from"),
    RECEIVED_DATE("receivedDate"),
    RECIPIENTS("recipients"),
    SENT_DATE("sentDate"),
    SUBJECT("subject"),
    TO("to");

    private String name;

    private EmailProperty(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
