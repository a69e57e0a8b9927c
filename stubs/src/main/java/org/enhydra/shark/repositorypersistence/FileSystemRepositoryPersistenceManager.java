/*
 * Stand-in for Enhydra Shark's repository persistence manager (the engine is not served): the engine's store of
 * XPDL package versions, read from the XPDL repository folder.
 *
 * Layout of the folder (XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH, which the project resolves at start
 * from the engine setting XPDLRepositoryPath against the folder of the engine settings file):
 *   <folder>/<any name>.xpdl   one XPDL document (XML) = one version of the package that its root element's
 *                              Id attribute names.
 * The versions of a package are numbered 1, 2, ... in the order of its files' names, so a package held in one
 * file has the single version "1", and putting a file that sorts after it adds version "2".
 */
package org.enhydra.shark.repositorypersistence;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryException;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.xpdl.XMLUtil;

import com.talrarex.util.XpdlPackageManager;

public class FileSystemRepositoryPersistenceManager implements RepositoryPersistenceManager {

    @Override
    public List<String> getExistingXPDLIds(RepositoryTransaction t) throws RepositoryException {
        return new ArrayList<String>(readRepository().keySet());
    }

    @Override
    public List<String> getXPDLVersions(RepositoryTransaction t, String xpdlId) throws RepositoryException {
        List<String> versions = new ArrayList<String>();
        List<File> files = readRepository().get(xpdlId);
        if (files != null) {
            for (int i = 1; i <= files.size(); i++) {
                versions.add(String.valueOf(i));
            }
        }
        return versions;
    }

    @Override
    public byte[] getXPDL(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException {
        List<File> files = readRepository().get(xpdlId);
        int version = Integer.parseInt(xpdlVersion);
        if (files == null || version < 1 || version > files.size()) {
            throw new RepositoryException("No XPDL " + xpdlId + " version " + xpdlVersion, null);
        }
        try {
            return Files.readAllBytes(files.get(version - 1).toPath());
        } catch (IOException e) {
            throw new RepositoryException("Cannot read XPDL " + xpdlId + " version " + xpdlVersion, e);
        }
    }

    /** The files of each package, in the order of their names. */
    private Map<String, List<File>> readRepository() throws RepositoryException {
        Map<String, List<File>> packages = new LinkedHashMap<String, List<File>>();
        File[] files = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH).listFiles();
        if (files == null) {
            return packages;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".xpdl")) {
                try {
                    String id = XMLUtil.parse(Files.readAllBytes(file.toPath())).getDocumentElement().getAttribute("Id");
                    List<File> versions = packages.get(id);
                    if (versions == null) {
                        versions = new ArrayList<File>();
                        packages.put(id, versions);
                    }
                    versions.add(file);
                } catch (Exception e) {
                    throw new RepositoryException("Cannot read XPDL file " + file, e);
                }
            }
        }
        return packages;
    }
}
