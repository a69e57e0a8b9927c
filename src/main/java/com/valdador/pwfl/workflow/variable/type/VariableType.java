/*
 * Lists the kinds of process variables and maps each to the WorkflowDataColumn that stores its
 * value, with UNKNOWN mapped to null. getVariableType works out the kind for an XPDL DataField.
 * The presence of a DATA_CHOOSER extended attribute decides first, then the value of a SUBTYPE
 * attribute, and otherwise the name of the field's basic data type. That name must match a
 * constant's name exactly.
 */
package com.valdador.pwfl.workflow.variable.type;

import java.beans.ConstructorProperties;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa reprezentująca typy zmiennych procesów.
 *
 */
public enum VariableType {
    STRING(WorkflowDataColumn.variablevaluevchar),
    INTEGER(WorkflowDataColumn.variablevaluelong),
    FLOAT(WorkflowDataColumn.variablevaluedbl),
    AMOUNT(WorkflowDataColumn.variablevaluedbl),
    DATE(WorkflowDataColumn.variablevaluevchar),
    DATETIME(WorkflowDataColumn.variablevaluevchar),
    BOOLEAN(WorkflowDataColumn.variablevaluebool),
    TEXTAREA(WorkflowDataColumn.variablevaluevchar),
    CHECKBOX(WorkflowDataColumn.variablevaluevchar),
    RADIOBUTTON(WorkflowDataColumn.variablevaluevchar),
    LISTBOX(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_EDIT(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_FILTER(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_FILTER_EDIT(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_EDIT_NO_FILTER(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_LAZY(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_FILTER_NO_LAZY(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_LAZY_NO_FILTER(WorkflowDataColumn.variablevaluevchar),
    USERLIST(WorkflowDataColumn.variablevaluevchar),
    DATA_CHOOSER(WorkflowDataColumn.variablevaluevchar),
    UNKNOWN(null);

    private static final Logger log = LoggerFactory.getLogger(VariableType.class);
    /**
     * Several kinds share a column: FLOAT and AMOUNT both use the double column, and most choice
     * and text kinds use the varchar column.
     */
    private WorkflowDataColumn workflowDataColumn;

    public static VariableType getVariableType(DataField dataField) {
        ExtendedAttributes extAttrs = dataField.getExtendedAttributes();
        // The attribute only has to be present, and this check comes before SUBTYPE, so a
        // DATA_CHOOSER field ignores its subtype.
        if(ExtAttrUtils.hasExtAttr(extAttrs, "DATA_CHOOSER")){
            return DATA_CHOOSER;
        }
        ExtendedAttribute subtypeAttr = extAttrs.getFirstExtendedAttributeForName("SUBTYPE");
        // SUBTYPE overrides the basic type, so a FLOAT field with SUBTYPE AMOUNT is reported as
        // AMOUNT and gets the two-decimal amount display.
        String variableType = (subtypeAttr != null) ? subtypeAttr.getVValue()
                : dataField.getDataType().getDataTypes().getBasicType().getType();

        try {
            // valueOf is case-sensitive. A name matching no constant is logged at info level and
            // mapped to UNKNOWN rather than failing the caller.
            return valueOf(variableType);
        } catch (IllegalArgumentException e) {
            log.info("Nieznany typ zmiennej: {}", variableType);
            return UNKNOWN;
        }
    }

    @ConstructorProperties({"workflowDataColumn"})
    VariableType(WorkflowDataColumn workflowDataColumn) {
        this.workflowDataColumn = workflowDataColumn;
    }

    public WorkflowDataColumn getWorkflowDataColumn() {
        return workflowDataColumn;
    }
}
