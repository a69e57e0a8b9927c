/*
 * Fills an HTML template read as UTF-8 by replacing marker-delimited variable names with the
 * variables' text. It renders the result into an in-memory PDF through iText's simple HTML parser.
 * It then resolves the target document class and any requested index values, and adds the PDF
 * through the archive's document service. Exceptions propagate to the caller, so a template or
 * rendering failure stores nothing.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.html.simpleparser.StyleSheet;
import com.lowagie.text.pdf.PdfWriter;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;

/**
 * Makes a PDF from a document template (an HTML file) filled with process variables and stores it in a
 * document class of the archive.
 */
public class PrepeareDoc {

    /**
     * Fills the template: each variable written between two variablesMarker characters (e.g. @klient@) becomes
     * its value. The PDF "<process id>.pdf" is stored in the class with the documentIndices ("index
     * name=value"). Returns the stored file's id.
     */
    public static Long createPdfAndSaveInArchive(String templatePath, String docClassName, Map<String, Object> vars,
            String processId, Map<String, Object> optionalParameters) throws Exception {
        // The marker is used on both sides of each name. With marker "@" and vars {klient="A"},
        // "@klient@" becomes "A".
        String marker = (String) optionalParameters.get("variablesMarker");
        String text = FileUtils.readFileToString(new File(templatePath), StandardCharsets.UTF_8);
        for (Map.Entry<String, Object> var : vars.entrySet()) {
            // A null value becomes an empty string. A placeholder whose name is not among the vars
            // stays in the text unchanged.
            text = text.replace(marker + var.getKey() + marker, var.getValue() == null ? "" : var.getValue().toString());
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document document = new Document();
        // The writer must be attached before open(), so that the elements added afterwards are
        // written into the byte buffer.
        PdfWriter.getInstance(document, pdf);
        document.open();
        StyleSheet style = new StyleSheet();
        // Body text uses the base font Helvetica with the Cp1250 (Central European) encoding,
        // which decides which characters the font can show.
        style.loadTagStyle("body", "face", "Helvetica");
        style.loadTagStyle("body", "encoding", "Cp1250");
        for (Object element : HTMLWorker.parseToList(new StringReader(text), style)) {
            document.add((Element) element);
        }
        // close() finishes the PDF; the buffer is read only after this, when the definition's
        // input stream is built.
        document.close();

        DBManagement dbm = new DBManagement();
        DocClassTable docClass = dbm.getDocClassByName(docClassName);
        Map<Long, Object> indexes = new HashMap<Long, Object>();
        String[] documentIndices = (String[]) optionalParameters.get("documentIndices");
        if (documentIndices != null) {
            for (String index : documentIndices) {
                // The limit of 2 keeps any further "=" inside the value: "nr=A=1" gives the name
                // "nr" and the value "A=1".
                String[] nameValue = index.split("=", 2);
                IndexTable it = dbm.getIndexByNameInDocClass(docClass.getId().toString(), nameValue[0]);
                // Index names that the class does not have are skipped silently.
                if (it != null) {
                    indexes.put(it.getId(), nameValue[1]);
                }
            }
        }
        DocumentDefinition definition = new DocumentDefinition();
        definition.setDocumentClassId(docClass.getId());
        // Both the file name and the description are the process id plus ".pdf", and the document
        // is stored under the user name "admin".
        definition.setFileName(processId + ".pdf");
        definition.setDescription(processId + ".pdf");
        definition.setUserName("admin");
        definition.setInputStream(new ByteArrayInputStream(pdf.toByteArray()));
        definition.setIndexes(indexes);
        WfDocument stored = ServiceFactory.getDocumentService().addDocument(definition);
        // The result is the id of the stored file, not of the WfDocument.
        return stored.getFile().getId();
    }
}
