/*
 * A plain mutable holder, all as strings, of one recipient entry of a notification definition: its
 * own id, the definition it belongs to, the recipient type with its value, and the excluded
 * marker. It performs no checks. Each getter returns what its setter stored, null by default.
 */
package com.talrarex.util;

/** A recipient of a notification definition, as the edit screen shows it. */
public class NotificationRecipientInfo {

    private String m_sNotificationRecipientId;
    private String m_sNotificationDefId;
    /**
     * Notifications resolves these recipient types: user, userVariable, participant,
     * allparticipants, group, position and participanthigherposition. Any other type is logged and
     * contributes no address.
     */
    private String m_sNotificationRecipientType;
    private String m_sNotificationRecipient;
    /**
     * Notifications treats an entry as excluded only when this reads true, ignoring case. Its
     * addresses are then removed from the included ones, whatever order the entries come in.
     */
    private String m_sNotificationRecipientExcluded;

    public String getM_sNotificationRecipientId() {
        return m_sNotificationRecipientId;
    }

    public void setM_sNotificationRecipientId(String m_sNotificationRecipientId) {
        this.m_sNotificationRecipientId = m_sNotificationRecipientId;
    }

    public String getM_sNotificationDefId() {
        return m_sNotificationDefId;
    }

    public void setM_sNotificationDefId(String m_sNotificationDefId) {
        this.m_sNotificationDefId = m_sNotificationDefId;
    }

    public String getM_sNotificationRecipientType() {
        return m_sNotificationRecipientType;
    }

    public void setM_sNotificationRecipientType(String m_sNotificationRecipientType) {
        this.m_sNotificationRecipientType = m_sNotificationRecipientType;
    }

    public String getM_sNotificationRecipient() {
        return m_sNotificationRecipient;
    }

    public void setM_sNotificationRecipient(String m_sNotificationRecipient) {
        this.m_sNotificationRecipient = m_sNotificationRecipient;
    }

    public String getM_sNotificationRecipientExcluded() {
        return m_sNotificationRecipientExcluded;
    }

    public void setM_sNotificationRecipientExcluded(String m_sNotificationRecipientExcluded) {
        this.m_sNotificationRecipientExcluded = m_sNotificationRecipientExcluded;
    }
}
