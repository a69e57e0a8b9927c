/*
 * Finds stored files by process attachment or by index values and loads each one as an entity.
 * Both searches run native SQL that returns only file ids, and getFiles then loads the entities
 * one at a time in result order, with optional joins. Version lookups go through the file DAO or
 * the version DAO.
 */
package com.valdador.pwfl.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import com.valdador.pwfl.util.QueryExecutor;

/** Finds files and their versions. */
@Repository
public class FileFinder {

    @Autowired
    private QueryExecutor qe;

    @Autowired
    private WfFileDao fileDao;

    @Autowired
    private WfFileVersionDao versionDao;

    @Autowired
    private DocumentClassService dcs;

    @Transactional
    public WfFileVersion getVersionForFile(Long fileId) {
        return fileDao.get(fileId).getVersion();
    }

    @Transactional
    public WfFileVersion getFileVersion(Long id) {
        return versionDao.get(id);
    }

    /** The files attached to the process or its activities, in the order they were attached. */
    @Transactional
    public List<WfFile> getDocumentsFromProcess(String processId, String[] joins) {
        // A file attached several times appears once: grouping by fileid and ordering by min(id)
        // places it by its earliest attachment row.
        SQLQuery sql = qe.getSession().createSQLQuery(
                "select fileid from pm_process_documents where process_id=:pid group by fileid order by min(id)");
        sql.setParameter("pid", processId);
        return getFiles(sql.list(), joins);
    }

    /** The files of the class whose indexes have all the given values (by index id). */
    @Transactional
    public List<WfFile> findByIndexes(Map<Long, Object> indexes, Long docClassId) {
        // The class id picks the table, and each given index adds an equality condition joined by
        // and, so a file matches only if all values match.
        SQLQuery sql = qe.getSession().createSQLQuery("select fileid from pm_idx000" + docClassId + " where "
                + DocumentIndexQueryUtils.buildIdxWhereQuery(indexes, " and ") + " order by fileid");
        // Value types come from the class's index definitions, which are loaded together with the
        // class through the indexes join.
        DocumentIndexQueryUtils.setIdxParams(sql, indexes,
                DocumentIndexQueryUtils.getIndexTypeMap(dcs.get(docClassId, "indexes").getIndexes()));
        return getFiles(sql.list(), new String[0]);
    }

    private List<WfFile> getFiles(List<?> ids, String[] joins) {
        List<WfFile> files = new ArrayList<WfFile>();
        for (Object id : ids) {
            // Native SQL can return ids as any Number type, so each is converted to long before
            // loading.
            files.add(fileDao.get(((Number) id).longValue(), joins));
        }
        return files;
    }
}
