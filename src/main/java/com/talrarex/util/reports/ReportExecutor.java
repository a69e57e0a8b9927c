/*
 * Runs a Report and turns its rows into display-ready ReportResult objects. execute runs the
 * report's query for one page, reads each named column from every row and formats its value. VIEW
 * reports first go through evaluateViewBasedReportResults, which applies process data fields,
 * localized process names, state names, and deadline and date rules. Anything those rules do not
 * handle falls back to plain text or decimal formatting. A second count query supplies the total
 * record number for paging.
 */
package com.talrarex.util.reports;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.Notifications;
import com.talrarex.util.ReportResult;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;
import com.valdador.pwfl.workflow.variable.format.DisplayValueBuilder;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class ReportExecutor {
    private static final Logger log = LoggerFactory.getLogger(ReportExecutor.class);
    /**
     * One formatter per thread, since SimpleDateFormat is not thread-safe.
     */
    private static final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    /**
     * Both beans are looked up once, when the class is initialized, and are shared by all
     * instances.
     */
    private static DisplayValueBuilder displayValueBuilder = SpringContext.getBean(DisplayValueBuilder.class);
    private static VariableTypeResolver variableTypeResolver = SpringContext.getBean(VariableTypeResolver.class);
    /**
     * The locale is taken when the executor is created, so labels use the locale current at
     * construction, not at execute time.
     */
    private I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
    private Report report;
    private DecimalFormat decimalFormatter;
    
    /**
     * Per-instance cache from a process definition id to its XPDL data fields, keyed by
     * lower-cased field id so the keys match the lower-cased column names in execute; at most 1000
     * definitions are kept.
     */
    private LoadingCache<String, Map<String, DataField>> processesFieldsCache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .build(new CacheLoader<String, Map<String, DataField>>() {
                @Override
                public Map<String, DataField> load(String processDefId) {
                    Map<String, DataField> fields = Maps.newHashMap();
                    DataFields xmlFields = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId)
                            .getWorkflowProcess(processDefId).getDataFields();
                    for (int i=0; i<xmlFields.size(); i++) {
                        DataField field = (DataField) xmlFields.get(i);
                        fields.put(field.getId().toLowerCase(), field);
                    }
                    return fields;
                }
    });

    public ReportExecutor(Report report) {
        this.report = report;
        
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        // Only the first character of the configured separator is used. The "#" pattern gives no
        // grouping and at most 16 fraction digits, so 1234.5 with separator ',' shows as "1234,5"
        // and 2.0 shows as "2".
        otherSymbols.setDecimalSeparator(SystemProperties.getString(DefinedSystemParameter.DECIMAL_SEPARATOR).charAt(0));
        decimalFormatter = new DecimalFormat("#", otherSymbols);
        decimalFormatter.setMaximumFractionDigits(16);
    }

    public ReportResults execute(int sortDirection, String sortProperty, int start, int limit) {
        log.debug("Executing report...");
        String sQuery = report.query(sortDirection, sortProperty);
        log.debug("Report query: " + sQuery);        
        SimpleQuery simpleQuery = new SimpleQuery(sQuery);
        // start and limit page the rows; the count query below does not depend on them.
        List<Map<String, Object>> reportResult = simpleQuery.list(start, limit);
        ArrayList<ReportResult> results = Lists.newArrayList();
        List<String> vars = report.names();

        for (Map<String, Object> resultRow : reportResult) {
            ReportResult result = new ReportResult();
            for (String name : vars) {
                // The cache keys, getResultValue and the name tests in
                // evaluateViewBasedReportResults all rely on this lower-casing.
                name = name.toLowerCase();
                Object value = getResultValue(resultRow, name);
                if (report.getType() == Report.ReportType.VIEW) {
                    // When evaluated is true, the variable has already been added with its
                    // formatted value and type, so the generic addition below is skipped.
                    boolean evaluated = evaluateViewBasedReportResults(name, value, resultRow, result);
                    if (evaluated) {
                        continue;
                    }
                }
                String displayValue = value == null ? "" : value.toString();
                // Double, BigDecimal and Float values go through decimalFormatter; other types
                // keep their toString text, and null becomes "".
                if (doubleValue(value)) {
                    displayValue = decimalFormatter.format(value);
                }
                result.addVariable(name, report.variableViewName(name), value, displayValue);
            }
            results.add(result);
        }
        int records = getSizeReportCreate(report.countQuery());
        return new ReportResults(results, records);
    }

    private int getSizeReportCreate(String sCountQuery) {
        SimpleQuery simpleQuery = new SimpleQuery(sCountQuery);
        // Only the first row of the count query is read.
        List<Map<String, Object>> reportResult = simpleQuery.list(0, 1);
        // The count query must return at least one row with a column named "count" (in either
        // case); an empty result throws.
        return Integer.valueOf(getResultValue(reportResult.get(0), "count").toString());
    }

    /**
     * Looks up the key as given, then upper-cased, which covers drivers that return upper-case
     * column labels: "procdefid" finds a "PROCDEFID" entry, but a mixed-case label matches
     * neither. Because the cast is unchecked, a wrong type surfaces as ClassCastException at the
     * caller's assignment.
     */
    private static<T> T getResultValue(Map<String, Object> result, String key) {
        Object value = result.get(key);
        if (value == null) {
            return (T) result.get(key.toUpperCase());
        }
        return (T) value;
    }
    
    /**
     * Returns true and adds the variable only when one of its rules applied; otherwise the caller
     * formats the value. The checks run in order: a data field of the row's process definition
     * wins first, then non-blank strings by column name, then non-zero Long or BigInteger values
     * by column name.
     */
    private boolean evaluateViewBasedReportResults(String name, Object value, Map<String, Object> resultRow, 
            ReportResult result) {
        boolean valueEvaluated = false;
        String displayValue = value == null ? "" : value.toString();
        String processDefId = getResultValue(resultRow, "procdefid");
        Type<?> type = null;

        try {
            // The process definition comes from the row's procdefid column, so VIEW report rows
            // need that column for data-field formatting.
            DataField field = processesFieldsCache.get(processDefId).get(name);
            if (field != null) {
                displayValue = displayValueBuilder.buildDisplayValue(field, value);
                type = variableTypeResolver.guessType(field);
                valueEvaluated = true;
            } else if (value instanceof String && StringUtils.isNotBlank(displayValue)) {
                // A "processtype" value holds a process definition id and is replaced by that
                // process's localized name; a "procname" value changes only when it contains the
                // placeholder text.
                if (StringUtils.equals(name, "processtype")) {
                    String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(displayValue);
                    displayValue = xpdl.getString(XpdlKey.forPackage(packageId)
                            .forProcess(displayValue).getKey());
                    valueEvaluated = true;
                } else if (StringUtils.equals(name, "procname")) {
                    if (displayValue.contains("process_name_mask") && StringUtils.isNotBlank(processDefId)) {
                        String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
                        String mainPart = xpdl.getString(XpdlKey.forPackage(packageId)
                                .forProcess(processDefId)
                                .forProcessNameMask().getKey());
                        displayValue = displayValue.replace("process_name_mask", mainPart);
                        valueEvaluated = true;
                    }
                } else if (name.equals("procstateselect")) {
                    displayValue = LanguageUtils.changeStateName(displayValue, true);
                    valueEvaluated = true;
                } else if (name.equals("taskstateselect")) {
                    displayValue = LanguageUtils.changeStateName(displayValue, false);
                    valueEvaluated = true;
                }
            } else if (value instanceof BigInteger || value instanceof Long) {
                Long valueLong = (value instanceof Long) ? (Long) value : ((BigInteger) value).longValue();
                // A zero value falls through unevaluated, so the caller shows "0".
                if (valueLong != 0) {
                    // names are lower-cased before evaluation
                    if (name.contains("taskdeadline") || name.contains("processdeadline")) {
                        // Deadline columns whose name contains "_count_" stay unevaluated and keep
                        // their raw number.
                        if (!name.contains("_count_")) {
                            float fTime = valueLong.floatValue();
                                // Values beyond plus or minus 4e12 milliseconds are shown as
                                // "brak".
                                if (fTime < -4000000000000f || fTime > 4000000000000f) {
                                        displayValue = "brak";
                                } else {
                                    Notifications notification = new Notifications();
                                    Date currTime = new Date();
                                    // Converts the remaining milliseconds to days after
                                    // subtracting the free days that Notifications counts between
                                    // now minus the value and now, rounded to two decimals. For
                                    // example, 172800000 ms with one free day gives (172800000 -
                                    // 86400000) / 86400000 = 1.0, shown as "1.0".
                                    float fDeadline = currTime.getTime() - fTime;
                                    long lFreeDay = notification.getFreeDayCnt((long)fDeadline, currTime.getTime());
                                    fTime = (fTime - lFreeDay * 24 * 3600 * 1000 ) / 1000 / 3600 / 24;	
                                    fTime = (float) Math.round(fTime * 100) / 100;
                                    displayValue = fTime + "";
                                }
                                valueEvaluated = true;
                        }
                    } else if (name.contains("procstart") ||
                            name.contains("procfinish") ||
                            name.contains("taskstart") ||
                            name.contains("taskfinish")) {

                        if (!name.contains("_count_")) {
                            // Values are epoch milliseconds shown as "yyyy-MM-dd HH:mm:ss" in the
                            // JVM default time zone; "_count_" columns hold plain counts and keep
                            // their number.
                            displayValue = sdf.get().format(new Date(valueLong));
                        } else {
                            displayValue = valueLong.toString();
                        }

                        valueEvaluated = true;
                    }
                }
            }            
        } catch (ExecutionException e) {
            // A failed cache load is logged, and the value is then treated as unevaluated.
            log.error("Could not find process based on definition {}", processDefId, e);
        }
        if (!valueEvaluated) {
            return false;
        }
        result.addVariable(name, report.variableViewName(name), value, displayValue, type);
        return true;
    }

    private boolean doubleValue(Object value) {
        return value instanceof Double || value instanceof BigDecimal || value instanceof Float;
    }
}
