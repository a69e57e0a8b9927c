/*
 * Scheduled tasks that create archive document classes with their indexes, and that store the name
 * of the class holding invoice templates as process data. Each task logs its parameters, rejects
 * unset values, calls PlusEFakturaTools or services fetched from the Spring context, and logs its
 * running time at the end, whether it succeeded or not. GenerateDocClass and
 * GenerateTemplatesDocClass both create a class through AddDocClassWithIndecies. The template
 * variant fixes most settings and then saves the class name. AddIndeciesForDocClass adds missing
 * indexes to a class that already exists, and SaveTempaltesDocClassInfo writes the same process
 * field as the template task, for a class that already exists. The tasks share no state except the
 * static logger.
 */
package com.talrarex.PlusEFaktura.util.PlannedExternalTask;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Scheduled tasks that create document classes and indexes and record which class holds invoice
 * templates. Every task logs failures instead of throwing, so a failed run ends normally and only
 * the log shows why.
 */
public class DocClassGenerator extends AbstractAdvancedTask
{
	/**
	 * Shared by all four tasks, so every message from this class lands in the same log category.
	 */
	public static Logger log = Logger.getLogger(DocClassGenerator.class);

	/**
	 * Creates a document class from caller-chosen settings and two comma-separated lists, where
	 * the name at each position pairs with the type at the same position. A null parameter makes
	 * equalsIgnoreCase throw NullPointerException, which the general catch logs as an error. The
	 * check for the mandatory invoice index is a substring match, so any name containing that
	 * phrase counts as present and nothing is prepended.
	 */
	@SuppressWarnings("unused")
	@AdvancedTask(
			name="GenerateDocClass",
			description="GenerateDocClass_desc",
			cancelable=false,
			translator = AdvancedTask.Translator.I18NCUSTOM
	)
	public static void GenerateDocClass(
			@TaskParam(name="sClassName", description="sClassName_desc")
			String sClassName,
			@TaskParam(name="sClassDescr", description="sClassDescr_desc")
			String sClassDescr,
			@TaskParam(name="sDevice", description="sDevice_desc")
			String sDevice,
			@TaskParam(name="sFolder", description="sFolder_desc")
			String sFolder,
			@TaskParam(name="sExpirationDate", description="sExpirationDate_desc")
			String sExpirationDate,
			@TaskParam(name="sIndeciesForDocClass", description="sIndeciesForDocClass_desc")
			String sIndeciesForDocClass,
			@TaskParam(name="sIndeciesTypesForDocClass", description="sIndeciesTypesForDocClass_desc")
			String sIndeciesTypesForDocClass,
			@TaskParam(name="sEncoding", description="sEncoding_desc")
			String sEncoding,
			@TaskParam(name="sCompressing", description="sCompressing_desc")
			String sCompressing,
			@TaskParam(name="sIndexing", description="sIndexing_desc")
			String sIndexing,
			@TaskParam(name="sCipherAlgorithm", description="sCipherAlgorithm_desc")
			String sCipherAlgorithm,
			@TaskParam(name="sKeyLength", description="sKeyLength_desc")
			String sKeyLength
	){

		// Every value is logged before any check, so a run that is refused for placeholder values
		// still shows them in the log.
		log.info("**************** GenerateDocClass(sClassName="+sClassName+
				", sClassDescr="+sClassDescr+
				", sDevice="+sDevice+
				", sFolder="+sFolder+
				", sExpirationDate="+sExpirationDate+
				", sIndeciesForDocClass="+sIndeciesForDocClass+
				", sIndeciesTypesForDocClass="+sIndeciesTypesForDocClass+
				", sEncoding="+sEncoding+
				", sCompressing="+sCompressing+
				", sIndexing="+sIndexing+
				", sCipherAlgorithm="+sCipherAlgorithm+
				", sKeyLength="+sKeyLength+
				") *****************");
		// Milliseconds since the epoch, subtracted from the stop time at the end to get the
		// duration.
		long startTime = new java.util.Date().getTime();
		boolean bResult=false;

		try
		{
			// The placeholder comparison ignores case, so any casing of the unset value is
			// refused.
			if(sClassName.equalsIgnoreCase("ustaw parametr")
					||sClassDescr.equalsIgnoreCase("ustaw parametr")
					||sDevice.equalsIgnoreCase("ustaw parametr")
					||sFolder.equalsIgnoreCase("ustaw parametr")
					||sExpirationDate.equalsIgnoreCase("ustaw parametr")
					||sIndeciesForDocClass.equalsIgnoreCase("ustaw parametr")
					||sIndeciesTypesForDocClass.equalsIgnoreCase("ustaw parametr")
					||sEncoding.equalsIgnoreCase("ustaw parametr")
					||sCompressing.equalsIgnoreCase("ustaw parametr")
					||sIndexing.equalsIgnoreCase("ustaw parametr")
					||sCipherAlgorithm.equalsIgnoreCase("ustaw parametr")
					||sKeyLength.equalsIgnoreCase("ustaw parametr")
					)
			{
				// Caught by the PlusEFakturaException handler below, so nothing is created and the
				// task still ends normally after logging the duration.
				throw new PlusEFakturaException("Ustaw parametry zadania zaplanowanego");
			}

			//dodawanie do listy indeksow te, ktore sa obligatoryjne dla faktur elektronicznych
			if(!sIndeciesForDocClass.contains("Faktura elektroniczna"))
			{
				// Name and type go on the front of both lists together so their positions still
				// match. Example: "NIP" with "string" becomes "Faktura elektroniczna,NIP" with
				// "string,string".
				sIndeciesForDocClass = "Faktura elektroniczna"+","+sIndeciesForDocClass;
				sIndeciesTypesForDocClass = "string,"+sIndeciesTypesForDocClass;
			}

			// Only the two index lists may differ from what the caller passed. The boolean result
			// only chooses which message is logged.
			bResult = PlusEFakturaTools.AddDocClassWithIndecies(sClassName, sClassDescr, sDevice, sFolder,
					sExpirationDate, sIndeciesForDocClass, sIndeciesTypesForDocClass, sEncoding, 
					sCompressing, sIndexing, sCipherAlgorithm, sKeyLength);

			if(bResult)
				log.info("Klasa dokumentow "+sClassName+" wraz z indeksami w pelni utworzona poprawnie w systemie PlusWorkflow");
			else
				log.warn("Proces tworzenia klasy dokumentow "+sClassName+" nie zakonczyl sie powodzeniem");
		}
		catch (PlusEFakturaException e)
		{
			// Expected refusals are logged at warn level without a stack trace.
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			// Any other failure, including a NullPointerException from a null parameter, is logged
			// with its stack trace.
			log.error(e.getMessage(), e);
		}

		// Taken after both catch blocks, so the duration is logged on success and on failure
		// alike. moduleDuration formats the millisecond difference.
		long stopTime = new java.util.Date().getTime();
		log.info("Czas trwania procesu tworzenia klasy dokumentow " +sClassName+": "+
				PlusEFakturaTools.moduleDuration(stopTime-startTime));
	}

	/**
	 * Creates the class that holds invoice templates. The caller sets only name, description,
	 * device and folder. On success the class name is saved so that other code can find the
	 * template class.
	 */
	@SuppressWarnings("unused")
	@AdvancedTask(
			name="GenerateTemplatesDocClass",
			description="GenerateTemplatesDocClass_desc",
			cancelable=false,
			translator = AdvancedTask.Translator.I18NCUSTOM
	)
	public static void GenerateTemplatesDocClass(
			@TaskParam(name="sClassName", description="sClassName_desc")
			String sClassName,
			@TaskParam(name="sClassDescr", description="sClassDescr_desc")
			String sClassDescr,
			@TaskParam(name="sDevice", description="sDevice_desc")
			String sDevice,
			@TaskParam(name="sFolder", description="sFolder_desc")
			String sFolder
	){

		log.info("**************** GenerateTemplatesDocClass(sClassName="+sClassName+
				", sClassDescr="+sClassDescr+
				", sDevice="+sDevice+
				", sFolder="+sFolder+
				") *****************");
		long startTime = new java.util.Date().getTime();
		boolean bResult=false;
		// Process type, task type and field name together give the place in process data where the
		// template class name is kept.
		final String sProcessTypeName = "pefaktur";
		final String sTaskTypeName = "templatesadministration";
		final String sProcessFieldName = "templatesdocclass";

		try
		{
			if(sClassName.equalsIgnoreCase("ustaw parametr")
					||sClassDescr.equalsIgnoreCase("ustaw parametr")
					||sDevice.equalsIgnoreCase("ustaw parametr")
					||sFolder.equalsIgnoreCase("ustaw parametr")
					)
			{
				// All four inputs are required. One placeholder value stops the task before
				// anything is created.
				throw new PlusEFakturaException("Ustaw parametry zadania zaplanowanego");
			}

			//przygotowywanie identyfikatororw, typow, itp. indeksow
			final String sExpirationDate = "NEVER";
			// The order must match the type list below, one type per name: six names, six types.
			final String sIndeciesForDocClass = "Identyfikator szablonu,Email dostawcy,Email odbiorcy,Fraza,Wyst\u0105pienie frazy,Priorytet";
			final String sIndeciesTypesForDocClass = "integer,string,string,string,string,integer";
			// Unlike GenerateDocClass, these settings and the index lists cannot be changed by the
			// caller. They are passed as strings in the same form AddDocClassWithIndecies takes
			// there.
			final String sEncoding = "false";
			final String sCompressing = "false";
			final String sIndexing = "false";
			final String sCipherAlgorithm = "";
			final String sKeyLength = "0";
			
			// No mandatory invoice index is prepended here. The six fixed template indexes are
			// passed as they stand.
			bResult = PlusEFakturaTools.AddDocClassWithIndecies(sClassName, sClassDescr, sDevice, sFolder,
					sExpirationDate, sIndeciesForDocClass, sIndeciesTypesForDocClass, sEncoding, 
					sCompressing, sIndexing, sCipherAlgorithm, sKeyLength);

			if(bResult)
			{
				log.info("Klasa dokumentow "+sClassName+" wraz z indeksami w pelni utworzona poprawnie w systemie PlusWorkflow");

				log.info("Zapisywanie informacji o nazwie klasy dokumentow z szablonami faktur");
				// This runs only after creation succeeds, so a failed class is never recorded as
				// the template class.
				ProcessDataService processDataService = SpringContext
						.getBean(ProcessDataService.class);
				// If saving throws, the class already exists but its name is not recorded. The
				// error is logged, and SaveTempaltesDocClassInfo can record the name later.
				processDataService.saveProcessData(sProcessTypeName, 
						sTaskTypeName, sProcessFieldName, sClassName);
			}
			else
				log.warn("Proces tworzenia klasy dokumentow "+sClassName+" nie zakonczyl sie powodzeniem");
		}
		catch (PlusEFakturaException e)
		{
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}

		long stopTime = new java.util.Date().getTime();
		log.info("Czas trwania procesu tworzenia klasy dokumentow " +sClassName+": "+
				PlusEFakturaTools.moduleDuration(stopTime-startTime));
	}

	/**
	 * Adds to an existing class each listed index it does not have yet. Each name also serves as
	 * that index's description. Indexes already on the class are left unchanged and only logged.
	 */
	@SuppressWarnings("unused")
	@AdvancedTask(
			name="AddIndeciesForDocClass",
			description="AddIndeciesForDocClass_desc",
			cancelable=false,
			translator = AdvancedTask.Translator.I18NCUSTOM
	)
	public static void AddIndeciesForDocClass(
			@TaskParam(name="sClassName", description="sClassName_desc")
			String sClassName,
			@TaskParam(name="sIndeciesForDocClass", description="sIndeciesForDocClass_desc")
			String sIndeciesForDocClass,
			@TaskParam(name="sIndeciesTypesForDocClass", description="sIndeciesTypesForDocClass_desc")
			String sIndeciesTypesForDocClass
	){

		log.info("**************** AddIndeciesForDocClass(sClassName="+sClassName+
				", sIndeciesForDocClass="+sIndeciesForDocClass+
				", sIndeciesTypesForDocClass="+sIndeciesTypesForDocClass+
				") *****************");
		long startTime = new java.util.Date().getTime();

		try
		{
			// Holds the class id as text, the form in which CreateIndexForDocClass takes it.
			String docClassId = "";

			DocumentClassService documentClassService = 
					SpringContext.getBean(DocumentClassService.class);
			// A null result or a class without an id stops the task before any index is touched.
			DocumentClass documentClass = documentClassService.getDocumentClass(sClassName, new String[]{});

			if(documentClass == null) {
				throw new PlusEFakturaException("Klasa dokumentow "+sClassName +
						" nie istnieje w systemie PlusWorkflow. Proces dodawania indeksow wstrzymany");
			}else{
				Long id = documentClass.getId();
				if(id == null){
					throw new PlusEFakturaException("Klasa dokumentow " + sClassName + 
							" nie posiada identyfikatora");
				}else{
					docClassId = String.valueOf(id);
				}
			}
			
			// The split does not trim and drops trailing empty strings. Example: "A, B," gives the
			// two names "A" and " B", with the leading space kept.
			String [] indeciesToCreateTab = sIndeciesForDocClass.split(",");
			// A second split of the same name list, so each description equals its index name.
			String [] indeciesDescrToCreateTab = sIndeciesForDocClass.split(",");
			// The type array follows the length of the name list. Missing or unknown types become
			// "string". Example: names "A,B,C" with types "date,foo" give date, string, string.
			String [] indeciesTypesToCreateTab = new String[indeciesToCreateTab.length];
			// May be shorter or longer than the name list. Extra types are ignored, and the loop
			// below fills gaps with string.
			String [] typesSplit = sIndeciesTypesForDocClass.split(",");

			for (int i = 0; i<indeciesTypesToCreateTab.length ; i++) 
			{
				// Only these five type names are kept, in lower case. Anything else falls back to
				// string.
				if(typesSplit.length >= i+1 && typesSplit[i]!=null && 
						(typesSplit[i].equalsIgnoreCase("string") || typesSplit[i].equalsIgnoreCase("date") || 
								typesSplit[i].equalsIgnoreCase("integer") ||
								typesSplit[i].equalsIgnoreCase("float") || typesSplit[i].equalsIgnoreCase("list")))
					indeciesTypesToCreateTab[i] = typesSplit[i].toLowerCase();
				else
					indeciesTypesToCreateTab[i] = "string";
			}

			// The two arrays come from the same split, so their lengths always match and this
			// condition is always true.
			for(int i =0; i < indeciesToCreateTab.length && indeciesToCreateTab.length==indeciesDescrToCreateTab.length; i++)
			{
				// The lookup is by class name and index name. Its string result is compared
				// against "-1" below.
				String sIndexId = PlusEFakturaTools.GetIndexIdForDocClass(sClassName, indeciesToCreateTab[i]);

				// "-1" from the lookup means the index is absent. Only then is it created, so
				// running the task again adds nothing new.
				if(sIndexId.equalsIgnoreCase("-1"))
				{
					log.info("Indeks "+indeciesToCreateTab[i]+" nie istnieje dla klasy dokumentow "+sClassName+". Tworzenie indeksu");
					long indexId = -1;
					
					indexId = PlusEFakturaTools.CreateIndexForDocClass(docClassId, indeciesToCreateTab[i], 
							indeciesDescrToCreateTab[i], indeciesTypesToCreateTab[i], "");

					// A -1 id means creation failed. That is logged and the loop carries on with
					// the next index.
					if(indexId!=-1)
						log.info("Indeks o nazwie "+indeciesToCreateTab[i]+
								" i typie "+indeciesTypesToCreateTab[i]+
								" stworzony poprawnie w klasie dokumentow "+sClassName);
					else
						log.warn("Blad podczas dodawania indeksu o nazwie "+indeciesToCreateTab[i]+
								" i typie "+indeciesTypesToCreateTab[i]+
								" w klasie dokumentow "+sClassName);
				}
				else
					log.info("Indeks "+indeciesToCreateTab[i]+" istnieje dla klasy dokumentow "+sClassName);
			}
		}
		catch (PlusEFakturaException e)
		{
			// Covers a missing class or a class without an id, which stops the task before any
			// index is created.
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			// Failures of earlier indexes are not undone. Indexes created before the exception
			// stay on the class.
			log.error(e.getMessage(), e);
		}

		long stopTime = new java.util.Date().getTime();
		log.info("Czas trwania procesu tworzenia indeksow dla klasy dokumentow " +sClassName+": "+
				PlusEFakturaTools.moduleDuration(stopTime-startTime));
	}

	/**
	 * Records an existing class as the template class without creating anything. The name is
	 * checked for blankness and for existence first, so a name that matches no class is never
	 * saved.
	 */
	@SuppressWarnings("unused")
	@AdvancedTask(
			name="SaveTempaltesDocClassInfo",
			description="SaveTempaltesDocClassInfo_desc",
			cancelable=false,
			translator = AdvancedTask.Translator.I18NCUSTOM
	)
	public static void SaveTempaltesDocClassInfo(
			@TaskParam(name="sClassName", description="sClassName_desc")
			String sClassName
	){

		log.info("**************** saveTempaltesDocClassInfo(sClassName="+sClassName+
				") *****************");
		long startTime = new java.util.Date().getTime();
		// These three keys must match those in GenerateTemplatesDocClass, because both tasks write
		// the same process field.
		final String sProcessTypeName = "pefaktur";
		final String sTaskTypeName = "templatesadministration";
		final String sProcessFieldName = "templatesdocclass";

		try
		{
			log.info("Zapisywanie informacji o nazwie klasy dokumentow z szablonami faktur");

			// isBlank is true for null, empty and whitespace-only text. A null name here therefore
			// ends in a warning rather than the NullPointerException the other tasks would raise.
			if(StringUtils.isBlank(sClassName))
				throw new PlusEFakturaException("Podaj nazwe klasy dokumentow");

			DocumentClassService documentClassService = 
					SpringContext.getBean(DocumentClassService.class);
			DocumentClass documentClass = documentClassService.getDocumentClass(sClassName, new String[]{});

			if(documentClass == null)
				throw new PlusEFakturaException("Klasa dokumentow "+sClassName +
						" nie istnieje w systemie");

			ProcessDataService processDataService = SpringContext
					.getBean(ProcessDataService.class);
			// Overwrites whatever class name the template task or an earlier run stored under the
			// same three keys.
			processDataService.saveProcessData(sProcessTypeName, 
					sTaskTypeName, sProcessFieldName, sClassName);
		}
		catch (PlusEFakturaException e)
		{
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}

		long stopTime = new java.util.Date().getTime();
		// Logged on every path, including refusals, as in the other tasks.
		log.info("Czas trwania procesu dodawania informacji o klasie dokumentow dla szablonow faktur o nazwie " +sClassName+": "+
				PlusEFakturaTools.moduleDuration(stopTime-startTime));
	}
}
