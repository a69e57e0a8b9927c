/*
 * Ascending or descending order of a Sorter's property.
 */
package com.valdador.pwfl.search;

public enum SortDirection {
    ASC, DESC
}
