package com.talrarex.util.FullTextSearch;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/** Upkeep of the document classes' full-text (Lucene) indexes. */
public class IndexFiles {
    private static Logger logger = Logger.getLogger(IndexFiles.class);

    /** Merges the index in the directory into one segment. */
    public static void optimize(String indexPath) throws IOException {
        try (Directory directory = FSDirectory.open(Paths.get(indexPath));
                IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig())) {
            writer.forceMerge(1);
        }
        logger.info("Zoptymalizowano indeks " + indexPath);
    }

    /** Removes the write locks that a stopped application left in the document classes' index directories. */
    public static void deleteAllLockFile() throws SQLException {
        for (DocClassTable docClass : new DBManagement().GetAllDocClasses()) {
            File lock = new File(docClass.getDocClassIndexPath(), IndexWriter.WRITE_LOCK_NAME);
            if (lock.exists()) {
                if (lock.delete()) {
                    logger.info("Usunieto lock " + lock.getPath());
                } else {
                    logger.error("Nie mozna usunac locka " + lock.getPath());
                }
            }
        }
    }
}
