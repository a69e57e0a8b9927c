package com.valdador.pwfl.administration.user.search;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

/** The order of a user search: a property of the user. */
public class UserSorter extends Sorter {

    public UserSorter(String property, SortDirection direction) {
        super(property, direction);
    }
}
