package com.talrarex.util;

import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.criterion.DetachedCriteria;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;

/** The engine's users, through the user finder. */
public class UsersManagement {

    /** Login to "first name last name" of every user; with onlyActive, of the active users only. */
    public static SortedMap<String, String> getAllUserIdRealNamePairs(boolean onlyActive) {
        SortedMap<String, String> pairs = new TreeMap<String, String>();
        for (User user : FinderFactory.getUserFinder().findByCriteria(DetachedCriteria.forClass(User.class), null,
                null, onlyActive)) {
            pairs.put(user.getUserName(), user.getFullName());
        }
        return pairs;
    }
}
