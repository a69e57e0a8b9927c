/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager
 * (the engine is not served): the engine's store of XPDL package versions. Only the members the project calls.
 */
package org.enhydra.shark.api.internal.repositorypersistence;

import java.util.List;

import org.enhydra.shark.api.RepositoryTransaction;

public interface RepositoryPersistenceManager {

    /** Ids of all packages in the repository. */
    List<String> getExistingXPDLIds(RepositoryTransaction t) throws RepositoryException;

    /** Versions (numeric strings, ascending) of one package. */
    List<String> getXPDLVersions(RepositoryTransaction t, String xpdlId) throws RepositoryException;

    /** The XPDL document of one package version. */
    byte[] getXPDL(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException;
}
