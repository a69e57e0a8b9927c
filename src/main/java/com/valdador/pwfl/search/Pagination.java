package com.valdador.pwfl.search;

/** A page of a search: its first row, its size and its order (each may be null: all rows, unordered). */
public class Pagination {

    private final Integer start;
    private final Integer limit;
    private final Sorter sorter;

    public Pagination(Integer start, Integer limit, Sorter sorter) {
        this.start = start;
        this.limit = limit;
        this.sorter = sorter;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getLimit() {
        return limit;
    }

    public Sorter getSorter() {
        return sorter;
    }
}
