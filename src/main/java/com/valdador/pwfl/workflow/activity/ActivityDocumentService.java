/*
 * Writes links between archive files and processes or activities with native SQL on
 * QueryExecutor's current Hibernate session, so each statement runs in the transaction that the
 * @Transactional methods begin or join. Attaching inserts one row. Detaching deletes the matching
 * rows: either every row of the file in the process, or only the rows of one activity.
 */
package com.valdador.pwfl.workflow.activity;

import java.util.List;

import org.hibernate.SQLQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.valdador.pwfl.util.QueryExecutor;

/** The archive files attached to processes and their activities (rows of pm_process_documents). */
@Service
public class ActivityDocumentService {

    @Autowired
    private QueryExecutor qe;

    @Transactional
    public void attachDocument(Long fileId, String userName, String processId, String activityId) {
        // No existing row is checked first, so attaching the same file twice gives two rows, and
        // any matching detach deletes both of them.
        SQLQuery sql = qe.getSession().createSQLQuery("insert into pm_process_documents "
                + "(process_id, activity_id, fileid, username) values (:pid, :aid, :fileId, :userName)");
        sql.setParameter("pid", processId);
        sql.setParameter("aid", activityId);
        sql.setParameter("fileId", fileId);
        sql.setParameter("userName", userName);
        sql.executeUpdate();
    }

    /** Detaches the file from the process and all its activities. */
    @Transactional
    public void detachDocument(Long fileId, String processId) {
        // With no activity_id in the where clause, this removes the rows attached at the process
        // level and those attached to each activity.
        SQLQuery sql = qe.getSession()
                .createSQLQuery("delete from pm_process_documents where fileid=:fileId and process_id=:pid");
        sql.setParameter("fileId", fileId);
        sql.setParameter("pid", processId);
        sql.executeUpdate();
    }

    @Transactional
    public void detachDocumentFromActivity(Long fileId, String processId, String activityId) {
        SQLQuery sql = qe.getSession().createSQLQuery("delete from pm_process_documents "
                + "where fileid=:fileId and process_id=:pid and activity_id=:aid");
        sql.setParameter("fileId", fileId);
        sql.setParameter("pid", processId);
        sql.setParameter("aid", activityId);
        sql.executeUpdate();
    }

    /**
     * Every delete runs inside this one transaction, because the inner calls are made on this
     * object and join it; an empty list does nothing.
     */
    @Transactional
    public void detachDocumentsFromActivity(List<Long> fileIds, String processId, String activityId) {
        for (Long fileId : fileIds) {
            detachDocumentFromActivity(fileId, processId, activityId);
        }
    }
}
