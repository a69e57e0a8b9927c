package com.talrarex.enhydra.assignment.resolver;

import java.util.List;

import com.talrarex.enhydra.assignment.AssignmentContext;
import com.valdador.pwfl.administration.user.User;

/** Gives the users of an activity that opens; null when the resolver does not apply to the activity. */
public interface AssignmentResolver {

    List<User> resolveAssignments(AssignmentContext context);
}
