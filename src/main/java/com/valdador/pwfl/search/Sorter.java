package com.valdador.pwfl.search;

/** The order of a search: a property and its direction. */
public class Sorter {

    private final String property;
    private final SortDirection direction;

    public Sorter(String property, SortDirection direction) {
        this.property = property;
        this.direction = direction;
    }

    public String getProperty() {
        return property;
    }

    public SortDirection getDirection() {
        return direction;
    }
}
