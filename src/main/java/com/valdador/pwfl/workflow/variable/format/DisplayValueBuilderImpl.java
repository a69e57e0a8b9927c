/*
 * Turns a workflow variable's raw value into the text shown to users. buildDisplayValue reads the
 * decimal and thousand separators from system properties and takes the locale of the current
 * request. It then picks the first matching branch in a fixed order: null, USERNAME extended type,
 * Date, AMOUNT, FLOAT, INTEGER, and otherwise String.valueOf. The three numeric branches share
 * formatNumberValue, which turns strings back into numbers and builds locale symbols. In those
 * symbols a field's own THOUSAND_SEPARATOR extended attribute takes precedence over the system
 * separator. Logins are turned into real names one by one through the Shark user administration.
 */
package com.valdador.pwfl.workflow.variable.format;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;
import com.valdador.pwfl.workflow.variable.type.VariableType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class DisplayValueBuilderImpl implements DisplayValueBuilder {

    private static final Logger log = LoggerFactory.getLogger(DisplayValueBuilderImpl.class);

    @Autowired
    private SharkTransactionManager sharkTxManager;
    @Autowired
    private VariableTypeResolver variableTypeResolver;

    @Override
    public String buildDisplayValue(DataField dataField, Object value) {
        // Only the first character of each configured separator is used, and both are read before
        // the null check, so every call reads them.
        String decimalSeparator = String.valueOf(SystemProperties.getString(DefinedSystemParameter.DECIMAL_SEPARATOR).charAt(0));
        String thousandSeparator = String.valueOf(SystemProperties.getString(DefinedSystemParameter.ACTIVITYFORM_THOUSANDSEPARATOR).charAt(0));
        Locale locale = LocaleContextHolder.getLocale();
        Type<?> type = variableTypeResolver.guessType(dataField);
        // A null value yields an empty string before any extended attribute or type is consulted.
        if (value == null) {
            return "";
        }
        ExtendedAttributes extAttrs = dataField.getExtendedAttributes();
        if (ExtAttrUtils.hasExtAttr(extAttrs, "EXTYPE", "USERNAME")) {
            return buildUsernameExtype(value);
        }
        // A Date is formatted as a timestamp whatever type the field declares, because this check
        // runs before the numeric ones.
        if (isDateValue(value)) {
            return formatDateValue(value);
        }
        // AMOUNT is tested before FLOAT and does not look at the value's class, so a String value
        // on an AMOUNT field goes through parsing to a number.
        if (isFormAmountValue(dataField)) {
            return formatFormAmountValue(locale, decimalSeparator, thousandSeparator, extAttrs, value);
        }
        if (isFormFloatValue(dataField, value, type)) {
            return formatFormFloatValue(locale, decimalSeparator, thousandSeparator, extAttrs, value);
        }
        if (isIntegerValue(dataField, value, type)) {
            return formatIntegerValue(locale, decimalSeparator, thousandSeparator, extAttrs, value);
        }
        return String.valueOf(value);
    }
    @Override
    public String buildUsernameExtype(Object userId){
        // A non-blank string is taken as logins separated by ';'; for example "a;b" becomes the
        // two resolved names joined by ';', and names that resolve blank are dropped.
        if(userId instanceof String && !StringUtils.isBlank((String) userId)){
            String[] allLogins = ((String) userId).split(";");
            List<String> usernames = new ArrayList<>();
            for (String oneLogin : allLogins) {
                String oneUserName = buildUserRealName(oneLogin);
                if (!StringUtils.isBlank(oneUserName)) {
                    usernames.add(oneUserName);
                }
            }
            return StringUtils.join(usernames, ";");
        } else if (userId instanceof String) {
            // Blank strings come back unchanged; values that are not strings, including null, fall
            // through to an empty string.
            return userId == null ? "" : (String) userId;
        }
        return "";
    }

    @Override
    @SharkTransactional
    public String buildUserRealName(String userId) {
        // On any exception, such as a login the user administration does not know, a warning is
        // logged and the login itself is returned, so the caller still has text to show.
        try{
            SharkTransaction transaction = sharkTxManager.getSharkTransaction();
            return Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(transaction, userId);
        }catch (Exception e){
            log.warn("Blad podczas pobierania imienia i nazwiska uzytkownika o loginie " + userId +". Prawdopodobnie uzytkownik nie istnieje.");
            return userId;
        }
    }

    private boolean isDateValue(Object value) {
        return value instanceof Date;
    }

    private String formatDateValue(Object value){
        Date date = (Date) value;
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state and
        // must not be shared between threads; it uses the JVM default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(date);
    }


    /**
     * Methods for AMOUNT
     */
    private boolean isFormAmountValue(DataField dataField) {
        return VariableType.getVariableType(dataField).equals(VariableType.AMOUNT);
    }

    private String formatFormAmountValue(Locale locale, String decimalSeparator, String thousandSeparator, ExtendedAttributes extAttrs, Object value) {
        return formatNumberValue(locale, decimalSeparator, thousandSeparator, extAttrs, "#,##0.00", value);
    }

    private String formatNumberValue(Locale locale, String decimalSeparator, String thousandSeparator, ExtendedAttributes extAttrs, String decimalFormat, Object value) {
        Number number = parseValueToNumber(decimalSeparator, value);
        DecimalFormatSymbols decimalFormatSymbols = buildDecimalFormatSymbols(locale, decimalSeparator, thousandSeparator, extAttrs);
        DecimalFormat format = new DecimalFormat(decimalFormat, decimalFormatSymbols);
        // A grouping separator of character 0 (from "<NONE>") turns grouping off. Otherwise, with
        // ',' as decimal and ' ' as thousand separator, 1234567.5 under "#,##0.00" gives "1 234
        // 567,50".
        format.setGroupingUsed(decimalFormatSymbols.getGroupingSeparator() != 0);
        return format.format(number);
    }

    private Number parseValueToNumber(String decimalSeparator, Object value) {
        if(value instanceof Number){
            return (Number) value;
        } else if (value instanceof String) {
            // Empty text counts as "0". Commas and the configured decimal separator become '.',
            // spaces are stripped, and then Double.valueOf parses the result, so "1 234,5" becomes
            // 1234.5. Text that still is not numeric throws NumberFormatException to the caller.
            String initialValue = StringUtils.defaultIfEmpty((String)value, "0");
            String revertedValue = revertSystemDecimalSeparator(decimalSeparator, initialValue);
            return Double.valueOf(revertedValue.replaceAll(" ", ""));
        }
        // Values that are neither Number nor String are displayed as zero.
        return 0.0;

    }

    private String revertSystemDecimalSeparator(String decimalSeparator, String value) {
        return value.replace(",", ".").replace(decimalSeparator, ".");
    }

    private DecimalFormatSymbols buildDecimalFormatSymbols(Locale locale, String decimalSeparator, String thousandSeparator, ExtendedAttributes extAttrs) {
        // The locale supplies every symbol not overridden below, such as the minus sign and
        // digits.
        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(locale);
        decimalFormatSymbols.setDecimalSeparator(decimalSeparator.charAt(0));
        decimalFormatSymbols.setGroupingSeparator(buildThousandSeparator(thousandSeparator, extAttrs));
        return decimalFormatSymbols;
    }

    private char buildThousandSeparator(String thousandSeparator, ExtendedAttributes extAttrs) {
        String tempThousandSeparator = ExtAttrUtils.getExtAttrValue(extAttrs, "THOUSAND_SEPARATOR");
        // A missing or empty field attribute falls back to the system-wide separator.
        tempThousandSeparator = StringUtils.defaultIfEmpty(tempThousandSeparator, thousandSeparator);
        // "<NONE>" yields character 0 as the grouping separator, which turns grouping off.
        if (tempThousandSeparator.equals("<NONE>")) {
            return (char) 0;
        }
        return tempThousandSeparator.charAt(0);
    }

    /**
     * Methods for FLOAT
     */
    private boolean isFormFloatValue(DataField dataField, Object value, Type<?> type) {
        // A Number on a FLOAT field matches, and so does any value whose resolved type is FLOAT or
        // FLOAT_ARRAY, even a String, which is then parsed.
        return (value instanceof Number && VariableType.getVariableType(dataField).equals(VariableType.FLOAT))
                || type == Types.FLOAT
                || type == Types.FLOAT_ARRAY;
    }

    private String formatFormFloatValue(Locale locale, String decimalSeparator, String thousandSeparator, ExtendedAttributes extAttrs, Object value) {
        return formatNumberValue(locale, decimalSeparator, thousandSeparator, extAttrs, buildFloatDecimalFormat(extAttrs), value);

    }

    private String buildFloatDecimalFormat(ExtendedAttributes extAttrs) {
        StringBuilder format = new StringBuilder();
        format.append("#,##0");
        String decimalFormat = ExtAttrUtils.getExtAttrValue(extAttrs, "FORMAT");
        // Without a FORMAT attribute, up to UNLIMITED_DECIMAL_PRECISION optional digits are
        // allowed and trailing zeros are dropped. With FORMAT "0.000", the pattern becomes
        // "#,##0.000" and 1234.5 shows as "1 234,500" under ',' and ' ' separators.
        if (decimalFormat == null) {
            format.append(".");
            for (int i = 0; i < FormatConstants.UNLIMITED_DECIMAL_PRECISION; i++) {
                format.append("#");
            }
        } else {
            int decimalDisplayPrecision = getDecimalPlaces(decimalFormat);
            // A FORMAT with no fractional part leaves "#,##0", so the value is rounded to a whole
            // number.
            if (decimalDisplayPrecision > 0) {
                format.append(".");
                for (int i = 0; i < decimalDisplayPrecision; i++) {
                    format.append("0");
                }
            }
        }
        return format.toString();
    }

    private int getDecimalPlaces(String format) {
        // Counts the characters after the last dot: "#.##" gives 2. For "0." split drops the
        // trailing empty piece, which leaves one element and gives 0.
        String[] splitted = format.split("\\.");
        if(splitted.length < 2){
            return 0;
        }
        String decimalDigits = splitted[splitted.length - 1];
        return decimalDigits.length();
    }

    /**
     * Methods for INTEGER
     */
    private boolean isIntegerValue(DataField dataField, Object value, Type<?> type) {
        // A Number on an INTEGER field matches, and so does any value whose resolved type is
        // INTEGER or INTEGER_ARRAY.
        return (value instanceof Number && VariableType.getVariableType(dataField).equals(VariableType.INTEGER))
                || type == Types.INTEGER
                || type == Types.INTEGER_ARRAY;
    }

    private String formatIntegerValue(Locale locale, String decimalSeparator, String thousandSeparator, ExtendedAttributes extAttrs, Object value) {
        // Fractional values are rounded to whole numbers by DecimalFormat's default HALF_EVEN
        // mode, so 2.5 shows as "2".
        return formatNumberValue(locale, decimalSeparator, thousandSeparator, extAttrs, "#,##0", value);
    }
}
