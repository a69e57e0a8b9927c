package com.valdador.pwfl.workflow.process;

import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import com.valdador.pwfl.util.QueryExecutor;

/** Finds processes by the values of their variables in the index table of their type (pm_idx_<definition id>). */
@Repository
public class ProcessFinder {

    @Autowired
    private QueryExecutor qe;

    /** The processes of that definition whose variables have all the given values, oldest first. */
    @Transactional
    @SuppressWarnings("unchecked")
    public List<Process> findByIndexes(String processDefId, Map<String, Object> indexes) {
        StringBuilder sql = new StringBuilder("select p.* from dbo.processes p join \"pm_idx_"
                + processDefId.toLowerCase() + "\" i on i.processid = p.id where true");
        for (String name : indexes.keySet()) {
            sql.append(" and i.\"").append(name.toLowerCase().replace("\"", "")).append("\" = :").append(name);
        }
        SQLQuery query = qe.getSession().createSQLQuery(sql + " order by p.oid");
        query.addEntity(Process.class);
        for (Map.Entry<String, Object> index : indexes.entrySet()) {
            query.setParameter(index.getKey(), index.getValue() == null ? null : index.getValue().toString());
        }
        return query.list();
    }
}
