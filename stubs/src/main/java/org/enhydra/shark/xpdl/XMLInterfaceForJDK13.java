/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.XMLInterfaceForJDK13 (the engine is not served): turns an
 * XPDL document into org.enhydra.shark.xpdl.elements.Package.
 */
package org.enhydra.shark.xpdl;

import org.enhydra.shark.xpdl.elements.Package;

public class XMLInterfaceForJDK13 {

    public Package openPackageFromStream(byte[] xmlStream, boolean isFileStream) throws Exception {
        return new Package(XMLUtil.parse(xmlStream).getDocumentElement());
    }
}
