package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.UserService;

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
}
