package com.valdador.pwfl.archive;

import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;

/** Adds documents to the archive and attaches them to processes. */
@Service
public class DocumentService {

    @Autowired
    private QueryExecutor qe;

    @Autowired
    private DocumentClassService dcs;

    @Autowired
    private FileService fileService;

    @Autowired
    private FileSaver saver;

    @Autowired
    private DocumentFinder documentFinder;

    @Autowired
    private ActivityDocumentService ads;

    /**
     * Stores the file in its class's folder with a row in the class's index table holding the index values.
     * When a new version is asked for and the class has a document whose newest file has the same name, the file
     * becomes that document's new version instead.
     */
    @Transactional
    public WfDocument addDocument(DocumentDefinition definition) {
        DocumentClass dc = dcs.get(definition.getDocumentClassId());
        if (dc == null) {
            throw new ServiceException("W systemie nie istnieje klasa dokumentow o id:" + definition.getDocumentClassId());
        }
        Session hs = qe.getSession();
        if (definition.isSaveAsNewVersion()) {
            @SuppressWarnings("unchecked")
            List<WfFile> same = hs.createQuery("from WfFile f where f.documentClass.id=:dcId and f.fileName=:name "
                    + "and f.version.newestFile.id=f.id order by f.id desc").setParameter("dcId", dc.getId())
                    .setParameter("name", definition.getFileName()).list();
            if (!same.isEmpty()) {
                try {
                    Long fileId = saver.checkIn(definition, same.get(0).getId(), null);
                    return documentFinder.findByFileId(fileId, dc.getId());
                } catch (Exception e) {
                    throw new ServiceException(e);
                }
            }
        }
        WfFile file = saver.saveFile(definition, dc, null);
        hs.flush();
        SQLQuery sql = hs.createSQLQuery("insert into pm_idx000" + dc.getId() + " (fileid) values (:fileId)");
        sql.setParameter("fileId", file.getId());
        sql.executeUpdate();
        if (definition.getIndexes() != null) {
            fileService.changeFileIndexes(file.getId(), definition.getIndexes());
        }
        return documentFinder.findByFileId(file.getId(), dc.getId());
    }

    /** The document of that id (its row of the class's index table), null when the class has none. */
    @Transactional
    public WfDocument getDocument(Long classId, Long docId) {
        SQLQuery sql = qe.getSession().createSQLQuery("select fileid from pm_idx000" + classId + " where id=:docId");
        sql.setParameter("docId", docId);
        Object fileId = sql.uniqueResult();
        return fileId == null ? null : documentFinder.findByFileId(((Number) fileId).longValue(), classId);
    }

    @Transactional
    public void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId) {
        ads.attachDocument(document.getFile().getId(), userName, processId, activityId);
    }
}
