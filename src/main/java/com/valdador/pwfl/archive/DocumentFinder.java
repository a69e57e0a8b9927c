package com.valdador.pwfl.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/** Finds documents: the rows of the classes' index tables with their files and index values. */
@Repository
public class DocumentFinder {

    @Autowired
    private FileService fileService;

    @Autowired
    private FileFinder fileFinder;

    @Autowired
    private DocumentClassIndexFinder dcis;

    /** The document whose (newest) file that is, null when the class's index table has no row for it. */
    @Transactional
    public WfDocument findByFileId(Long fileId, Long classId) {
        Map<String, Object> data = fileService.getIndexData(fileId, classId);
        if (data == null) {
            return null;
        }
        List<IndexInfo> indexes = new ArrayList<IndexInfo>();
        for (Object index : dcis.findByDocumentClass(classId)) {
            DocumentClassIndex dci = (DocumentClassIndex) index;
            indexes.add(new IndexInfo(dci.getId(), dci.getName(), data.get("idx000" + dci.getId())));
        }
        return new WfDocument((Long) data.get("id"), classId, fileService.getFile(fileId, "documentClass"), indexes);
    }

    /** The documents whose files are attached to the process or its activities. */
    @Transactional
    public List<WfDocument> getDocumentsFromProcess(String processId, String[] joins) {
        List<WfDocument> documents = new ArrayList<WfDocument>();
        for (WfFile file : fileFinder.getDocumentsFromProcess(processId, joins)) {
            WfDocument document = findByFileId(file.getId(), file.getDocumentClass().getId());
            if (document != null) {
                documents.add(document);
            }
        }
        return documents;
    }
}
