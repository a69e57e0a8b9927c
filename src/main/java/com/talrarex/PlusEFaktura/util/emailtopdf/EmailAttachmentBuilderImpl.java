/*
 * Wraps an attachment's file name and byte count into an EmailAttachment, turning the count into a
 * readable size string.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import org.apache.commons.io.FileUtils;

public class EmailAttachmentBuilderImpl implements EmailAttachmentBuilder {

    @Override
    public EmailAttachment build(final String filename, final int size) {
        EmailAttachment attachment = new EmailAttachment();

        attachment.setName(filename);
        attachment.setSize(buildFormattedSize(size));

        return attachment;
    }

    private String buildFormattedSize(final int size) {
        // Commons IO divides down to whole units, so 1500 gives "1 KB" and 2048 gives "2 KB".
        return FileUtils.byteCountToDisplaySize(size);
    }

}
