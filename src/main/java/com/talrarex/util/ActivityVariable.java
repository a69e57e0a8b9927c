package com.talrarex.util;

/**
 * A process variable as a screen lists it. The order number iID places it in a list (see ActivityVariableComp);
 * 0 leaves it unordered, sorted by its view name.
 */
public class ActivityVariable {

    int iID;

    private String m_sVariableViewName;

    public ActivityVariable(int iID, String m_sVariableViewName) {
        this.iID = iID;
        this.m_sVariableViewName = m_sVariableViewName;
    }

    public String getM_sVariableViewName() {
        return m_sVariableViewName;
    }
}
