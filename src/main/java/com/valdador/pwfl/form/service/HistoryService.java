/*
 * Turns the activities that ActivityFinder returns for a process id into history entries, one per
 * activity, in the same order.
 */
package com.valdador.pwfl.form.service;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.valdador.pwfl.form.dto.history.HistoryDto;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

/** The history of a process: its activities in the order they opened. */
@Service
public class HistoryService {

    @Autowired
    private ActivityFinder activityFinder;

    public List<HistoryDto> getForProcess(String processId) {
        List<HistoryDto> history = new ArrayList<HistoryDto>();
        // An empty list comes back when the finder returns no activities for the process.
        for (Activity activity : activityFinder.findByProcess(processId)) {
            String state = activity.getState();
            // A state that starts with "closed" gets the time of its last state change as its
            // finish, and any other state gets null, so an open activity shows no end.
            history.add(new HistoryDto(activity.getActivityId(), activity.getActivityDefinitionId(), activity.getName(),
                    state, activity.getResource(), activity.getActivated(),
                    state.startsWith("closed") ? activity.getLastStateTime() : null));
        }
        return history;
    }
}
