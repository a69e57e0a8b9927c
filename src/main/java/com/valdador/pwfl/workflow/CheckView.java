package com.valdador.pwfl.workflow;

import org.springframework.stereotype.Service;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.workflow.process.Process;

/** Whether a user's search view shows a process: a view shows the processes of its process definition. */
@Service
public class CheckView {

    public boolean canUserViewProcessByView(String userName, Process process, String viewId) {
        DBManagement dbm = new DBManagement();
        for (String type : new String[] {"public", "private"}) {
            for (UserSearchViewTable view : dbm.GetAllUserSearchViewsForUserWithType(userName, type)) {
                if (view.getId().toString().equals(viewId)) {
                    return process.getProcessDefinition().getProcessDefinitionId().equals(view.getProcessDefinitionId());
                }
            }
        }
        return false;
    }
}
