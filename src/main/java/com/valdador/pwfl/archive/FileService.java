/*
 * Defines everything done with archived files: detaching them from processes, reading and changing
 * their index values, versioning through check-out and check-in, and reading their content and the
 * actions allowed on them.
 */
package com.valdador.pwfl.archive;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import com.valdador.pwfl.archive.util.DocumentDefinition;

/** The files of the archive: their versions, indexes, check-out and content. */
public interface FileService {

    void detachFileFromProcess(Long fileId, String processId);

    void detachFilesFromActivity(List<Long> fileIds, String processId, String activityId);

    void deleteFile(Long fileId);

    void delete(WfFile file);

    /**
     * Callers read the row's id under "id" and each index value under idx000<index id>, and they
     * treat null as meaning there is no row.
     */
    Map<String, Object> getIndexData(long fileId, long dcId);

    void changeFileIndexes(Long fileId, Map<Long, Object> indexes);

    WfFileVersion getVersionForFile(Long fileId);

    Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, long documentClassId);

    void checkOut(Long fileId, String userName);

    void cancelCheckOut(Long fileId);

    Long checkIn(DocumentDefinition fileDefinition, Long parentFileId, String comment) throws Exception;

    FileSaver getFileSaver();

    WfFile getFile(Long fileId, String... joins);

    void updateFile(WfFile file);

    List<FileAction> getFileActions(String userName, WfFile wfFile);

    InputStream getFileInputStream(Long fileId);
}
