package com.talrarex.database;

import java.io.File;

import org.enhydra.shark.Shark;

/**
 * A row of the document class table pm_docclass as the platform's plain JDBC code reads it. The
 * expiration is the value that the expiration type (dayCnt, endDay, period) gives meaning to.
 */
public class DocClassTable {

    private final Long id;
    private final String expiration;
    private final String expirationType;

    public DocClassTable(Long id, String expiration, String expirationType) {
        this.id = id;
        this.expiration = expiration;
        this.expirationType = expirationType;
    }

    public Long getId() {
        return id;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getExpirationType() {
        return expirationType;
    }

    /** The class's full-text index directory: the setting FullTextIndexPath, then the class id. */
    public String getDocClassIndexPath() {
        String base = Shark.getInstance().getProperties().getProperty("FullTextIndexPath");
        return new File(base, String.valueOf(id)).getPath();
    }
}
