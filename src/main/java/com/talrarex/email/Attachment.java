/*
 * Pairs a file path with a file name for one attachment of a buffered mail; both values are set
 * once in the constructor and never change.
 */
package com.talrarex.email;

/** A file sent with a buffered mail. */
public class Attachment {

    private final String filePath;
    private final String fileName;

    public Attachment(String filePath, String fileName) {
        this.filePath = filePath;
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }
}
