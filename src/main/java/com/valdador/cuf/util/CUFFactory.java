package com.valdador.cuf.util;

import com.valdador.pwfl.util.SpringContext;

/** The form components' helpers, as beans of the one Spring context. */
public class CUFFactory {

    public static UserHelper getUserHelper() {
        return SpringContext.getBean(UserHelper.class);
    }
}
