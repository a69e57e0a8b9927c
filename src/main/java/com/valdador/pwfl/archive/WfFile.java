/*
 * Persists one stored file of the archive: its class, name, path on disk, description, uploader,
 * creation time and version record. The saver saves the entity first and sets the full path
 * afterwards, because the path contains the generated id. Each saved file gets its own version
 * record, which links it into its document's chain.
 */
package com.valdador.pwfl.archive;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A file of the archive: one version of a document, stored at its full path in its class's directory. */
@Entity
@Table(name = "pm_files")
public class WfFile {

    /**
     * With identity generation the row is inserted on save, so the id is available right after
     * saving.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "docclass_id")
    private DocumentClass documentClass;

    @Column(name = "file_name")
    private String fileName;

    /**
     * The content at this path is written through the archive's compression and encryption
     * streams, according to the file's class.
     */
    @Column(name = "full_path")
    private String fullPath;

    private String description;

    private String uploader;

    @Column(name = "create_date")
    private Date createDate;

    /**
     * Each file has its own version record, and the records of one document all point at the same
     * newest file.
     */
    @ManyToOne
    @JoinColumn(name = "version_id")
    private WfFileVersion version;

    public Long getId() {
        return id;
    }

    public DocumentClass getDocumentClass() {
        return documentClass;
    }

    public void setDocumentClass(DocumentClass documentClass) {
        this.documentClass = documentClass;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUploader() {
        return uploader;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public WfFileVersion getVersion() {
        return version;
    }

    public void setVersion(WfFileVersion version) {
        this.version = version;
    }
}
