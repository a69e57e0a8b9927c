/*
 * Describes a report that ReportExecutor runs: a sortable result query, a separate count query,
 * the column names to read and their display names.
 */
package com.talrarex.util.reports;

import com.talrarex.struts.form.FilterVariableForm;

import java.util.List;

import org.apache.struts.action.DynaActionForm;

public interface Report {

    String query(int sortDirection, String sortProperty);

    String countQuery();

    String showFormOnResult();

    String canFilterResult();

    String name();

    FilterVariableForm[] filterVariables(FilterVariableForm[] filterVariables);

    String variableViewName(String variableName);

    List<String> names();

    long save(DynaActionForm headerForm);

    void fulfill(DynaActionForm headerForm);

    String description();
    
    ReportType getType();
    
    /**
     * Only VIEW reports get the extra per-column formatting in ReportExecutor.
     */
    public static enum ReportType {
        SQL, VIEW;
    }
    
    

}
