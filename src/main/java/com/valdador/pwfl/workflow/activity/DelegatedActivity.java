/*
 * A Hibernate entity mapped to pm_delegated_activities. The constructors fill every column but the
 * id, which the database generates on insert, and the getters only read, so this class never
 * changes a saved record.
 */
package com.valdador.pwfl.workflow.activity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An activity given to another user in place of the one it was assigned to: to a substitute, or (inactive) to a
 * redirection of an inactive user.
 */
@Entity
@Table(name = "pm_delegated_activities")
public class DelegatedActivity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "activityid")
    private String activityId;

    @Column(name = "userid")
    private String userId;

    @Column(name = "delegateduser")
    private String delegatedUser;

    /**
     * Boolean, so a loaded row with a null column maps to null; both public constructors set it.
     */
    @Column(name = "inactive")
    private Boolean inactive;

    /**
     * Only for Hibernate, which needs a no-argument constructor to build loaded rows.
     */
    protected DelegatedActivity() {
    }

    /**
     * A substitute's delegation, with inactive false.
     */
    public DelegatedActivity(String activityId, String userId, String delegatedUser) {
        this(activityId, userId, delegatedUser, false);
    }

    public DelegatedActivity(String activityId, String userId, String delegatedUser, boolean inactive) {
        this.activityId = activityId;
        this.userId = userId;
        this.delegatedUser = delegatedUser;
        this.inactive = inactive;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getUserId() {
        return userId;
    }

    public String getDelegatedUser() {
        return delegatedUser;
    }

    public Boolean getInactive() {
        return inactive;
    }
}
