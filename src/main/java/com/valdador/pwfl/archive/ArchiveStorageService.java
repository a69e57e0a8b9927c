package com.valdador.pwfl.archive;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.valdador.pwfl.util.QueryExecutor;

/** The directories on disk that the archive stores files in. */
@Service
public class ArchiveStorageService {

    @Autowired
    private QueryExecutor qe;

    /** The directory of that id, null when there is none. */
    @Transactional
    public Directory getDirectory(Long id) {
        return (Directory) qe.getSession().get(Directory.class, id);
    }
}
