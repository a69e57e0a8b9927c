/*
 * Scheduled task that writes one template version name into the XML file of every stored template.
 * setTemplateVersionToAllTemplates turns the task parameter into a TemplateVersion and accepts
 * only the two PDFBOX constants. It passes the accepted version to setVersionToAll, which fetches
 * all templates and calls setVersion on each one. setVersion finds the template's file through the
 * file service, sets the version attribute on the root element and saves the XML back to the same
 * path. A failure on one template is logged with its id and the loop goes on.
 */
package com.talrarex.PlusEFaktura.util.PlannedExternalTask;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.TemplateVersion;
import com.talrarex.PlusEFaktura.util.XMLAnalyzer;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.xpdl.Templates;
import com.talrarex.PlusEFaktura.util.xpdl.TemplatesManager;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Date;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Ustawia wersje dla wszystkich szablonow.
 *
 */
public class TemplateVersionSetter {

    public static Logger log = Logger.getLogger(TemplateVersionSetter.class);

    @AdvancedTask(name = "SetTemplateVersion", description = "SetTemplateVersion_desc",
            cancelable = false, translator = AdvancedTask.Translator.I18NCUSTOM)
    public static void setTemplateVersionToAllTemplates(@TaskParam(name = "templateVersion",
            description = "templateVersion_desc") String version) {

        log.info("**************** setTemplateVersionToAllTemplates(templateVersion="+version+") *****************");

        long startTime = (new java.util.Date()).getTime();        

        try {
            // If this returns null for an unknown name, the switch below throws
            // NullPointerException, which the generic catch logs as an error.
            TemplateVersion templateVersion = TemplateVersion.getTemplateVersionByName(version);

            switch(templateVersion) {
                case PDFBOX_0_7_3:
                case PDFBOX_1_7_1:
                    setVersionToAll(templateVersion);
                    break;
                default:
                    // Any other constant is rejected before any template file is touched.
                    throw new PlusEFakturaException("Nierozpoznana wersja szablonow: "+version);
            }            
            
        } catch (PlusEFakturaException e) {
            log.warn(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        long stopTime = (new java.util.Date()).getTime();
        log.info("Czas wykonania zadania ustawiania wersji dla szablonow: "+PlusEFakturaTools.moduleDuration(stopTime-startTime));
    }

    /**
     * Ustawia wersję dla wszystkich szablonow.
     *
     * @throws HibernateException
     * @throws Exception
     */
    private static void setVersionToAll(TemplateVersion templateVersion) throws HibernateException, Exception {
        List<Templates> templates = TemplatesManager.getAllTemplates();
        
        // isNotEmpty treats null as empty, so a null list also ends in the "not found" log entry.
        if(CollectionUtils.isNotEmpty(templates)) {
            log.info("Znaleziono "+templates.size()+" szablonow");

            for(Templates template : templates) {
                // Each template gets its own try block, so one failing template does not stop the
                // rest, and templates already saved stay changed.
                try{
                    TemplateVersionSetter.setVersion(template, templateVersion);
                } catch(Exception e) {
                    log.error("Wystapil blad podczas ustawiania wersji dla szablonu o id "+template.getId());
                    log.error(e.getMessage(), e);
                }
            }
        } else {
            log.info("Nie znaleziono szablonow");
        }              
    }

    /**
     * Ustawia wersję <templateVersion> w pliku xml szablonu <template>.
     *
     * @param template
     * @param templateVersion
     * @throws TransformerException
     */
    private static void setVersion(Templates template, TemplateVersion templateVersion) throws TransformerException {
        // wczytanie xml
        long fileId = template.getFileId();
        FileService fileService = ServiceFactory.getFileService();
        WfFile file = fileService.getFile(fileId);

        // A template whose file is not found is skipped with no log entry.
        if(file != null) {
            String path = file.getFullPath();
            Document doc = XMLAnalyzer.getXMLFile(path);
            // normalize merges adjacent text nodes in the DOM before the root is edited and saved.
            doc.getDocumentElement().normalize();
                        
            Element root = doc.getDocumentElement();
            // This overwrites any existing version attribute, so running the task twice with
            // different versions leaves only the last one.
            root.setAttribute("version", templateVersion.getName());

            //zapisanie pliku xml
            XMLAnalyzer.saveXML(doc, path);
        }
    }
}
