package com.valdador.pwfl.archive;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.talrarex.util.documents.DocumentEventTypes;

/** Runs the actions that a document's class has for an archive event. */
@Service
public class DocumentClassActionService {

    private static Logger log = Logger.getLogger(DocumentClassActionService.class);

    @Autowired
    private DocumentClassActionFinder dcas;

    /**
     * Runs the class's actions whose source is the event. No action type of the platform is run on an archive
     * event, so each action found is reported in the log as not run.
     */
    @Transactional
    public void executeArchiveActions(WfDocument document, DocumentEventTypes event) {
        List<DocumentClassAction> actions = dcas.findByDocumentClassAndSource(document.getDocumentClassId(),
                event.name());
        for (DocumentClassAction action : actions) {
            log.warn("Nieobslugiwany typ akcji " + action.getType() + " (id " + action.getId() + ") dla zdarzenia "
                    + event + ", dokument " + document.getId());
        }
    }
}
