/*
 * Loads each requested package version's XPDL from the engine's repository within one repository
 * transaction, parses it and flattens its named elements into Property lines tagged with that
 * version. Keys come from XpdlKey, derived from the package key downward, and values are the
 * element names, with a null name written as "". One package's lines stay together, in the order
 * of the versions given.
 */
package com.valdador.pwfl.i18n.xpdl;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.xpdl.XMLInterfaceForJDK13;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.i18n.xpdl.helper.Property;

/**
 * Reads the package versions from the engine's XPDL repository and gives the names of their elements in the
 * default language, keyed by {@link XpdlKey}: the package, its participants, its processes, their participants
 * and their activities, in that order.
 */
@Service
public class TranslationResolver {

    private static final Logger log = LoggerFactory.getLogger(TranslationResolver.class);

    public List<Property> loadTranslations(List<PackageVersion> packageVersions) throws Exception {
        List<Property> properties = new LinkedList<>();
        // The repository persistence manager comes from TranslationUtils and the transaction from
        // the engine, and both are used for every version.
        RepositoryPersistenceManager repositoryManager = TranslationUtils.getRepositoryManagerByReflection();
        RepositoryTransaction transaction = Shark.getInstance().createRepositoryTransaction();
        try {
            XMLInterfaceForJDK13 xmlInterface = new XMLInterfaceForJDK13();
            for (PackageVersion packageVersion : packageVersions) {
                // The repository is addressed by package id and by version as text; for example,
                // version 3 is asked for as "3".
                byte[] xpdl = repositoryManager.getXPDL(transaction, packageVersion.getPackageId(),
                        String.valueOf(packageVersion.getVersion()));
                Package pkg = xmlInterface.openPackageFromStream(xpdl, true);
                addPackage(properties, pkg, Optional.of(packageVersion));
            }
            // Committed only after every version has been read and parsed; an empty list commits
            // without reading anything.
            transaction.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            transaction.rollback();
            throw e;
        } finally {
            // Released on success and on failure alike, after the commit or the rollback.
            transaction.release();
        }
        return properties;
    }

    /**
     * Appends the lines of one package in this order: the package's own name, its package-level
     * participants, then for each process the process name, that process's participants and its
     * activities. Each child key is built from its parent's XpdlKey.
     */
    private void addPackage(List<Property> properties, Package pkg, Optional<PackageVersion> packageVersion) {
        XpdlKey packageKey = XpdlKey.forPackage(pkg.getId());
        properties.add(new Property(packageKey.getKey(), StringUtils.defaultString(pkg.getName()), packageVersion));
        for (Participant participant : pkg.getParticipants().toElements()) {
            properties.add(new Property(packageKey.forParticipant(participant.getId()).getKey(),
                    StringUtils.defaultString(participant.getName()), packageVersion));
        }
        for (WorkflowProcess process : pkg.getWorkflowProcesses().toElements()) {
            XpdlKey processKey = packageKey.forProcess(process.getId());
            properties.add(new Property(processKey.getKey(), StringUtils.defaultString(process.getName()), packageVersion));
            for (Participant participant : process.getParticipants().toElements()) {
                properties.add(new Property(processKey.forParticipant(participant.getId()).getKey(),
                        StringUtils.defaultString(participant.getName()), packageVersion));
            }
            for (Activity activity : process.getActivities().toElements()) {
                properties.add(new Property(processKey.forActivity(activity.getId()).getKey(),
                        StringUtils.defaultString(activity.getName()), packageVersion));
            }
        }
    }
}
