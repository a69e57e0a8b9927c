package com.talrarex.PlusEFaktura.util.emailtopdf;

/** An attachment of a message as listed in the mail-as-PDF templates. */
public class EmailAttachment {

    private String name;
    private String size;

    public void setName(final String name) {
        this.name = name;
    }

    public void setSize(final String size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return name + " (" + size + ")";
    }
}
