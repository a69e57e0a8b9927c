/*
 * A plain mutable holder, all as strings, of one notification definition: its id, name, mail
 * subject and template path, the three parts of the condition that decides whether an activity
 * qualifies, and the performer flag. It does no validation or conversion. Each getter returns
 * whatever its setter last stored, null by default.
 */
package com.talrarex.util;

/** A notification definition as the edit screen shows it. */
public class NotificationInfo {

    private String m_sNotificationDefId;
    /**
     * When Notifications evaluates a definition, the condition type is one of the operators =, !=,
     * >, >=, < and <=. An empty type or an empty variable name lets every overdue activity
     * through, and any other operator fails the condition.
     */
    private String m_sNotificationDefConditionType;
    private String m_sNotificationDefConditionVarName;
    /**
     * Compared by Notifications as text for = and !=, and as a number for the ordering operators
     * when both sides parse as numbers.
     */
    private String m_sNotificationDefConditionVal;
    private String m_sNotificationDefName;
    private String m_sNotificationDefSubject;
    /**
     * Notifications resolves a relative template path against the web application's root. A path
     * ending in .htm or .html, in any case, makes the mail HTML; any other ending sends plain
     * text.
     */
    private String m_sNotificationDefTemplatePath;
    /**
     * Held here as a string, while Notifications reads the definition's performer flag as a
     * Boolean and adds the activity's performers to the recipients only when it is TRUE.
     */
    private String m_sNotificationDefRecipientPerformer;

    public String getM_sNotificationDefId() {
        return m_sNotificationDefId;
    }

    public void setM_sNotificationDefId(String m_sNotificationDefId) {
        this.m_sNotificationDefId = m_sNotificationDefId;
    }

    public String getM_sNotificationDefConditionType() {
        return m_sNotificationDefConditionType;
    }

    public void setM_sNotificationDefConditionType(String m_sNotificationDefConditionType) {
        this.m_sNotificationDefConditionType = m_sNotificationDefConditionType;
    }

    public String getM_sNotificationDefConditionVarName() {
        return m_sNotificationDefConditionVarName;
    }

    public void setM_sNotificationDefConditionVarName(String m_sNotificationDefConditionVarName) {
        this.m_sNotificationDefConditionVarName = m_sNotificationDefConditionVarName;
    }

    public String getM_sNotificationDefConditionVal() {
        return m_sNotificationDefConditionVal;
    }

    public void setM_sNotificationDefConditionVal(String m_sNotificationDefConditionVal) {
        this.m_sNotificationDefConditionVal = m_sNotificationDefConditionVal;
    }

    public String getM_sNotificationDefName() {
        return m_sNotificationDefName;
    }

    public void setM_sNotificationDefName(String m_sNotificationDefName) {
        this.m_sNotificationDefName = m_sNotificationDefName;
    }

    public String getM_sNotificationDefSubject() {
        return m_sNotificationDefSubject;
    }

    public void setM_sNotificationDefSubject(String m_sNotificationDefSubject) {
        this.m_sNotificationDefSubject = m_sNotificationDefSubject;
    }

    public String getM_sNotificationDefTemplatePath() {
        return m_sNotificationDefTemplatePath;
    }

    public void setM_sNotificationDefTemplatePath(String m_sNotificationDefTemplatePath) {
        this.m_sNotificationDefTemplatePath = m_sNotificationDefTemplatePath;
    }

    public String getM_sNotificationDefRecipientPerformer() {
        return m_sNotificationDefRecipientPerformer;
    }

    public void setM_sNotificationDefRecipientPerformer(String m_sNotificationDefRecipientPerformer) {
        this.m_sNotificationDefRecipientPerformer = m_sNotificationDefRecipientPerformer;
    }
}
