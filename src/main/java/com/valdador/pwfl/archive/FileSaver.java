package com.valdador.pwfl.archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;

/**
 * Stores files in their class's folder: a file lies at &lt;class folder&gt;/&lt;file id&gt;_&lt;file name&gt;, compressed
 * and encrypted as its class says. A new version becomes the newest file of its chain: the document's index row
 * and its attachments to processes move to it.
 */
@Component
public class FileSaver {

    @Autowired
    private QueryExecutor qe;

    @Autowired
    private WfFileDao fileDao;

    @Autowired
    private WfFileVersionDao versionDao;

    @Autowired
    private DocumentClassService dcs;

    @Autowired
    @Lazy
    private FileService fileService;

    /** Stores the content as a new file of the class; with a parent, as the next version of the parent's chain. */
    @Transactional
    public WfFile saveFile(DocumentDefinition definition, DocumentClass dc, WfFile parent) {
        WfFile file = new WfFile();
        file.setDocumentClass(dc);
        file.setFileName(definition.getFileName());
        file.setDescription(definition.getDescription());
        file.setUploader(definition.getUserName());
        file.setCreateDate(new Date());
        fileDao.save(file);
        File folder = new File(dcs.getFullPathForDocClass(dc.getId()));
        folder.mkdirs();
        file.setFullPath(new File(folder, file.getId() + "_" + definition.getFileName()).getPath());
        try (OutputStream out = CipherManager.encryptFile(
                ZipArchiverManager.compress(new FileOutputStream(file.getFullPath()), file), file)) {
            IOUtils.copy(definition.getInputStream(), out);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        WfFileVersion version = new WfFileVersion();
        version.setVersion(parent == null ? 1 : parent.getVersion().getVersion() + 1);
        version.setParentFile(parent);
        version.setNewestFile(file);
        version.setState(WfFileVersion.State.STATE_READY.toString());
        versionDao.save(version);
        file.setVersion(version);
        if (parent != null) {
            Session hs = qe.getSession();
            hs.flush();
            SQLQuery sql = hs.createSQLQuery("update pm_file_versions set newest_fileid=:newFileId "
                    + "where newest_fileid=:oldFileId");
            sql.setParameter("newFileId", file.getId());
            sql.setParameter("oldFileId", parent.getId());
            sql.executeUpdate();
            sql = hs.createSQLQuery("update pm_idx000" + dc.getId() + " set fileid=:newFileId where fileid=:oldFileId");
            sql.setParameter("newFileId", file.getId());
            sql.setParameter("oldFileId", parent.getId());
            sql.executeUpdate();
            updateAttachedFileToProcess(file.getId(), parent.getId(), definition.getUserName());
        }
        return file;
    }

    /** The attachments of the old file to processes and activities now hold the new file. */
    @Transactional
    public void updateAttachedFileToProcess(Long newFileId, Long oldFileId, String userName) {
        Session hs = qe.getSession();
        hs.flush();
        SQLQuery sql = hs.createSQLQuery(
                "update pm_process_documents set fileid=:newFileId, username=:userName where fileid=:oldFileId");
        sql.setParameter("newFileId", newFileId);
        sql.setParameter("userName", userName);
        sql.setParameter("oldFileId", oldFileId);
        sql.executeUpdate();
    }

    /**
     * Stores the content as the new newest version of the parent file's document, ends the check-out of the
     * version it was made from and sets the given index values; gives the new file's id.
     */
    @Transactional
    public Long checkIn(DocumentDefinition definition, Long parentFileId, String comment) throws Exception {
        WfFile parent = fileDao.get(parentFileId).getVersion().getNewestFile();
        WfFileVersion parentVersion = parent.getVersion();
        parentVersion.setState(WfFileVersion.State.STATE_READY.toString());
        parentVersion.setCheckOutDate(null);
        parentVersion.setCheckOutUserName(null);
        WfFile file = saveFile(definition, parent.getDocumentClass(), parent);
        file.getVersion().setComment(comment);
        if (definition.getIndexes() != null) {
            fileService.changeFileIndexes(file.getId(), definition.getIndexes());
        }
        return file.getId();
    }
}
