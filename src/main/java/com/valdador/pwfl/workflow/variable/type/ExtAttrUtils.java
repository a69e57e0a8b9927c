/*
 * Tells whether XPDL extended attributes contain an attribute of that name, by checking the first
 * match for null.
 */
package com.valdador.pwfl.workflow.variable.type;

import org.enhydra.shark.xpdl.elements.ExtendedAttributes;

/** Reads of XPDL extended attributes. */
public class ExtAttrUtils {

    public static boolean hasExtAttr(ExtendedAttributes extAttrs, String name) {
        return extAttrs.getFirstExtendedAttributeForName(name) != null;
    }
}
