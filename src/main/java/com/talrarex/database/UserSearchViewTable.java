package com.talrarex.database;

/** A user's saved search view (pm_usersearchviews): public or private, over the processes of one definition. */
public class UserSearchViewTable {

    private final Long id;
    private final String name;
    private final String type;
    private final String processDefinitionId;

    public UserSearchViewTable(Long id, String name, String type, String processDefinitionId) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.processDefinitionId = processDefinitionId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }
}
