/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.Implementation (the engine is not served): the
 * implementation of an activity, read from the XPDL XML. Only the members the project calls.
 */
package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

public class Implementation {

    private final ImplementationTypes implementationTypes;

    Implementation(Element element) {
        implementationTypes = new ImplementationTypes(element);
    }

    public ImplementationTypes getImplementationTypes() {
        return implementationTypes;
    }
}
