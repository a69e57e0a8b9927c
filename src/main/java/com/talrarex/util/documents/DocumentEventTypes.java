package com.talrarex.util.documents;

/** Events of the archive on which a document class's actions run (the actions' source). */
public enum DocumentEventTypes {
    NEW_DOCUMENT_IN_ARCHIVE
}
