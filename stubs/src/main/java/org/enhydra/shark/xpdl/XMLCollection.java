/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.XMLCollection (the engine is not served): a list of XPDL
 * elements.
 */
package org.enhydra.shark.xpdl;

import java.util.ArrayList;
import java.util.List;

public class XMLCollection<T> {

    protected final List<T> elements = new ArrayList<T>();

    public int size() {
        return elements.size();
    }

    public T get(int no) {
        return elements.get(no);
    }

    public List<T> toElements() {
        return new ArrayList<T>(elements);
    }
}
