package com.talrarex.database;

/** A row of pm_docclass_index as the platform's plain JDBC code reads it: an index of a document class. */
public class IndexTable {

    private final Long id;
    private final String indexName;
    private final String indexType;

    public IndexTable(Long id, String indexName, String indexType) {
        this.id = id;
        this.indexName = indexName;
        this.indexType = indexType;
    }

    public Long getId() {
        return id;
    }

    public String getIndexName() {
        return indexName;
    }

    /** string, integer, float, date or list. */
    public String getIndexType() {
        return indexType;
    }
}
