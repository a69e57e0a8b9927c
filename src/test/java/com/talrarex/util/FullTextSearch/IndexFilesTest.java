/*
 * Tests the full-text index upkeep of the Lucene timer and of IndexFiles.deleteAllLockFile against
 * the running test application. Each test makes fresh document classes through docClass, which
 * sets the class's indexed-files sequence and empties its index folder. The test then runs the
 * code and checks the sequences and index files.
 */
package com.talrarex.util.FullTextSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.test.StartTimers;
import com.talrarex.test.TestApplication;

/** S6: full-text index upkeep. */
public class IndexFilesTest {

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start();
    }

    /** A new document class whose sequence stands at the value given; returns its index path. */
    private static DocClassTable docClass(long indexedFiles) throws Exception {
        try (Connection c = TestApplication.db(); Statement s = c.createStatement()) {
            // The name carries System.nanoTime so each call inserts a distinct class. The code
            // relies on a sequence named ssequencer_indexedfiles_<id> existing once the row is in,
            // and setval moves that sequence to the count given.
            ResultSet r = s.executeQuery("INSERT INTO pm_docclass (name) VALUES ('S6 " + System.nanoTime() + "') RETURNING id");
            r.next();
            long id = r.getLong(1);
            s.executeQuery("SELECT setval('ssequencer_indexedfiles_" + id + "', " + indexedFiles + ")").close();
            DocClassTable docClass = new DocClassTable(id, null, null);
            // the database is made anew for a run, the index folders are not
            FileUtils.deleteDirectory(new File(docClass.getDocClassIndexPath()));
            return docClass;
        }
    }

    @Test
    public void luceneTimerResetsASequenceOver10000AndOptimizesTheIndex() throws Exception {
        // 10001 lies just over 10000 and 10000 exactly at it, and the assertions expect only the
        // busy class to be reset, so the limit is exclusive.
        DocClassTable busy = docClass(10001);
        DocClassTable quiet = docClass(10000);
        try (IndexWriter writer = new IndexWriter(FSDirectory.open(Paths.get(busy.getDocClassIndexPath())),
                new IndexWriterConfig())) {
            // Committing between the two documents leaves two segments once the writer commits the
            // second on close, so a single leaf after the timer shows the index was merged without
            // losing either document.
            writer.addDocument(new Document());
            writer.commit();
            writer.addDocument(new Document());
        }

        StartTimers.run("createLuceneIndexTimer");

        assertEquals(0, DBManagement.getCurrentSequenceValue("ssequencer_indexedfiles_" + busy.getId()));
        assertEquals(10000, DBManagement.getCurrentSequenceValue("ssequencer_indexedfiles_" + quiet.getId()));
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(busy.getDocClassIndexPath())))) {
            assertEquals(1, reader.leaves().size());
            assertEquals(2, reader.numDocs());
        }
    }

    @Test
    public void deleteAllLockFileRemovesAStaleWriteLock() throws Exception {
        File lock = new File(docClass(1).getDocClassIndexPath(), "write.lock");
        // docClass has just deleted this folder, so both calls have to create it anew and return
        // true.
        assertTrue(lock.getParentFile().mkdirs() && lock.createNewFile());

        IndexFiles.deleteAllLockFile();

        assertFalse(lock.exists());
    }
}
