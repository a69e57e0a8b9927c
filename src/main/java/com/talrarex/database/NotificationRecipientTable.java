package com.talrarex.database;

/**
 * A row of pm_notificationrecipient: a recipient of a notification. The type is one of user, userVariable,
 * group, participant, allparticipants, position, participanthigherposition; "true" in excluded means the
 * recipient is left out of the mail.
 */
public class NotificationRecipientTable {

    private final Long id;
    private final String recipientType;
    private final String recipientVal;
    private final String recipientExcluded;

    public NotificationRecipientTable(Long id, String recipientType, String recipientVal, String recipientExcluded) {
        this.id = id;
        this.recipientType = recipientType;
        this.recipientVal = recipientVal;
        this.recipientExcluded = recipientExcluded;
    }

    public Long getId() {
        return id;
    }

    public String getRecipientType() {
        return recipientType;
    }

    public String getRecipientVal() {
        return recipientVal;
    }

    public String getRecipientExcluded() {
        return recipientExcluded;
    }
}
