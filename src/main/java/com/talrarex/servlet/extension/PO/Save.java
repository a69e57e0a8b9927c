/*
 * Handles the save step of a PO selection: it reads the rows the client selected and derives
 * values from them according to the save-variable actions in the module configuration. It writes
 * those values into the context variables of a Shark workflow process and activity, then replies
 * with JSON. One Shark transaction is opened per request, and both context maps are read and
 * written through it. The transaction is committed only after every action has run and both maps
 * were stored; any failure rolls it back. Whenever a transaction was opened, processes are
 * unlocked for it and it is released before the JSON answer with success, message and form
 * variables is written.
 */
package com.talrarex.servlet.extension.PO;

import com.talrarex.PO.util.Configuration;
import com.talrarex.PO.util.ConfigurationHolder;
import com.talrarex.PO.util.POTools;
import com.talrarex.PO.util.SharkPOFunctions;
import com.talrarex.PO.util.exception.POException;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.json.JSONObject;

/**
 * Servlet do wykonywania akcji przy zapisie
 */
public class Save extends HttpServlet {

    /**
     * Shared logger; each request logs its process id, activity id and raw selection text.
     */
    public static Logger log = Logger.getLogger(Save.class);

    private static final long serialVersionUID = 1L;

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET requests take the same path as POST, so the save can be triggered either way with
        // the same parameters.
        doPost( request, response ); 
    } 

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        log.trace("************************* Save Servlet ****************************");

        PrintWriter printWriter     = null;
        JSONObject answer           = null;
        // Collects the values of FORM actions for the client. It is sent in the answer on success
        // and on error alike, so after a failure it holds whatever was added before the error.
        JSONObject formVariables    = null;
        GsonCustomUtils gsonCustomUtils
                = new GsonCustomUtils();

        // Outcome read by the finally block to build the answer; it stays false unless the try
        // completes.
        boolean bSuccess            = false;
        String answerMessage        = "";

        Configuration conf                      = null;
        List< Map< String, String > > selectedData
                                = null;
        List< Map< String, String > > saveVariablesAction
                                = null;

        // Null until createTransaction returns, which is why every cleanup step below checks it
        // before use.
        SharkTransaction st     = null;
        Map<String, Object> processContextMap   = null;
        Map<String, Object> activityContextMap  = null;
        try {
            formVariables   = new JSONObject();

            st              = Shark.getInstance().createTransaction();
            String processId    = request.getParameter( "processId" );
            String activityId   = request.getParameter( "activityId" );
            String selectedText = request.getParameter( "selectedText" );
            // Which configuration applies is derived from the process id and the request. A
            // missing configuration aborts with a POException, whose message is sent back to the
            // client.
            String confFilePath = POTools.getConfFilePath( processId, request );
            conf            = ConfigurationHolder.getInstance().get( confFilePath );
            if ( conf == null )
                throw new POException( "Brak pliku konfiguracyjnego modułu PO." );
            log.info( "Zapisywanie wybranych PO" );
            log.info( "processId: " + processId );
            log.info( "activityId: " + activityId );
            log.info( "selectedPOs: " + selectedText );
            // The selection arrives as a JSON store payload and becomes one map of field name to
            // string value per selected row.
            selectedData        = gsonCustomUtils.getMapDataForExtJsonStore( selectedText );
            saveVariablesAction = conf.getSaveVariablesAction();
            // A null result is replaced with an empty list so the loops below run zero times: DT
            // operations then yield an empty string, and FORM amount yields 0.
            if ( selectedData == null )
                selectedData    = new ArrayList( );
            // Context maps are only loaded and written when at least one action is configured;
            // otherwise the transaction is committed with no changes.
            if ( saveVariablesAction.size( ) > 0 ) {
                log.info( "Operacje na zmiennych procesu" );
                if ( StringUtils.isBlank( processId ) || StringUtils.isBlank( activityId ) )
                    throw new POException( "Brak niezbędnych danych do zapisania zmiennych procesu." );
                // Both maps are read once, updated in memory by every action, and written back
                // after the loop.
                processContextMap   = SharkPOFunctions.getProcessContextMap(
                        st, processId );
                activityContextMap  = SharkPOFunctions.getActivityContextMap(
                        st, processId, activityId );
                // Each action gives a type (DT or FORM), an operation, a source in from (a row
                // field name, or the literal text for fixed) and a target variable name in to.
                for ( Map<String, String> oneVariable : saveVariablesAction ) {
                    String type         = oneVariable.get( "type" );
                    String operation    = oneVariable.get( "operation" );
                    String from         = oneVariable.get( "from" );
                    String to           = oneVariable.get( "to" );
                    // Starts empty; a type other than DT or FORM leaves it empty and still writes
                    // it to both context maps below.
                    String value        = "";
                    // DT builds one semicolon-separated entry per selected row, so the result
                    // lines up with the rows, and aggregates are repeated for each row. For
                    // example, sumint over 1.4, 2.3 and a blank cell gives 3.7, rounded to 4,
                    // written as 4;4;4.
                    if ( type.equalsIgnoreCase("DT") ) {

                        if ( operation.equalsIgnoreCase("value") ) {
                            for ( Map<String, String> oneData : selectedData ) {
                                // A row without the field contributes the text null.
                                value   += oneData.get( from ) + ";";
                            }
                            // Drops the trailing separator; with no rows there is none and the
                            // value stays empty.
                            if ( value.endsWith( ";" ) )
                                value   = value.substring( 0, value.length() - 1 );
                        } else if ( operation.equalsIgnoreCase("fixed") ) {
                            for ( int i = 0; i < selectedData.size(); i++ ) {
                                // The literal in from is repeated once per row, so two rows and
                                // from X give X;X.
                                value   += from + ";";
                            }
                            if ( value.endsWith( ";" ) )
                                value   = value.substring( 0, value.length() - 1 );
                        } else if ( operation.equalsIgnoreCase("sumint") ) {
                            // Blank cells count as zero. Non-numeric text makes Float.valueOf
                            // throw NumberFormatException, which lands in the generic catch and
                            // rolls back the whole save.
                            Float res   = new Float( 0.0f );
                            for ( Map<String, String> oneData : selectedData ) {
                                String tempValue    = oneData.get( from );
                                if ( StringUtils.isBlank( tempValue ) )
                                    tempValue       = "0.0";
                                res += Float.valueOf( tempValue );
                            }
                            // Math.round on a float returns an int with halves rounded up, so 2.5
                            // gives 3.
                            int iRes    = Math.round( res );
                            String sRes = String.valueOf( iRes );
                            for ( int i = 0; i < selectedData.size(); i++ ) {
                                value   += sRes + ";";
                            }
                            if ( value.endsWith( ";" ) )
                                value   = value.substring( 0, value.length() - 1 );
                        } else if ( operation.equalsIgnoreCase("sumfloat") ) {
                            Float res   = new Float( 0.0f );
                            for ( Map<String, String> oneData : selectedData ) {
                                String tempValue    = oneData.get( from );
                                if ( StringUtils.isBlank( tempValue ) )
                                    tempValue       = "0.0";
                                res                 += Float.valueOf( tempValue );
                            }
                            // Float.toString keeps decimal form, giving 3.7, or 3.0 for a whole
                            // sum.
                            String sRes = res.toString();
                            for ( int i = 0; i < selectedData.size(); i++ ) {
                                value   += sRes + ";";
                            }
                            if ( value.endsWith( ";" ) )
                                value   = value.substring( 0, value.length() - 1 );
                        } else if ( operation.equalsIgnoreCase("multiplyint") ) {
                            // Products start at 1 and blank cells count as 1, so blanks leave the
                            // result unchanged: 2, blank and 3 give 6.
                            Float res   = new Float( 1.0f );
                            for ( Map<String, String> oneData : selectedData ) {
                                String tempValue    = oneData.get( from );
                                if ( StringUtils.isBlank( tempValue ) )
                                    tempValue       = "1.0";
                                res *= Float.valueOf( tempValue );
                            }
                            int iRes    = Math.round( res );
                            String sRes = String.valueOf( iRes );
                            for ( int i = 0; i < selectedData.size(); i++ ) {
                                value   += sRes + ";";
                            }
                            if ( value.endsWith( ";" ) )
                                value   = value.substring( 0, value.length() - 1 );
                        } else if ( operation.equalsIgnoreCase("multiplyfloat") ) {
                            Float res   = new Float( 1.0f );
                            for ( Map<String, String> oneData : selectedData ) {
                                String tempValue    = oneData.get( from );
                                if ( StringUtils.isBlank( tempValue ) )
                                    tempValue       = "1.0";
                                res                 *= Float.valueOf( tempValue );
                            }
                            String sRes = res.toString();
                            for ( int i = 0; i < selectedData.size(); i++ ) {
                                value   += sRes + ";";
                            }
                            if ( value.endsWith( ";" ) )
                                value   = value.substring( 0, value.length() - 1 );
                        } else if ( operation.equalsIgnoreCase("avg")) {
                            Float res   = new Float( 0.0f );
                            for ( Map<String, String> oneData : selectedData ) {
                                String tempValue    = oneData.get( from );
                                if ( StringUtils.isBlank( tempValue ) )
                                    tempValue       = "0.0";
                                res                 += Float.valueOf( tempValue );
                            }
                            // The divisor is the full row count, blank cells included, and those
                            // count as zero: 2, 4 and a blank average to 2.0. With no rows the
                            // loop below appends nothing, so the value stays empty.
                            res                     /= Float.parseFloat( String.valueOf( selectedData.size() ) );
                            String sRes = res.toString();
                            for ( int i = 0; i < selectedData.size(); i++ ) {
                                value   += sRes + ";";
                            }
                            if ( value.endsWith( ";" ) )
                                value   = value.substring( 0, value.length() - 1 );
                        } else if ( operation.equalsIgnoreCase("amount") ) {
                            // Every row receives the row count, so three rows give 3;3;3.
                            String sRes = String.valueOf( selectedData.size() );
                            for ( int i = 0; i < selectedData.size(); i++ ) {
                                value   += sRes + ";";
                            }
                            if ( value.endsWith( ";" ) )
                                value   = value.substring( 0, value.length() - 1 );
                        } else {
                            // An unknown operation skips the action entirely, so neither context
                            // map is touched for it.
                            continue;
                        }
                    } else if ( type.equalsIgnoreCase("FORM") ) {   
                        // formularz
                        if ( operation.equalsIgnoreCase("fixed") ) {
                            // FORM produces a single value rather than one per row; fixed copies
                            // the literal in from unchanged.
                            value   = from;
                        } else if ( operation.equalsIgnoreCase("value") ) {
                            for ( Map<String, String> oneData : selectedData ) {
                                // Rows are joined with commas here, unlike the semicolons used for
                                // DT.
                                value   += oneData.get( from ) + ",";
                            }
                            if ( value.endsWith( "," ) )
                                value   = value.substring( 0, value.length() - 1 );
                        } else if ( operation.equalsIgnoreCase("sumint") ) {
                            Float res   = new Float( 0.0f );
                            for ( Map<String, String> oneData : selectedData ) {
                                String tempValue    = oneData.get( from );
                                if ( StringUtils.isBlank( tempValue ) )
                                    tempValue       = "0.0";
                                res                 += Float.valueOf( tempValue );
                            }
                            int iRes    = Math.round( res );
                            value       = String.valueOf( iRes );
                        } else if ( operation.equalsIgnoreCase("sumfloat") ) {
                            Float res   = new Float( 0.0f );
                            for ( Map<String, String> oneData : selectedData ) {
                                String tempValue    = oneData.get( from );
                                if ( StringUtils.isBlank( tempValue ) )
                                    tempValue       = "0.0";
                                res                 += Float.valueOf( tempValue );
                            }
                            value       = res.toString();
                        } else if ( operation.equalsIgnoreCase("multiplyint") ) {
                            Float res   = new Float( 1.0f );
                            for ( Map<String, String> oneData : selectedData ) {
                                String tempValue    = oneData.get( from );
                                if ( StringUtils.isBlank( tempValue ) )
                                    tempValue       = "1.0";
                                res                 *= Float.valueOf( tempValue );
                            }
                            int iRes    = Math.round( res );
                            value       = String.valueOf( iRes );
                        } else if ( operation.equalsIgnoreCase("multiplyfloat") ) {
                            Float res   = new Float( 1.0f );
                            for ( Map<String, String> oneData : selectedData ) {
                                String tempValue    = oneData.get( from );
                                if ( StringUtils.isBlank( tempValue ) )
                                    tempValue       = "1.0";
                                res                 *= Float.valueOf( tempValue );
                            }
                            value       = res.toString();
                        } else if ( operation.equalsIgnoreCase("avg") ) {
                            Float res   = new Float( 0.0f );
                            for ( Map<String, String> oneData : selectedData ) {
                                String tempValue    = oneData.get( from );
                                if ( StringUtils.isBlank( tempValue ) )
                                    tempValue       = "0.0";
                                res                 += Float.valueOf( tempValue );
                            }
                            // With no rows this divides 0 by 0, and the value becomes NaN.
                            res                         /= Float.parseFloat( String.valueOf( selectedData.size() ) );
                            value   = res.toString();
                        } else if ( operation.equalsIgnoreCase("amount") ) {
                            // The row count itself, 0 when nothing was selected.
                            value   = String.valueOf( selectedData.size() );
                        } else {
                            continue;
                        }
                        // Only FORM values are echoed to the client; the same value also goes to
                        // both context maps below.
                        formVariables.put( to, value );
                    }
                    // Every handled action writes its target into both the process and the
                    // activity context. Each value is converted to the type that variable already
                    // holds in that map.
                    processContextMap   = putContextValue( processContextMap, to, value );
                    activityContextMap  = putContextValue( activityContextMap, to, value );
                }
                // The activity context is stored before the process context. A false result from
                // either throws a POException, so the transaction is rolled back instead of
                // committed.
                boolean bResult = SharkPOFunctions.setActivityContextMap(
                        st, processId, activityId, activityContextMap );
                if ( !bResult )
                    throw new POException( "Nie udało się ustawić zmiennych procesu." );
                bResult         = SharkPOFunctions.setProcessContextMap(
                        st, processId, processContextMap );
                if ( !bResult )
                    throw new POException( "Nie udało się ustawić zmiennych zadania." );
                log.info( "Wykonano operacje na zmiennych procesu" );
            }
            // Reached only when every step above succeeded, so all context changes are committed
            // together.
            st.commit();
            bSuccess        = true;
            answerMessage   = "Poprawnie wykonano operację kończącą działanie modułu PO.";
        } catch( POException e ) {
            // Expected failures send their own message to the client and are logged as a warning.
            bSuccess        = false;
            answerMessage   = e.getMessage();
            log.warn( answerMessage );
            try {
                if ( st != null ) {
                    // Caches are cleared before rollback. Both calls share one try, so if clearing
                    // fails the rollback is skipped and only the error is logged.
                    Shark.getInstance().emptyCaches(st);
                    st.rollback();
                }
            } catch( Exception e1 ) {
                log.error( e1.getMessage(), e1 );
            }
        } catch( Throwable t ) {
            bSuccess        = false;
            // Unexpected errors, including parse failures, get a generic message, while the
            // details go to the error log.
            answerMessage   = "Błąd podczas zapisywania.";
            log.error( t.getMessage(), t );
            // Clearing caches and rolling back have separate tries here, so the rollback still
            // runs if clearing fails.
            try {
                if ( st != null )
                    Shark.getInstance().emptyCaches(st);
            } catch( Exception e ) {
                log.error( e.getMessage(), e );
            }
            try {
                if ( st != null )
                    st.rollback();
            } catch( Exception e ) {
                log.error( e.getMessage(), e );
            }
        } finally {
            // Runs after success and failure alike: unlockProcesses is called for the transaction,
            // then it is released. Each step has its own try, so one failing does not skip the
            // next.
            try {
                if ( st != null )
                    Shark.getInstance().unlockProcesses(st);
            } catch( Exception e ) {
                log.error( e.getMessage(), e );
            }
            try {
                if ( st != null )
                    st.release();
            } catch( Exception e ) {
                log.error( e.getMessage(), e );
            }
            try {
                // The answer is built last so it reflects the outcome set by the try or a catch; a
                // failure while writing it is only logged.
                answer      = new JSONObject();
                answer.put( "success", bSuccess );
                answer.put( "message", answerMessage );
                answer.put( "formVariables", formVariables );
                response.setContentType( "application/json;charset=UTF-8" );
                printWriter = response.getWriter();
                printWriter.print( answer );
            } catch( Exception e ) {
                log.error( e.getMessage(), e );
            }
            if ( printWriter != null )
                printWriter.close();
        }
    }

    /**
     * Converts the string to the type of the value the variable currently holds and stores it in
     * the same map, which is returned. An absent variable, or one holding any other type such as a
     * String, receives the raw string. Number and date conversion failures fall back to zero or
     * the epoch instead of failing the save.
     */
    private static Map<String,Object> putContextValue(
            Map<String,Object> map, String variableId, String variableValue )
            throws Exception {
        Object oObj                     = map.get(variableId);

        if (oObj instanceof Double) {
            try {
                // Backslashes and spaces are stripped and commas become dots, so 1 234,5 parses as
                // 1234.5. A multi-row DT value such as 3;3 does not parse and becomes 0.0.
                variableValue = variableValue.replaceAll("[\\\\]", "");
                variableValue = variableValue.replaceAll("[,]", ".");
                variableValue = variableValue.replaceAll("[ ]", "");
                oObj = new Double(variableValue);
            } catch (Exception ex) {
                oObj = new Double("0");
            }
        } else if (oObj instanceof Float) {
            try {
                oObj = new Float(variableValue);
            } catch (Exception ex) {
                oObj = new Float(0);
            }
        } else if (oObj instanceof Long) {
            try {
                // Float, Long and Integer parse the text unchanged. For Long and Integer, a
                // decimal text such as 3.0 from sumfloat fails and yields 0, while sumint output
                // such as 4 parses.
                oObj = new Long(variableValue);
            } catch (Exception ex) {
                oObj = new Long(0);
            }
        } else if (oObj instanceof Integer) {
            try {
                oObj = new Integer(variableValue);
            } catch (Exception ex) {
                oObj = new Integer(0);
            }
        } else if (oObj instanceof Boolean) {
            // A null value is treated as NIE. Only TAK or on, in any letter case, give true;
            // anything else gives false.
            if (variableValue == null) variableValue="NIE";
            if (variableValue.compareToIgnoreCase("TAK") == 0 || variableValue.compareToIgnoreCase("on") == 0) {
                oObj = Boolean.valueOf("true");
            } else {
                oObj = Boolean.valueOf("false");
            }

        } else if (oObj instanceof Date) {
            try {
                // Backslashes, dashes and dots become slashes before the deprecated Date.parse
                // reads the text; text it cannot read gives Date(0), the epoch.
                variableValue = variableValue.replaceAll("[\\\\]", "/");
                variableValue = variableValue.replaceAll("[-]", "/");
                variableValue = variableValue.replaceAll("[.]", "/");
                oObj = new Date(Date.parse(variableValue));
            } catch (Exception ex) {
                oObj = new Date(0);
            }
        }
        else {
            oObj = variableValue;
        }
        // Overwrites the previous value in place; the caller reassigns the returned map, which is
        // the same object.
        map.put(variableId, oObj);

        return map;
    }
}
