package com.valdador.pwfl.archive.util;

import java.io.InputStream;
import java.util.Map;

/** What to store as a document: its class, file name, content, uploader, description and index values (by index id). */
public class DocumentDefinition {

    private Long documentClassId;
    private String description;
    private String fileName;
    private String userName;
    private InputStream inputStream;
    private Map<Long, Object> indexes;
    private boolean saveAsNewVersion;

    public Long getDocumentClassId() {
        return documentClassId;
    }

    public void setDocumentClassId(Long documentClassId) {
        this.documentClassId = documentClassId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public Map<Long, Object> getIndexes() {
        return indexes;
    }

    public void setIndexes(Map<Long, Object> indexes) {
        this.indexes = indexes;
    }

    /** Whether a file of the same name in the class gets this content as its new version. */
    public boolean isSaveAsNewVersion() {
        return saveAsNewVersion;
    }

    public void setSaveAsNewVersion(boolean saveAsNewVersion) {
        this.saveAsNewVersion = saveAsNewVersion;
    }
}
