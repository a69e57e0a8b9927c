package com.talrarex.database;

/** A row of pm_notificationdef: a deadline notification definition. */
public class NotificationDefTable {

    private final Long id;
    private final String name;
    private final String subject;
    private final String templatePath;
    private final String conditionType;
    private final String conditionVarName;
    private final String conditionVal;
    private final Boolean recipientPerformer;

    public NotificationDefTable(Long id, String name, String subject, String templatePath, String conditionType,
            String conditionVarName, String conditionVal, Boolean recipientPerformer) {
        this.id = id;
        this.name = name;
        this.subject = subject;
        this.templatePath = templatePath;
        this.conditionType = conditionType;
        this.conditionVarName = conditionVarName;
        this.conditionVal = conditionVal;
        this.recipientPerformer = recipientPerformer;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSubject() {
        return subject;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public String getConditionType() {
        return conditionType;
    }

    /** The XPDL id of the process variable that the condition reads. */
    public String getConditionVarName() {
        return conditionVarName;
    }

    public String getConditionVal() {
        return conditionVal;
    }

    /** Whether the performers of the activity are mailed too; null when not set. */
    public Boolean getRecipientPerformer() {
        return recipientPerformer;
    }
}
