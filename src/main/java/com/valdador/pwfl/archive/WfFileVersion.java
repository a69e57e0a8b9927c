/*
 * Persists the version record of one stored file: its number in the document's chain, the file it
 * was made from, the chain's newest file, and the check-out state with its date, user and comment.
 * The state is stored as the name of a State constant.
 */
package com.valdador.pwfl.archive;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The version of a file: its number in the chain of versions of one document, the newest file of the chain
 * and the file it was made from (none for the first version); checked out while its state is STATE_EDIT.
 */
@Entity
@Table(name = "pm_file_versions")
public class WfFileVersion {

    public enum State {
        STATE_EDIT, STATE_READY
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The number is 1 for a new file and the parent's number plus one for each later version, so
     * checking in over version 2 gives 3.
     */
    private int version;

    /**
     * Kept the same across a chain: saving a new version switches every record that named the
     * parent as newest over to the new file.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "newest_fileid")
    private WfFile newestFile;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_fileid")
    private WfFile parentFile;

    /**
     * Holds the constant's name, for example "STATE_READY", as text.
     */
    private String state;

    @Column(name = "checkout_date")
    private Date checkOutDate;

    @Column(name = "checkout_username")
    private String checkOutUserName;

    private String comment;

    public Long getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public WfFile getNewestFile() {
        return newestFile;
    }

    public void setNewestFile(WfFile newestFile) {
        this.newestFile = newestFile;
    }

    public WfFile getParentFile() {
        return parentFile;
    }

    public void setParentFile(WfFile parentFile) {
        this.parentFile = parentFile;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCheckOutDate(Date checkOutDate) {
        this.checkOutDate = checkOutDate;
    }

    public void setCheckOutUserName(String checkOutUserName) {
        this.checkOutUserName = checkOutUserName;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
