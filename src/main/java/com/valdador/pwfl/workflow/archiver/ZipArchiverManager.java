/*
 * Wraps a file's stream in GZIP only when the file's document class compresses, and otherwise
 * returns the stream unchanged. Reading must see the same class setting as writing did, or the
 * bytes come back still compressed or fail to decompress.
 */
package com.valdador.pwfl.workflow.archiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.valdador.pwfl.archive.WfFile;

/** The files of a compressing document class lie on disk in GZIP form. */
public class ZipArchiverManager {

    public static InputStream uncompress(InputStream in, WfFile file) throws IOException {
        return file.getDocumentClass().isCompressing() ? new GZIPInputStream(in) : in;
    }

    public static OutputStream compress(OutputStream out, WfFile file) throws IOException {
        // The GZIP trailer is written only when the returned stream is finished or closed.
        return file.getDocumentClass().isCompressing() ? new GZIPOutputStream(out) : out;
    }
}
