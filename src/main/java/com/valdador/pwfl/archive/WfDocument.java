package com.valdador.pwfl.archive;

import java.util.List;

/** A document of a class: its row of the class's index table pm_idx000&lt;classId&gt;, its (newest) file and index values. */
public class WfDocument {

    private final Long id;
    private final Long documentClassId;
    private final WfFile file;
    private final List<IndexInfo> indexes;

    public WfDocument(Long id, Long documentClassId, WfFile file, List<IndexInfo> indexes) {
        this.id = id;
        this.documentClassId = documentClassId;
        this.file = file;
        this.indexes = indexes;
    }

    public Long getId() {
        return id;
    }

    public Long getDocumentClassId() {
        return documentClassId;
    }

    public WfFile getFile() {
        return file;
    }

    public List<IndexInfo> getIndexes() {
        return indexes;
    }
}
