package com.valdador.cuf.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;

/** Users as the organisation relates them. */
@Component
@Transactional
public class UserHelper {

    /**
     * The superiors of the user: for each of the user's positions, the holder of the director position of its
     * unit, or, where the user directs it himself or it has no director, of the nearest unit above.
     */
    public List<User> findSuperiors(String userName) {
        List<User> superiors = new ArrayList<User>();
        for (Position position : FinderFactory.getPositionFinder().findByUserName(userName)) {
            OrganizationalUnit unit = position.getOrganizationalUnit();
            while (unit != null) {
                Position director = unit.getDirector();
                if (director != null && director.getUser() != null
                        && !director.getUser().getUserName().equals(userName)) {
                    if (!superiors.contains(director.getUser())) {
                        superiors.add(director.getUser());
                    }
                    break;
                }
                unit = unit.getParent();
            }
        }
        return superiors;
    }
}
