package com.talrarex.database;

/** An action of a document class (pm_docclass_actions): the event it runs on, its type and values. */
public class ActionTable {

    private final String actionSource;
    private final String actionType;
    private final String actionValue;
    private final String actionValue2;

    public ActionTable(String actionSource, String actionType, String actionValue, String actionValue2) {
        this.actionSource = actionSource;
        this.actionType = actionType;
        this.actionValue = actionValue;
        this.actionValue2 = actionValue2;
    }

    public String getActionSource() {
        return actionSource;
    }

    public String getActionType() {
        return actionType;
    }

    public String getActionValue() {
        return actionValue;
    }

    public String getActionValue2() {
        return actionValue2;
    }
}
