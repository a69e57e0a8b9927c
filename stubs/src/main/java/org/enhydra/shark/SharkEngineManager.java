/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.SharkEngineManager (the engine is not served): the engine's
 * holder of its internal managers. As in the engine, getInstance() and getRepositoryPersistenceManager() are
 * not public, so the project's code reaches them by reflection. It holds only the repository manager.
 */
package org.enhydra.shark;

import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.repositorypersistence.FileSystemRepositoryPersistenceManager;

public class SharkEngineManager {

    private static SharkEngineManager instance;

    private final RepositoryPersistenceManager repositoryPersistenceManager = new FileSystemRepositoryPersistenceManager();

    private SharkEngineManager() {
    }

    static synchronized SharkEngineManager getInstance() {
        if (instance == null) {
            instance = new SharkEngineManager();
        }
        return instance;
    }

    RepositoryPersistenceManager getRepositoryPersistenceManager() {
        return repositoryPersistenceManager;
    }
}
