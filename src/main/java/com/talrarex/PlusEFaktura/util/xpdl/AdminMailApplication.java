/*
 * Workflow tool-agent step that registers one or more sender addresses for a receiving address. It
 * saves one Templates row per address, with no phrase or file. It then reports the outcome through
 * the process parameters: s_status gets "OK" or "ERROR", s_result a localized message or the
 * exception text, and s_akcja the routing value.
 */
package com.talrarex.PlusEFaktura.util.xpdl;

import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.i18n.I18NCustom;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.springframework.context.i18n.LocaleContextHolder;

public class AdminMailApplication
{
	public static Logger log = Logger.getLogger(AdminMailApplication.class);
	
	public static void execute(
			AppParameter s_processid,
			AppParameter s_activityid,
			AppParameter s_email,
			AppParameter s_receivingemail,
			AppParameter s_status,
			AppParameter s_result,
			AppParameter s_akcja)
	throws ClassNotFoundException 
	{
	    
	    log.trace( "********** AdminMailApplication.execute( s_processid, s_activityid, s_email="+s_email.the_value+", s_receivingemail="+s_receivingemail.the_value+", s_status, s_result, s_akcja ) **********");
	    
	    String status = "";
	    String result = "";
        // whereToGo is never reassigned here, so s_akcja always receives "result".
        String whereToGo = "result";
	    
	    Templates template = null;
	    
        I18NCustom i18nCustom = null;
        
        try
        {
        	
			i18nCustom = new I18NCustom(LocaleContextHolder.getLocale());
        	
        	// Pobranie parametrow
		    String email  = (String) s_email.the_value;
		    // A null s_email makes the split below throw NullPointerException, which ends in the
		    // generic ERROR branch.
		    String receivingEmail  = (String) s_receivingemail.the_value;
		    
		    // Addresses are separated by ";". Each is trimmed, and empty pieces, such as the one
		    // after a trailing ";", are skipped.
		    String[] emailTab = email.split(";");
		    
		    // Dodanie email oraz email odbiorcy do tablicy szablonow
		    for(String oneEmail : emailTab)
		    {
		    	oneEmail = oneEmail.trim();
		    	if (oneEmail.isEmpty()) continue;
		    	// Only the two addresses are set, so each row keeps the entity defaults: empty
		    	// phrase and phrase location, priority 1 and no file.
		    	template = new Templates();
			    template.setEmail(oneEmail);
			    template.setReceivingEmail(receivingEmail);
		    	TemplatesManager.save(template);
		    }
		    
		    result = i18nCustom.getString("Poprawnie_dodano_dostawcow_bez_szablonu");
		    status = "OK";
	    }
	    catch(PlusEFakturaException e)
	    {
	        // Expected failures pass their own message to the process; any other exception gets
	        // the generic localized text and a full stack trace in the log.
	        status = "ERROR";
	        result = e.getMessage();
	        log.warn( e.getMessage() );
	    }
	    catch(Exception e)
	    {
	        status = "ERROR";
	        result = i18nCustom.getString("Blad_podczas_wykonywania_aplikacji_zarzadzaj\u0105cej_emailami"); 
	        log.error( e.getMessage(), e );
	    }
	    /*
	     * Ustawienie zmiennej procesowej zawierajacej status wykonania i ewentualny komunikat o bledzie
	     */
		
	    try
		 {
			s_status.the_value = status;
			s_result.the_value = result;
            s_akcja.the_value = whereToGo;
	        log.info( "Status procesu: " + status );
		 }
		 catch( Exception e )
		 {
		    log.error( e.getMessage(), e );
		 }
	}
}
