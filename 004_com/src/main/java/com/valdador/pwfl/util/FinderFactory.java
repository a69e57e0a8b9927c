package com.valdador.pwfl.util;

import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.FileFinder;

/** The platform's finders, as beans of the one Spring context. */
public class FinderFactory {

    public static DocumentFinder getDocumentFinder() {
        return SpringContext.getBean(DocumentFinder.class);
    }

    public static FileFinder getFileFinder() {
        return SpringContext.getBean(FileFinder.class);
    }
}
