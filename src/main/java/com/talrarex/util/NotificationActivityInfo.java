/*
 * A plain mutable holder, as text, of one activity watched by a notification definition: the
 * owning definition's id, a ProcActDefId value, and the activity's id and name. Values go in
 * through the setters and come back unchanged through the getters. Nothing is checked or
 * converted, so each field stays null until it is set.
 */
package com.talrarex.util;

/** An activity that a notification definition watches, as the edit screen shows it. */
public class NotificationActivityInfo {

    /**
     * Ties the entry to its notification definition; it is held as a string, whatever type the
     * database uses.
     */
    private String m_sNotificationDefId;
    private String m_sNotificationProcActDefId;
    /**
     * The activity id and name are stored side by side, so the screen can show the name without
     * another lookup.
     */
    private String m_sNotificationActivityId;
    private String m_sNotificationActivityName;

    public String getM_sNotificationDefId() {
        return m_sNotificationDefId;
    }

    public void setM_sNotificationDefId(String m_sNotificationDefId) {
        this.m_sNotificationDefId = m_sNotificationDefId;
    }

    public String getM_sNotificationProcActDefId() {
        return m_sNotificationProcActDefId;
    }

    public void setM_sNotificationProcActDefId(String m_sNotificationProcActDefId) {
        this.m_sNotificationProcActDefId = m_sNotificationProcActDefId;
    }

    public String getM_sNotificationActivityId() {
        return m_sNotificationActivityId;
    }

    public void setM_sNotificationActivityId(String m_sNotificationActivityId) {
        this.m_sNotificationActivityId = m_sNotificationActivityId;
    }

    public String getM_sNotificationActivityName() {
        return m_sNotificationActivityName;
    }

    public void setM_sNotificationActivityName(String m_sNotificationActivityName) {
        this.m_sNotificationActivityName = m_sNotificationActivityName;
    }
}
