/*
 * Static getters let code that Spring does not create reach the finder beans. Each call asks
 * SpringContext for the single bean of the finder's type, so it works only after Spring has set
 * the context, and getBean throws when no bean or more than one bean has that type.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.search.sql.SQLFinder;

/** The platform's finders, as beans of the one Spring context. */
public class FinderFactory {

    /**
     * Looked up on each call rather than kept in a field, so every caller gets whatever bean the
     * context holds at that moment.
     */
    public static UserFinder getUserFinder() {
        return SpringContext.getBean(UserFinder.class);
    }

    public static PositionFinder getPositionFinder() {
        return SpringContext.getBean(PositionFinder.class);
    }

    public static OrganizationalUnitFinder getOrganizationalUnitFinder() {
        return SpringContext.getBean(OrganizationalUnitFinder.class);
    }

    public static DocumentFinder getDocumentFinder() {
        return SpringContext.getBean(DocumentFinder.class);
    }

    public static FileFinder getFileFinder() {
        return SpringContext.getBean(FileFinder.class);
    }

    public static ProcessFinder getProcessFinder() {
        return SpringContext.getBean(ProcessFinder.class);
    }

    public static ActivityFinder getActivityFinder() {
        return SpringContext.getBean(ActivityFinder.class);
    }

    public static SQLFinder getSQLFinder() {
        return SpringContext.getBean(SQLFinder.class);
    }
}
