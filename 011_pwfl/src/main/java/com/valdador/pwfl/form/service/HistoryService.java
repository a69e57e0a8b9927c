package com.valdador.pwfl.form.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.valdador.pwfl.form.dto.history.HistoryDto;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

/** The history of a process: its activities in the order they opened. */
@Service
public class HistoryService {

    /** The engine's activity states by object id. */
    private static final Map<Long, String> STATES = new HashMap<Long, String>();
    static {
        STATES.put(1000001L, "open.running");
        STATES.put(1000003L, "open.not_running.not_started");
        STATES.put(1000005L, "open.not_running.suspended");
        STATES.put(1000007L, "closed.completed");
        STATES.put(1000009L, "closed.terminated");
        STATES.put(1000011L, "closed.aborted");
    }

    @Autowired
    private ActivityFinder activityFinder;

    public List<HistoryDto> getForProcess(String processId) {
        List<HistoryDto> history = new ArrayList<HistoryDto>();
        for (Activity activity : activityFinder.findByProcess(processId)) {
            String state = STATES.get(activity.getState());
            history.add(new HistoryDto(activity.getActivityId(), activity.getActivityDefinitionId(), activity.getName(),
                    state, activity.getResource(), activity.getActivated(),
                    state.startsWith("closed") ? activity.getLastStateTime() : null));
        }
        return history;
    }
}
