/*
 * Static getters give code that Spring does not create the service beans. Each looks up the bean
 * by its type through SpringContext on every call, so none works before Spring has set the
 * context, and getBean throws when no bean or several beans match the type. CoreServiceFactory
 * inherits these getters, so both class names reach the same beans.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

/** The platform's services, as beans of the one Spring context. */
public class ServiceFactory {

    public static UserService getUserService() {
        return SpringContext.getBean(UserService.class);
    }

    public static RoleService getRoleService() {
        return SpringContext.getBean(RoleService.class);
    }

    public static SubstitutionService getSubstitutionService() {
        return SpringContext.getBean(SubstitutionService.class);
    }

    public static FileService getFileService() {
        return SpringContext.getBean(FileService.class);
    }

    public static DocumentService getDocumentService() {
        return SpringContext.getBean(DocumentService.class);
    }

    public static DocumentClassService getDocumentClassService() {
        return SpringContext.getBean(DocumentClassService.class);
    }

    public static ArchiveStorageService getArchiveStorageService() {
        return SpringContext.getBean(ArchiveStorageService.class);
    }

    public static DocumentClassActionService getDocumentClassActionService() {
        return SpringContext.getBean(DocumentClassActionService.class);
    }

    public static ProcessService getProcessService() {
        return SpringContext.getBean(ProcessService.class);
    }

    /**
     * ActivityService reads activities through ActivityFinder and reads activity variables inside
     * the engine transaction, so its callers need not open one.
     */
    public static ActivityService getActivityService() {
        return SpringContext.getBean(ActivityService.class);
    }
}

