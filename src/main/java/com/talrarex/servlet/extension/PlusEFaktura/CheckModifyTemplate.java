/*
 * Answers an AJAX check made before a template is modified. It reads the template id, sender and
 * recipient addresses, phrase, phrase location, priority and process and activity ids from request
 * parameters, runs the Validator checks, then confirms that the template exists and that no other
 * template already matches the same sender, recipient and phrase criteria. Every outcome becomes
 * one string, "OK" or a localised error message. That string is written back as a single
 * AjaxXmlBuilder item whose name and value are both the string, and doGet hands its requests to
 * doPost.
 */
package com.talrarex.servlet.extension.PlusEFaktura;

import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.xpdl.Templates;
import com.talrarex.PlusEFaktura.util.xpdl.TemplatesManager;
import com.talrarex.PlusEFaktura.util.xpdl.Validator;
import com.talrarex.i18n.I18NCustom;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CheckModifyTemplate extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	public static Logger log = Logger.getLogger(CheckModifyTemplate.class);

	public CheckModifyTemplate() {
		super();
	}   	
 
	public void destroy() {
		super.destroy(); 
	}
 
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.trace("********** CheckModifyTemplate Servlet **********");
		PrintWriter out = null;
		AjaxXmlBuilder ajaxXmlBuilder = null;
		// Stays null until it is created in the try block, so the generic catch can tell whether a
		// localised message is available.
		I18NCustom i18nCustom = null; //message localisation
		
		// Stays "OK" only if every check passes; either catch block replaces it with an error
		// text.
		String sResponse = "OK";
		
		try {			
			String sTemplateId = request.getParameter("templateId");
			String sEmailFrom = request.getParameter("emailFrom");
			String sEmailTo = request.getParameter("emailTo");			
			String sPhrase = request.getParameter("phrase");
			String sPhraseLocation = request.getParameter("phraseLocation");
			String sPriority = request.getParameter("priority");
			String sProcessId = request.getParameter("processId");
			String sActivityId = request.getParameter("activityId");
			
			log.info("Id szablonu: "+ sTemplateId);				
			log.info("Email dostawcy: "+ sEmailFrom);
			log.info("Email odbiorcy: "+ sEmailTo);
			log.info("Fraza: "+ sPhrase);
			log.info("Wystapienie frazy: "+ sPhraseLocation);
			log.info("Priorytet: "+ sPriority);
			log.info("ProcessId: "+ sProcessId);
			log.info("ActivityId: "+ sActivityId);
		
			// Created before the first check so that each PlusEFakturaException thrown below
			// carries a localised message.
			i18nCustom = new I18NCustom(request);
			if(StringUtils.isBlank(sTemplateId)) {
				throw new PlusEFakturaException(i18nCustom.getString("Nalezy_wybrac_szablon_sposrod_listy_szablonow"));
			}
			if(StringUtils.isBlank(sEmailFrom)) {
				throw new PlusEFakturaException(i18nCustom.getString("Brak_adresu_nadawcy"));
			}
			
			//Check 'sEmailFrom'
			Validator.validateEmailAsOne(sEmailFrom, i18nCustom);
			// The sender is required and goes through both validateEmailAsOne and validateEmail,
			// while the recipient below is optional and is only checked when given.
			Validator.validateEmail(sEmailFrom, i18nCustom);
			
			//Check 'sEmailTo'
			if (StringUtils.isNotBlank(sEmailTo)) {
				Validator.validateEmail(sEmailTo, i18nCustom);
			}
	        
			Validator.validatePriority(sPriority, i18nCustom);
			
			//Check the 'sPhrase' and 'sPhraseLocation' - either both fields are empty or fields are properly
			Validator.validatePhrase(sPhrase, sPhraseLocation, i18nCustom);			
			
			if (StringUtils.isNotBlank(sPhraseLocation)) {
				// The returned value replaces the raw parameter, so the later template lookup uses
				// the validated form.
				sPhraseLocation = Validator.validatePhraseLocation(sPhraseLocation, i18nCustom);
			}
			if (StringUtils.isBlank(sPriority)) {
				log.info("Nie ustawiono priorytetu, automatyczne ustawianie priorytetu na 1");
				// This default is applied after validatePriority has run, so the default itself is
				// never validated.
				sPriority = "1";
			}
					
			// A non-numeric id makes Long.valueOf throw NumberFormatException, which reaches the
			// generic catch and produces the generic error text instead of a specific message.
			Templates template = TemplatesManager.getTemplateById(Long.valueOf(sTemplateId));
			if (template == null) {
				throw new PlusEFakturaException(i18nCustom.getString("Wybrany_szablon_nie_istnieje"));
			}
			//Check, whether criteria for the template meet couple (from, to) 
			template = TemplatesManager.getTemplate(sEmailFrom, sEmailTo, sPhrase, sPhraseLocation);
			// A match is rejected only when it belongs to another template. For example, editing
			// template 5 while the criteria match template 5 passes, but a match on template 7 is
			// reported as a duplicate.
			if (template != null && template.getId() != Long.valueOf(sTemplateId)) {
				throw new PlusEFakturaException(
						i18nCustom.getString("Adres_email") + ": " + sEmailFrom + ". " + i18nCustom.getString("Szablon_o_podanych_kryteriach_juz_istnieje") + " " + i18nCustom.getString("Zweryfikuj_wprowadzone_modyfikacje")
				);
			}
			log.info("Wybrany szablon istnieje. Mozna modyfikowac szablon");
		}
		catch (PlusEFakturaException e) {						
			// These are the expected validation failures; the message is already localised,
			// becomes the response text and is logged only as a warning.
			sResponse = e.getMessage();
			log.warn(sResponse);
		} 
		catch (Exception e) {
			// Falls back to the plain text "ERROR" when the failure happened before the
			// localisation object was created.
			if (i18nCustom != null) sResponse = i18nCustom.getString("Blad_podczas_weryfikacji_poprawnosci_akcji");
			else sResponse = "ERROR";
			log.error(e.getMessage(), e);
		}
		//build of an xml response
		try {
			// Runs for success and failure alike, and errors while writing are only logged.
			ajaxXmlBuilder = new AjaxXmlBuilder();	
			response.setContentType("text/xml;charset=UTF-8");
			out = response.getWriter();			
			ajaxXmlBuilder.addItem(sResponse, sResponse);					 
			out.print(ajaxXmlBuilder.toString());
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
	    }
	}
 
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET requests get exactly the same validation and response as POST.
		this.doPost(request, response);
	}
}
