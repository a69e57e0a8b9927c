package com.valdador.pwfl.util;

import com.valdador.pwfl.archive.DocumentClassActionService;

/** The platform's core services, as beans of the one Spring context. */
public class CoreServiceFactory {

    public static DocumentClassActionService getDocumentClassActionService() {
        return SpringContext.getBean(DocumentClassActionService.class);
    }
}
