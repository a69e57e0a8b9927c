/*
 * Workflow tool-agent step that adds, modifies or deletes an invoice template, chosen
 * case-insensitively by the s_akcja value "add", "modify" or "delete". A template is a Templates
 * row plus, for add and modify, an XML file attached to the process and filed in the templates
 * document class. That file's index values are set from the same parameters, and its
 * "Identyfikator szablonu" index holds the row id, which delete uses to find the file. Add and
 * modify first check the attached files, read the file's document indexes and map each known index
 * name to its new value. Add then saves the rows and writes the indexes, while modify writes the
 * indexes and updates the row. The method always ends by writing status, result and the next step
 * into the process parameters.
 */
package com.talrarex.PlusEFaktura.util.xpdl;

import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;
import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.springframework.context.i18n.LocaleContextHolder;

public class AdminTemplateApplication 
{
	public static Logger log = Logger.getLogger(AdminTemplateApplication.class);
	public static void execute( AppParameter s_processid, AppParameter s_activityid, AppParameter s_status, AppParameter s_result, AppParameter s_email, AppParameter s_receivingemail, AppParameter s_templateid, AppParameter s_phrase, AppParameter s_phraselocation, AppParameter s_priority, AppParameter s_akcja ) throws ClassNotFoundException 
	{
	    log.trace( "********** AdminTemplateApplication.execute( s_processid, s_activityid, s_status, s_result, s_email="+s_email.the_value.toString()+", s_receivingemail="+s_receivingemail.the_value.toString()+", s_templateid="+s_templateid.the_value.toString()+", s_phrase="+s_phrase.the_value.toString()+", s_phraselocation="+s_phraselocation.the_value.toString()+", s_priority="+s_priority.the_value.toString()+", s_akcja) **********" );
	    
	    // Used only by the delete branch; the other index lookups call DBManagement statically.
	    DBManagement dbm = new DBManagement();

	    String status = "";
	    String result = "";
        // Switched to "back" only for errors about the attached file or the index mapping; other
        // errors and every success leave "result".
        String whereToGo = "result";
	    
	    Templates template = null;
	    
	    // Filled while reading the document indexes with the id of the "Identyfikator szablonu"
	    // index; it is the map key under which the template id is written.
	    String sTemplateIdIndexId = "";
	    boolean indexMapped = false;
	    boolean modifyWithoutXml = false;
        // Maps an index id, as text, to the value to store in that index of the template document.
        HashMap<String, Object> hmIndecies = new HashMap<String, Object>();

	    String sClassName = "";
	    String sDocClassId = "";

	    WfFile file = null;
	    WfDocument document = null;
	    
	    //nazwa typu procesu
	    String sProcessTypeName = "pefaktur";

	    //nazwa typu zadania
	    String sTaskTypeName = "templatesadministration";
	    
	    //nazwa wyciagnietej zmiennej z danych procesu
	    String sProcessFieldName = "templatesdocclass";
	    
        I18NCustom i18nCustom = null;
	    
        try
        {
			i18nCustom = new I18NCustom(LocaleContextHolder.getLocale());
        	
        	// Pobranie parametrow
	    	String processId  = (String) s_processid.the_value;
	    	String email  = (String) s_email.the_value;
		    String receivingEmail  = (String) s_receivingemail.the_value;
		    String templateId  = (String) s_templateid.the_value;
		    String phrase  = (String) s_phrase.the_value;
		    String phraseLocation  = (String) s_phraselocation.the_value;
		
		    // Defaults to 1 when blank; text that is not an integer throws NumberFormatException
		    // and ends in the generic error branch.
		    int iPriority  = 1;
		    String priority  = (String) s_priority.the_value;
			if (StringUtils.isNotBlank(priority))
			{
				iPriority = Integer.parseInt(priority);
			}

		    String akcja  = (String) s_akcja.the_value;
		    
		    //pobranie serwisu pobierajacego dane procesu
			ProcessDataService processDataService = SpringContext.getBean(ProcessDataService.class);
			
			//Pobranie nazwy klasy dokumentow
		    sClassName = processDataService.getProcessData(sProcessTypeName, sTaskTypeName, sProcessFieldName);

		    //Jesli parametr nie jest skonfigurowany ustawiamy nazwe klasy na domyslna
		    if ( StringUtils.isBlank(sClassName) )
		    {
			    // This name also decides which attached file passes the class check below,
			    // compared exactly and case-sensitively.
			    sClassName = "Plus E-faktura Templates";
		    }
	
		    DocumentClassService documentClassService = SpringContext.getBean(DocumentClassService.class);
		  	DocumentClass documentClass = documentClassService.getDocumentClass(sClassName,new String[] {});
		  		   
		    //Pobranie instancji FileFinder
		    FileFinder fileFinder = FinderFactory.getFileFinder();

 		    // Delete skips the file checks entirely; every other action, including an unknown one,
 		    // goes through them first.
 		    if ( !akcja.equalsIgnoreCase("delete") )
		    {
		    	//pobranie list elementow dokumentow znajdujacych sie w dokumentach procesu
				List<WfFile> files= fileFinder.getDocumentsFromProcess( processId,
										new String[] {"documentClass"} );
			   
				// No attached file is an error for add, but modify may go on without one and then
				// changes only the row, leaving the document indexes and the file id as they are.
				if (CollectionUtils.isEmpty(files)
						&& akcja.equalsIgnoreCase("add"))
				{
	    			result = i18nCustom.getString("Nie_podpieto_szablonu_faktury_do_dokumentow_procesu");
	    			status = "ERROR";
	    			whereToGo = "back";
	    			throw new PlusEFakturaException(result);
				}
				else  if (CollectionUtils.isEmpty(files)
						&& akcja.equalsIgnoreCase("modify"))
				{
					modifyWithoutXml = true;
				}

				if (!modifyWithoutXml)
				{
					// Exactly one attached file is accepted.
					if (files.size() > 1)
					{
		    			result = i18nCustom.getString("Podpieto_wiecej_niz_jeden_szablon_do_dokumentow_procesu");
		    			status = "ERROR";
		    			whereToGo = "back";
		    			throw new PlusEFakturaException(result);
					}
			
		    		file = files.get(0);
		    		
		    		if ( !StringUtils.equals(file.getDocumentClass().getName(), sClassName) ) 
		    		{
		    			//Wysyla komunikat o bledzie, jesli plik xml nie zostal dolaczony do klasy dokumentow dla szablonow - nie zostal podpiety jako szablon
		    			
		    			result = i18nCustom.getString("Szablon_nie_zostal_do\u0142aczony_do_klasy_dokumentow_dla_szablonow_faktur");
		    			status = "ERROR";
			            whereToGo = "back";
			            throw new PlusEFakturaException(result);
		    		}
		    		else
		    		{
		    			String fileName = file.getFileName();
		    			String ext = "";
		    			// The extension is everything after the last dot; with no dot, lastIndexOf
		    			// gives -1 and the whole name is taken. So "invoice.xml" and "invoice.XML"
		    			// pass, while "invoice" and "invoice." fail.
		    			int lastDot = fileName.lastIndexOf(".");
		    			ext = fileName.substring(lastDot + 1, fileName.length());
		    			if (StringUtils.isBlank(ext) || !ext.equalsIgnoreCase("xml")) 
		    			{
			    			//Wysyla komunikat o bledzie, jesli plik nie jest szablonem w postaci xml
			    			result = i18nCustom.getString("Dokument_dodany_do_procesu_nie_jest_szablonem_w_postaci_xml");
			    			status = "ERROR";
			    			whereToGo = "back";
			    			throw new PlusEFakturaException(result);
		    			}
		    			
				  		// Wysyla komunikat: Poprawnie dodano szablon do klasy dokumentow
				  		log.info( "Poprawnie dodano szablon do klasy dokumentow " + sClassName );
		    			
				  		//Utworzenie instancji klasy DocumentFinder
		  		        DocumentFinder documentFinder = SpringContext.getBean(DocumentFinder.class);
			    		document = documentFinder.findByFileId(file.getId(),documentClass.getId());
			    		
						List<IndexInfo> indeciesList = document.getIndexes();
			
			  			// Index names are matched case-insensitively; an index without an
			  			// IndexTable row, or with any other name, is left out of the map.
			  			for ( IndexInfo oneIndex : indeciesList ) 
						{
							Long id = oneIndex.getId();
							String indexName = null;
							IndexTable indexTable = null;
							indexTable = DBManagement.getIndex(id.toString());
							
							if ( indexTable != null )
							{
								indexName = indexTable.getIndexName();
							}
			
							if ( indexName != null )
							{
								if ( indexName.equalsIgnoreCase("Email dostawcy") )
								{
									hmIndecies.put(id.toString(), email);
								}
								else if ( indexName.equalsIgnoreCase("Email odbiorcy") )
								{
									hmIndecies.put(id.toString(), receivingEmail);
								}
								else if ( indexName.equalsIgnoreCase("Fraza") )
								{
									hmIndecies.put(id.toString(), phrase);
								}
								else if ( indexName.equalsIgnoreCase("Wyst\u0105pienie frazy") )
								{
									hmIndecies.put(id.toString(), phraseLocation);
								}
								else if ( indexName.equalsIgnoreCase("Priorytet") )
								{
									// The Priorytet index takes a Long, so priority 2 is stored as
									// 2L.
									hmIndecies.put(id.toString(), Long.valueOf(String.valueOf(iPriority)));
								}
								else if ( indexName.equalsIgnoreCase("Identyfikator szablonu") )
								{
									// Only the id is recorded here; its value is the new row id in
									// add, or the s_templateid text in modify.
									sTemplateIdIndexId = id.toString();
								}
							}
						} // Koniec listy indeksow
					}
				}
		    }
			
	        if ( akcja.equalsIgnoreCase("add") )
		    {
			    if ( documentClass == null ) 
			    {
		  			//Wysyla komunikat: klasa dla szablonow nie istnieje w systemie
		  			result = i18nCustom.getString("Klasa_dokumentow_dla_szablonow_faktur_nie_istnieje_w_systemie");
		  			status = "ERROR";
		           	throw new PlusEFakturaException(result);
			    }
			    else 
			    {
				    // Wyswietlenie komunikatu o istnieniu klasy z szablonami faktur
		  			log.info( "Klasa dokumentow dla szablonow faktur o nazwie " + sClassName + " istnieje w systemie" );
		  			sDocClassId = documentClass.getId().toString();
		  			
		  			if (StringUtils.isNotBlank(phraseLocation))
		  			{
		  				// The value returned by Validator is what gets stored; a blank location
		  				// skips validation and is stored as given.
		  				phraseLocation = Validator.validatePhraseLocation(phraseLocation, i18nCustom);
		  			}
		  			
				    // One row per ";"-separated address. Only the last saved template is kept, so
				    // the document index receives the id of the last row only; all saved rows are
				    // listed for the rollback below.
				    String[] emailTab = email.split(";");
				    List<Templates> savedTemplates = new ArrayList<Templates>();
				    
				    for(String oneEmail : emailTab)
				    {
					  	// Dodanie email, email odbiorcy, frazy, miejsca wystapienia frazy oraz numeru priorytetu do tablicy szablonow
					  	template = new Templates();
					  	template.setEmail(oneEmail);
					  	template.setReceivingEmail(receivingEmail);
					  	template.setPhrase(phrase);
					  	template.setPhraseLocation(phraseLocation);
					  	template.setPriority(iPriority);
					  	// file is always set when add reaches this point, because add with no
					  	// attached file has already stopped.
					  	template.setFileId(file.getId());
					  	TemplatesManager.save(template);
					  	savedTemplates.add(template);
				    }
				    
					// If the index update fails, the rows saved for every address are removed.
					try
					{
					    //uaktualnienie indeksow dokumentu
						hmIndecies.put(sTemplateIdIndexId, template.getId());
						// UpdateIndeciesToDB reports failure either by returning false or by
						// throwing; both lead to the same cleanup below.
						indexMapped = DBManagement.UpdateIndeciesToDB(hmIndecies, sDocClassId, String.valueOf(document.getId()) );
					} 
					catch (Exception e) 
					{
						log.error( e.getMessage(), e );
						indexMapped = false;
					}
					if ( !indexMapped )
					{
						// Usuniecie dodanych szablonow w wypadku bledu mapowania
						for (Templates savedTemplate : savedTemplates)
						{
							TemplatesManager.delete(savedTemplate);
						}
						result = i18nCustom.getString("Niepoprawne_mapowanie_wartosci_indeksow_w_klasie_dokumentow_dla_szablonow_faktur")
								+ " " + i18nCustom.getString("Odlacz_dokument_od_procesu_usun_szablon_recznie_i_dodaj_go_ponownie");
		    			status = "ERROR";
		    			whereToGo = "back";
		    			throw new PlusEFakturaException(result);
					}
					result = i18nCustom.getString("Poprawnie_dodano_szablon_o_podanych_kryteriach");
		            status = "OK";	
			    }
		    }
	        else if ( akcja.equalsIgnoreCase("modify") )
		    {
			    if ( documentClass == null ) 
			    {
		  			//Wysyla komunikat: klasa dla szablonow nie istnieje w systemie
		  			result = i18nCustom.getString("Klasa_dokumentow_dla_szablonow_faktur_nie_istnieje_w_systemie");
		  			status = "ERROR";
		           	throw new PlusEFakturaException(result);
			    }
			    else 
			    {
				    // Wyswietlenie komunikatu o istnieniu klasy z szablonami faktur
		  			log.info( "Klasa dokumentow dla szablonow faktur o nazwie " + sClassName + " istnieje w systemie" );
		  			sDocClassId = documentClass.getId().toString();
		  			
		  			if (StringUtils.isNotBlank(phraseLocation))
		  			{
		  				phraseLocation = Validator.validatePhraseLocation(phraseLocation, i18nCustom);
		  			}
		  			
		    		// Long.valueOf throws NumberFormatException for a missing or non-numeric id,
		    		// which ends in the generic error branch; the same holds in delete.
		    		template = TemplatesManager.getTemplateById(Long.valueOf(templateId));

		    		// Indexes are written before the row is changed, so a mapping failure throws
		    		// while the stored template is still untouched.
		    		if (!modifyWithoutXml)
		    		{
						try
						{
							//uaktualnienie indeksow dokumentu
							hmIndecies.put(sTemplateIdIndexId, templateId);
							indexMapped = DBManagement.UpdateIndeciesToDB(hmIndecies, sDocClassId,
									String.valueOf(document.getId()));
						}
						catch (Exception e)
						{
							log.error(e.getMessage(), e);
							indexMapped = false;
						}
						if (!indexMapped)
						{
							result = i18nCustom.getString("Niepoprawne_mapowanie_wartosci_indeksow_w_klasie_dokumentow_dla_szablonow_faktur")
									+ " "
									+ i18nCustom.getString("Odlacz_dokument_od_procesu_usun_szablon_recznie_i_dodaj_go_ponownie");
							status = "ERROR";
							whereToGo = "back";
							throw new PlusEFakturaException(result);
						}
						template.setFileId(file.getId());
		    		}
					// Unlike add, the whole s_email value goes into this one row, without
					// splitting on ";".
					template.setEmail(email);
					template.setReceivingEmail(receivingEmail);
					template.setPhrase(phrase);
					template.setPhraseLocation(phraseLocation);
					template.setPriority(iPriority);
					TemplatesManager.update(template);
					result = i18nCustom.getString("Poprawnie_zmodyfikowano_wskazany_szablon");
		            status = "OK";	
			    }
		    }
	        else if ( akcja.equalsIgnoreCase("delete") )
			{
		    	template = TemplatesManager.getTemplateById(Long.valueOf(templateId) );
			  	TemplatesManager.delete(template);
			    
			    // With no templates class only the row is removed, and the result is still OK.
			    if ( documentClass != null ) 
			    {
				    // Wyswietlenie komunikatu o istnieniu klasy z szablonami faktur
		  			log.info( "Klasa dokumentow dla szablonow faktur o nazwie " + sClassName + " istnieje w systemie" );
		  			sDocClassId = documentClass.getId().toString();
		
					// Finds every file in the class whose template-id index equals templateId,
					// compared as an Integer; for example, id 42 removes all files indexed with
					// 42.
					IndexTable indexTable = dbm.getIndexByNameInDocClass(sDocClassId, "Identyfikator szablonu");
					Map<Long, Object> indexes = new HashMap<Long, Object>();
					indexes.put(indexTable.getId(), Integer.valueOf(templateId));  
					List<WfFile> docsToRemove = fileFinder.findByIndexes(indexes, documentClass.getId() );
					
					if ( CollectionUtils.isNotEmpty(docsToRemove) )
					{
					    //Pobranie instancji FileService
						FileService fileService = SpringContext.getBean(FileService.class);
						for ( WfFile docToRemove : docsToRemove )
						{
							fileService.deleteFile(docToRemove.getId());
						}
					}
			    }
				result = i18nCustom.getString("Poprawnie_usunieto_wskazany_szablon");
				status = "OK";
			}	
	        else 
	        {
	        	// Reached only for an action other than add, modify or delete, once the file
	        	// checks above have passed.
	        	result = i18nCustom.getString("Nieznana_akcja_operacji_na_szablonach");
	        	status = "ERROR";
	           	throw new PlusEFakturaException(result);
	        }
		}
	    catch(PlusEFakturaException e)
	    {
	        // Each throw above sets status, result and, where needed, whereToGo before throwing,
	        // so this handler only logs.
	        log.warn( e.getMessage() );
	    }
	    catch(Exception e)
	    {
	        // whereToGo is still "result" here, because it is set to "back" only right before a
	        // PlusEFakturaException is thrown.
	        status = "ERROR";
	        result = i18nCustom.getString("Blad_podczas_wykonywania_aplikacji_zarzadzajacej_szablonami");
	        log.error( e.getMessage(), e );
	    }
	    
	    /*
	     * Ustawienie zmiennej procesowej zawierajacej status wykonania i ewentualny komunikat o bledzie
	     */
		
	    try
	    {
			// Written in every outcome; s_akcja takes the routing value, replacing the action that
			// was read from it.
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
