package com.valdador.pwfl.component;

import java.util.HashMap;

/** The parameters of a form component (name to value). */
public class Parameters extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
