package com.valdador.pwfl.util;

import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.UserFinder;

/** The platform's finders, as beans of the one Spring context. */
public class FinderFactory {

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
}
