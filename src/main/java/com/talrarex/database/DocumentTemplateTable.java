package com.talrarex.database;

/** A document template (pm_document_templates): the path of its file. */
public class DocumentTemplateTable {

    private final String templatePath;

    public DocumentTemplateTable(String templatePath) {
        this.templatePath = templatePath;
    }

    public String getTemplatePath() {
        return templatePath;
    }
}
