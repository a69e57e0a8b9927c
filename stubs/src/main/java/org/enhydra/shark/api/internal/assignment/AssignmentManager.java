/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.internal.assignment.AssignmentManager (the engine is not
 * served): the plug-in that the engine asks for the users of an activity when it opens. The engine setting
 * AssignmentManagerClassName names the class; the engine calls configure once, then the nine-argument
 * getAssignments for each activity that opens.
 */
package org.enhydra.shark.api.internal.assignment;

import java.util.List;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

public interface AssignmentManager {

    void configure(CallbackUtilities cus) throws RootException;

    List<String> getAssignments(SharkTransaction t, String packageId, String processId, String activityId,
            String performer) throws RootException;

    List<String> getAssignments(SharkTransaction t, String engineName, String procId, String actId, List userIds,
            List responsibleIds, String processRequesterId, PerformerData xpdlParticipant,
            List xpdlResponsibleParticipants) throws RootException;
}
