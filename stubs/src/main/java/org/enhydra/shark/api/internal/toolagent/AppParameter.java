/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.internal.toolagent.AppParameter (the engine is not served):
 * one actual parameter of a tool, passed to the tool's class. the_actual_name is the expression of the actual
 * parameter (a variable id), the_formal_name the application's formal parameter, the_mode IN, OUT or INOUT;
 * the tool may assign the_value, which the engine writes back to the variable for OUT and INOUT.
 */
package org.enhydra.shark.api.internal.toolagent;

public class AppParameter {

    public String the_actual_name;
    public String the_formal_name;
    public String the_mode;
    public Object the_value;

    public AppParameter(String actualName, String formalName, String mode, Object value) {
        the_actual_name = actualName;
        the_formal_name = formalName;
        the_mode = mode;
        the_value = value;
    }
}
