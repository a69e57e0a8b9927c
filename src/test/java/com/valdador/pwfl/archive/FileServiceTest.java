/*
 * Integration tests of the archive's file service, run against a started test application and its
 * database. Each test builds a fresh document class with its own storage directory and three
 * indexes, adds documents through DocumentService, then drives FileService. Results are checked in
 * service answers, on disk and in the database. startApplication sets the two shared service
 * handles, so it must run before any helper uses them. insert writes setup rows over plain JDBC;
 * documentClass reloads the class so those rows appear as DocumentClassIndex objects; indexId and
 * definition turn them into the index maps and DocumentDefinition objects that the services take.
 */
package com.valdador.pwfl.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;
import com.talrarex.test.TestApplication;
import com.valdador.pwfl.archive.exception.InvalidIndexValueException;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

/** A2: documents added through the archive's services and handled through the file service bean. */
public class FileServiceTest {

    /**
     * Shared by every test and set once in startApplication.
     */
    private static FileService files;
    private static DocumentService documents;

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start();
        files = ServiceFactory.getFileService();
        documents = ServiceFactory.getDocumentService();
    }

    /**
     * Runs an INSERT with the values bound in order (values[0] to parameter 1) and returns the new
     * row's id through PostgreSQL's RETURNING clause. The result of r.next() is not checked, so a
     * statement that yields no row fails on getLong instead of returning a value.
     */
    private static long insert(String sql, Object... values) throws Exception {
        try (Connection c = TestApplication.db(); PreparedStatement s = c.prepareStatement(sql + " RETURNING id")) {
            for (int i = 0; i < values.length; i++) {
                s.setObject(i + 1, values[i]);
            }
            ResultSet r = s.executeQuery();
            r.next();
            return r.getLong(1);
        }
    }

    /** A class in a fresh directory under target/, with a text, an integer and a date index. */
    private static DocumentClass documentClass(boolean compressing, boolean encoding) throws Exception {
        // Each class stores its files in its own new temporary directory below target, which is
        // resolved against the working directory. Files of one test therefore never collide with
        // another's, and the deletion checks can look at a single file path.
        File folder = Files.createTempDirectory(new File("target").toPath(), "archive").toFile();
        // The directory row is written by SQL and then loaded as an object through the storage
        // service, using its returned id.
        long dirId = insert("INSERT INTO pm_directories (name, path) VALUES ('A2', ?)", folder.getPath());
        DocumentClass dc = new DocumentClass();
        // nanoTime keeps the name unique across tests and runs. This matters because the class is
        // read back by name at the end.
        dc.setName("A2 " + System.nanoTime());
        dc.setDirectory(ServiceFactory.getArchiveStorageService().getDirectory(dirId));
        dc.setCompressing(compressing);
        dc.setEncoding(encoding);
        // Encoding classes get AES with a 128-bit key; plain ones get an empty algorithm and a key
        // length of 0.
        dc.setCipherAlgorithm(encoding ? "AES" : "");
        dc.setKeyLength(encoding ? 128L : 0L);
        ServiceFactory.getDocumentClassService().createDocumentClass(dc);
        // One index of each type is inserted straight into pm_docclass_index after the class
        // exists, because each row needs the class id.
        for (String[] index : new String[][] { { "Nazwa", "string" }, { "Numer", "integer" }, { "Data", "date" } }) {
            insert("INSERT INTO pm_docclass_index (docclass_id, name, type) VALUES (?, ?, ?)", dc.getId(), index[0],
                    index[1]);
        }
        // Reloaded by name with the indexes association, so that getIndexes holds the rows just
        // inserted by SQL, which dc does not.
        return ServiceFactory.getDocumentClassService().getDocumentClass(dc.getName(), "indexes");
    }

    /**
     * Searches by exact name. An unknown name throws with that name as the message, so a misspelt
     * index fails the test at once.
     */
    private static long indexId(DocumentClass dc, String name) {
        for (DocumentClassIndex index : dc.getIndexes()) {
            if (index.getName().equals(name)) {
                return index.getId();
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * Every definition uses the same file name umowa.txt. That is what lets a later addDocument
     * with newVersion true land on the existing document as its next version. indexes may be null.
     */
    private static DocumentDefinition definition(DocumentClass dc, String content, Map<Long, Object> indexes,
            boolean newVersion) {
        DocumentDefinition definition = new DocumentDefinition();
        definition.setDocumentClassId(dc.getId());
        definition.setFileName("umowa.txt");
        definition.setDescription("Umowa");
        definition.setUserName("admin");
        definition.setInputStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        definition.setIndexes(indexes);
        definition.setSaveAsNewVersion(newVersion);
        return definition;
    }

    /**
     * Reads a stored version back through the service, so any decompression or decryption applies,
     * and returns it as UTF-8 text.
     */
    private static String content(long fileId) throws Exception {
        try (InputStream in = files.getFileInputStream(fileId)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void documentWithIndexesNewVersionsCheckOutAndVersionChainDeletion() throws Exception {
        // A plain class, neither compressing nor encoding, so the bytes on disk can be compared
        // with the content directly.
        DocumentClass dc = documentClass(false, false);
        long name = indexId(dc, "Nazwa");
        long number = indexId(dc, "Numer");
        long date = indexId(dc, "Data");
        Map<Long, Object> indexes = new HashMap<Long, Object>();
        indexes.put(name, "Kowalski");
        // The integer index is given the String "7"; the assertions below expect it to be stored
        // and read back as the Long 7.
        indexes.put(number, "7");

        WfDocument doc = documents.addDocument(definition(dc, "wersja 1", indexes, false));
        long v1 = doc.getFile().getId();
        assertEquals("wersja 1", new String(Files.readAllBytes(new File(doc.getFile().getFullPath()).toPath()),
                StandardCharsets.UTF_8));
        assertEquals(1, files.getVersionForFile(v1).getVersion());
        // getIndexData keys each value by "idx000" followed by the index id; for example, index id
        // 15 gives the key idx00015.
        Map<String, Object> data = files.getIndexData(v1, dc.getId());
        assertEquals("Kowalski", data.get("idx000" + name));
        assertEquals(7L, data.get("idx000" + number));

        Map<Long, Object> change = new HashMap<Long, Object>();
        change.put(number, "42");
        change.put(date, "2024-01-02");
        // Only the number and date indexes are passed. The assertions below show that the change
        // is a merge, because the name index keeps Kowalski.
        files.changeFileIndexes(v1, change);
        data = files.getIndexData(v1, dc.getId());
        assertEquals(42L, data.get("idx000" + number));
        assertEquals("2024-01-02", data.get("idx000" + date).toString());
        assertEquals("Kowalski", data.get("idx000" + name));

        // the same name with a new version asked for: the document's next version, indexes kept
        WfDocument doc2 = documents.addDocument(definition(dc, "wersja 2", null, true));
        long v2 = doc2.getFile().getId();
        assertEquals(doc.getId(), doc2.getId());
        assertEquals(2, files.getVersionForFile(v2).getVersion());
        // After the new version, index data sit only on the newest file. v1 answers null while v2
        // still has 42, so the indexes moved rather than being copied.
        assertNull(files.getIndexData(v1, dc.getId()));
        assertEquals(42L, files.getIndexData(v2, dc.getId()).get("idx000" + number));
        assertEquals("wersja 2", content(v2));

        // checkOut marks v2 as being edited. checkIn then creates v3 from the new content and its
        // own indexes, and returns v2 to STATE_READY.
        files.checkOut(v2, "admin");
        assertEquals("STATE_EDIT", files.getVersionForFile(v2).getState());
        long v3 = files.checkIn(definition(dc, "wersja 3", Collections.<Long, Object>singletonMap(name, "Nowak"),
                false), v2, "poprawka");
        assertEquals("STATE_READY", files.getVersionForFile(v2).getState());
        assertEquals(3, files.getVersionForFile(v3).getVersion());
        assertEquals("Nowak", files.getIndexData(v3, dc.getId()).get("idx000" + name));
        assertEquals("wersja 3", content(v3));

        // deleting version 2 drops versions 2 and 3; version 1 is the newest again and holds the document
        String v3Path = files.getFile(v3).getFullPath();
        files.deleteFile(v2);
        assertNull(files.getFile(v2));
        assertNull(files.getFile(v3));
        assertFalse(new File(v3Path).exists());
        assertEquals(v1, files.getVersionForFile(v1).getNewestFile().getId().longValue());
        // The document is now found through v1, so the document row points at the remaining
        // version.
        assertEquals(doc.getId(), FinderFactory.getDocumentFinder().findByFileId(v1, dc.getId()).getId());

        // deleting the first version drops the whole document
        files.deleteFile(v1);
        assertNull(files.getFile(v1));
        assertNull(documents.getDocument(dc.getId(), doc.getId()));
    }

    @Test
    public void attachmentsFollowTheNewestVersionAndActionsDependOnTheUploader() throws Exception {
        DocumentClass dc = documentClass(false, false);
        // Attached while its only version is v1; the later v2 shows whether the attachment follows
        // the newest version.
        WfDocument doc = documents.addDocument(definition(dc, "a", null, false));
        documents.attachDocumentToProcess(doc, "admin", "proc_a2", "act_a2");
        long v2 = documents.addDocument(definition(dc, "b", null, true)).getFile().getId();
        List<WfDocument> attached = FinderFactory.getDocumentFinder().getDocumentsFromProcess("proc_a2", new String[0]);
        assertEquals(1, attached.size());
        assertEquals(v2, attached.get(0).getFile().getId().longValue());

        WfFile file = files.getFile(v2);
        // admin added the file and gets DETACH besides SHOW and CHANGE. Any other user gets only
        // SHOW and CHANGE, in that order.
        assertEquals(Arrays.asList(FileAction.SHOW, FileAction.DETACH, FileAction.CHANGE),
                files.getFileActions("admin", file));
        assertEquals(Arrays.asList(FileAction.SHOW, FileAction.CHANGE), files.getFileActions("other", file));

        // Detaching by file id from the activity it was attached in leaves the process with no
        // documents.
        files.detachFilesFromActivity(Collections.singletonList(v2), "proc_a2", "act_a2");
        assertTrue(FinderFactory.getFileFinder().getDocumentsFromProcess("proc_a2", new String[0]).isEmpty());
    }

    @Test
    public void compressedAndEncryptedFilesReadBackAndBadIndexValuesAreRefused() throws Exception {
        // The class both compresses and encodes. The stored bytes must therefore differ from the
        // plain text, while the service's stream must return the text unchanged.
        DocumentClass dc = documentClass(true, true);
        WfDocument doc = documents.addDocument(definition(dc, "tajna tresc", null, false));
        byte[] stored = Files.readAllBytes(new File(doc.getFile().getFullPath()).toPath());
        assertFalse(Arrays.equals("tajna tresc".getBytes(StandardCharsets.UTF_8), stored));
        assertArrayEquals("tajna tresc".getBytes(StandardCharsets.UTF_8),
                IOUtils.toByteArray(files.getFileInputStream(doc.getFile().getId())));

        // convertIndexTypes accepts dates only as yyyy-MM-dd. 02.01.2024 must raise
        // InvalidIndexValueException naming the Data index; if nothing is thrown, fail ends the
        // test.
        try {
            files.convertIndexTypes(Collections.<Long, Object>singletonMap(indexId(dc, "Data"), "02.01.2024"),
                    dc.getId());
            fail("a date not in yyyy-MM-dd is refused");
        } catch (InvalidIndexValueException e) {
            assertEquals("Data", e.getIndex().getName());
        }
    }

    @Test
    public void plainJdbcIndexesAreFoundByNameAndWrittenAsTheirTypes() throws Exception {
        DocumentClass dc = documentClass(false, false);
        WfDocument doc = documents.addDocument(definition(dc, "c", null, false));
        // DBManagement is the JDBC path, and it takes class and index ids as Strings. Looking up a
        // name that has no row gives null.
        IndexTable number = new DBManagement().getIndexByNameInDocClass(dc.getId().toString(), "Numer");
        assertEquals("integer", DBManagement.getIndex(number.getId().toString()).getIndexType());
        assertNull(new DBManagement().getIndexByNameInDocClass(dc.getId().toString(), "Brak"));

        // Keys are index ids as Strings. Numer gets "15", Data gets a yyyy-MM-dd text and Nazwa
        // gets a Long, so the assertions check all three conversions: 15L, a date that prints as
        // 2025-03-04, and the text "12".
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put(number.getId().toString(), "15");
        values.put(String.valueOf(indexId(dc, "Data")), "2025-03-04");
        values.put(String.valueOf(indexId(dc, "Nazwa")), 12L);
        assertTrue(DBManagement.UpdateIndeciesToDB(values, dc.getId().toString(), doc.getId().toString()));
        Map<String, Object> data = files.getIndexData(doc.getFile().getId(), dc.getId());
        assertEquals(15L, data.get("idx000" + number.getId()));
        assertEquals("2025-03-04", data.get("idx000" + indexId(dc, "Data")).toString());
        assertEquals("12", data.get("idx000" + indexId(dc, "Nazwa")));

        // The same map is reused with only the number replaced by non-numeric text; the update
        // must then report false rather than throw.
        values.put(number.getId().toString(), "pietnascie");
        assertFalse(DBManagement.UpdateIndeciesToDB(values, dc.getId().toString(), doc.getId().toString()));
    }

    @Test
    public void fileIndexesOfAnIndexWhoseIdHoldsThreeZeros() throws Exception {
        DocumentClass dc = documentClass(false, false);
        // The id is the next sequence value times 1000, so it ends in 000; for example, value 7
        // gives 7000, whose key in getIndexData's form would be idx0007000. getFileIndexes must
        // still map T1 back to the full id.
        long id = insert("INSERT INTO pm_docclass_index (id, docclass_id, name, type) "
                + "VALUES (nextval('pm_docclass_index_id_seq') * 1000, ?, 'Tysiac', 'string')", dc.getId());
        long fileId = documents.addDocument(definition(dc, "d", Collections.<Long, Object>singletonMap(id, "T1"), false))
                .getFile().getId();
        // getFileIndexes is called on the FileServiceImpl behind the Spring proxy. That bypasses
        // the proxy's advice, so TransactionTemplate supplies the transaction around the call.
        FileServiceImpl service = (FileServiceImpl) ((Advised) files).getTargetSource().getTarget();
        Map<Long, Object> indexes = new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class))
                .execute(status -> service.getFileIndexes(fileId, dc.getId()));
        assertEquals("T1", indexes.get(id));
    }

    @Test
    public void datesConvertRightInConcurrentRequests() throws Exception {
        DocumentClass dc = documentClass(false, false);
        List<Long> dates = new ArrayList<Long>();
        // Twenty date indexes mean that each conversion call converts many dates, so the threads
        // overlap inside it.
        for (int i = 0; i < 20; i++) {
            dates.add(insert("INSERT INTO pm_docclass_index (docclass_id, name, type) VALUES (?, ?, 'date')", dc.getId(),
                    "Data" + i));
        }
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> answers = new ArrayList<Future<String>>();
        for (int t = 0; t < 4; t++) {
            // Each thread gets its own date: t 0 gives 2010-01-10 and t 3 gives 2013-04-13.
            String value = "201" + t + "-0" + (t + 1) + "-1" + t;
            Map<Long, Object> values = new HashMap<Long, Object>();
            dates.forEach(id -> values.put(id, value));
            // Each task converts its map 50 times and formats every result back with a new
            // SimpleDateFormat, since that class is not thread-safe. The first mismatch is
            // returned as text, so the assertion below shows it.
            answers.add(pool.submit(() -> {
                for (int i = 0; i < 50; i++) {
                    for (Object converted : files.convertIndexTypes(values, dc.getId()).values()) {
                        if (!value.equals(new SimpleDateFormat("yyyy-MM-dd").format(converted))) {
                            return value + " became " + converted;
                        }
                    }
                }
                return value;
            }));
        }
        for (int t = 0; t < 4; t++) {
            // get() waits for the task and rethrows any exception it threw, wrapped in
            // ExecutionException, which fails the test.
            assertEquals("201" + t + "-0" + (t + 1) + "-1" + t, answers.get(t).get());
        }
        pool.shutdown();
    }
}
