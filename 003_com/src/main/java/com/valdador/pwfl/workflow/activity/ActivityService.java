package com.valdador.pwfl.workflow.activity;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;

/** Activity instances and their variables. */
@Service
public class ActivityService {

    @Autowired
    private SharkTransactionManager sharkTransactionManager;

    @Autowired
    private ActivityFinder activityFinder;

    /** The process's activity; null when missing. */
    public Activity getActivity(String processId, String activityId) {
        return activityFinder.findByActivityId(processId, activityId);
    }

    /** The activity's variables by id. */
    @SharkTransactional
    @SuppressWarnings("unchecked")
    public Map<String, Object> getActivityContext(String processId, String activityId) {
        try {
            return SharkClientFunctions.getActivityContextMap(sharkTransactionManager.getSharkTransaction(), processId,
                    activityId);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the variables of activity " + activityId, e);
        }
    }
}
