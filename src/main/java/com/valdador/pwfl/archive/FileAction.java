package com.valdador.pwfl.archive;

/** What a user may do with a file attached to a process. */
public enum FileAction {
    SHOW, DETACH, CHANGE
}
