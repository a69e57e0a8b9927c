/*
 * An immutable holder that pairs an index's id and name with the value one document has for it.
 */
package com.valdador.pwfl.archive;

/** The value of one index of a document. */
public class IndexInfo {

    private final Long id;
    private final String name;
    private final Object value;

    public IndexInfo(Long id, String name, Object value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
