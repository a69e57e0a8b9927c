/*
 * Adds a document class from a submitted Struts form and then shows the refreshed class list.
 * `execute` first fills a new `DocumentClass` through `prepareDocumentClass`. It then gives the
 * class the next order number from the database and runs `validation`. The class is stored only
 * when validation passes. Whether it passes or fails, the request ends up carrying either a
 * success or an error message, plus the current list of document classes.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.AddDocClassesForm;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddDocClassAction extends Action
{
	private Logger log = Logger.getLogger(AddDocClassAction.class);
	
	/**
	 * Handles the add request, putting its outcome into request attributes read by the
	 * `showNewDocClasses` view: `message` or `errorMessage`, `messageType`, and on success audit
	 * flags holding the new class id.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
	  HttpServletRequest request, HttpServletResponse response)
	{
		HttpSession session = request.getSession(false);
		String userName = (String) session.getAttribute("username");
		
		AddDocClassesForm addDocClassesForm = (AddDocClassesForm) form;
		
		//pobieranie managera dostepu
		DocumentClassService dcs = ServiceFactory.getDocumentClassService();
		
		//tworzenie nowej klasy dokumentow
		DocumentClass dc = new DocumentClass();
		
		prepareDocumentClass(dc,addDocClassesForm);
                
                //DBManagement metoda getMaxOrderDocClass
                DBManagement dbm = new DBManagement();
                // Places the new class after every existing one; with no classes the null maximum
                // becomes -1, so the first order id is 0, and a maximum of 4 gives 5.
                Long lMaxIdx = dbm.getMaxOrderDocClass();
                if(lMaxIdx == null) lMaxIdx = new Long(-1);
                dc.setOrderId(lMaxIdx + 1);

                
		//wykonanie akcji
		boolean validate = validation(request,dc,dcs);
		// On failure, `validation` has already set `errorMessage` and `messageType`, so this
		// branch only handles success.
		if(validate)
		{
			dcs.createDocumentClass(dc);

			request.setAttribute("message",MessageHelper.getMessage("Klasa_dokumentow_zostala_pomyslnie_dodana")+".");
			request.setAttribute("messageType","success");
			request.setAttribute("auditSuccess", true);
			// `dc.getId()` is read after `createDocumentClass`, so it reflects whatever id the
			// service assigned while storing.
			request.setAttribute("auditExtraParam", "docClassId="+ dc.getId());
		}
		
		// Runs on both success and failure, so the view always gets a fresh class list.
		DocClassesAction docClassesAction = new DocClassesAction();
		List<DocumentClass> alDocClasses = docClassesAction.GetDocClasses(request,userName);
		request.setAttribute("alDocClasses",alDocClasses);
		
		return mapping.findForward("showNewDocClasses");
	}
	
	/**
	 * Copies form fields into `dc` and returns the same instance, which `execute` ignores since
	 * `dc` is changed in place.
	 */
	public DocumentClass prepareDocumentClass(DocumentClass dc,
	  AddDocClassesForm addDocClassesForm)
	{
		String sExpiretionDate ="";
		
    	// The expiration type picks which of three form fields holds the expiration value; any
    	// other type leaves the value as an empty string.
    	if(addDocClassesForm.getExpireDocumentType().compareToIgnoreCase("dayCnt")==0)
    	{	
    		sExpiretionDate = addDocClassesForm.getDocclassExpiretion();
    	}
    	if(addDocClassesForm.getExpireDocumentType().compareToIgnoreCase("endDay")==0)
    	{		
    		sExpiretionDate = addDocClassesForm.getDocclassExpiretion2();
    	}
    	if(addDocClassesForm.getExpireDocumentType().compareToIgnoreCase("period")==0)
    	{		
    		sExpiretionDate = addDocClassesForm.getDocclassExpiretion3();
    	}
        
        ArchiveStorageService as = ServiceFactory.getArchiveStorageService();

        String dirName = addDocClassesForm.getDirectoryName();

        if(StringUtils.isNotBlank(dirName)){
            // The directory field must hold a numeric id, since `Long`'s constructor throws
            // `NumberFormatException` on other text; a blank field leaves the directory null,
            // which `validation` then rejects.
            Long dirId =  new Long(dirName);
            Directory dir = as.getDirectory(dirId);
            dc.setDirectory(dir);
        }
        
        dc.setName(addDocClassesForm.getDocclassName());
        dc.setDescription(addDocClassesForm.getDocclassDescr());
        dc.setExpiration(sExpiretionDate);
        dc.setExpirationType(addDocClassesForm.getExpireDocumentType());

        // `Boolean.valueOf` is true only for "true" in any letter case, so a missing or other
        // value turns encoding off.
        boolean encoding = Boolean.valueOf(addDocClassesForm.getDocclassEncoding());
        dc.setEncoding(encoding);

        boolean compressing = Boolean.valueOf(addDocClassesForm.getDocclassComperssing());
        dc.setCompressing(compressing);
        
        // Without encoding, the cipher settings are reset to "" and 0 so no stale algorithm or key
        // length is stored.
        if(encoding){
        	dc.setCipherAlgorithm(addDocClassesForm.getCipherAlgorithm());
            // Parses the key length only when encoding is on; a non-numeric value throws
            // `NumberFormatException` here.
            dc.setKeyLength(new Long(addDocClassesForm.getKeyLenght()));
        } else {
        	dc.setCipherAlgorithm("");
            dc.setKeyLength(new Long("0"));
        }
        
        // Unlike the encoding and compression flags, indexing accepts only lower-case "true".
        dc.setIndexing(
                "true".equals(addDocClassesForm.getDocclassIndexing()));

        return dc;
	}
	
	/**
	 * Checks run in order and stop at the first failure, each writing one error message into the
	 * request; the cipher lookup and the name lookup are done only when the earlier checks pass.
	 */
	public boolean validation(HttpServletRequest request,DocumentClass dc,DocumentClassService dcs)
	{
		if (StringUtils.isBlank(dc.getName()))
		{
			request.setAttribute("errorMessage",
				MessageHelper.getMessage("Prosze_podac_nazwe_dla_klasy_dokumentow") + ".");
			request.setAttribute("messageType","error");
			return false;
		}
		if(dc.getDirectory() == null)
		{
			request.setAttribute("errorMessage",
				MessageHelper.getMessage("Prosze_wybrac_katalog_dla_klasy_dokumentow") + ".");
			request.setAttribute("messageType","error");
			return false;
		}
		if(dc.isEncoding()){
			try{
				// The JCE policy caps the key size per algorithm; an unknown algorithm name throws
				// `NoSuchAlgorithmException`, handled below.
				Long maxKeySize = new Long(Cipher.getMaxAllowedKeyLength(dc.getCipherAlgorithm())); 

	        	// For example, a 256-bit request against a 128-bit limit is rejected, and the
	        	// limit is reported in both the log and the user message.
	        	if (dc.getKeyLength() > maxKeySize){
		    		log.error("Polityka prywatności zezwala na klucz o maksymalnej wartości "+maxKeySize+
		    				"bit dla algorytmu "+dc.getCipherAlgorithm());
		    		request
		    		  .setAttribute("errorMessage",
		    		    MessageHelper
		    		      .getMessage("Polityka_prywatnosci_zezwala_na_klucz_o_maksymalnej_wartosci") +
		    		    " " + maxKeySize + " bit. " +
		    		    MessageHelper
		    		      .getMessage("Skontaktuj_sie_z_producentem_systemu_w_celu_uzyskania_szczegolowych_informacji") +
		    		    ".");
		        	request.setAttribute("messageType", "error");
		        	return false;
		    	}
			} catch  (NoSuchAlgorithmException e){
				request.setAttribute("errorMessage",
					MessageHelper.getMessage("Wybrany_algorytm_jest_nieprawidlowy") + ".");
	        	request.setAttribute("messageType","error");
	        	
	        	log.error(e.getMessage(),e);
	        	
	        	return false;
			}
		}
		DocumentClass existing = dcs.getDocumentClass(dc.getName());
		// A class with the same name counts as a duplicate unless it has the same id as `dc`.
		if(existing != null && !existing.getId().equals(dc.getId()))
		{
			request
			  .setAttribute(
			    "errorMessage",
			    MessageHelper
			      .getMessage("Klasa_dokumentow_o_podanej_nazwie_juz_istnieje")
			      + ".");
			request.setAttribute("messageType","error");
			return false;
		}
		
		return true;
	}
}
