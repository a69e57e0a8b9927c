/*
 * Workflow helpers working with the archive, the process context and an internal database.
 * generatePDF builds document indices by mapping process variables through configured actions,
 * creates a PDF from a template, saves it in the archive and attaches it to the activity.
 * rewriteDocument copies one class's documents from an earlier process into another class for the
 * current process. The remaining static helpers check access, produce zero-padded sequence
 * numbers, format dates, turn semicolon-separated logins into real names, and read or update a
 * card's status column. That SQL is built by concatenation, with values passed through escapeSql.
 */
package com.talrarex.util.extension.P0050;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;

public class P0050Tools 
{
	public static Logger log = Logger.getLogger(P0050Tools.class);
	
	public void generatePDF(SharkTransaction st, String sActivityId, String sProcessId, String sPath, List<Boolean> lWhichTables, List<Boolean> lWhichHeaders, String sDocClassName) throws Exception
	{
		HashMap<String, Object> mProcessContextMap = (HashMap<String, Object>) SharkClientFunctions.getProcessContextMap(st, sProcessId);
		generatePDF(sActivityId, sProcessId, mProcessContextMap, sPath, lWhichTables, lWhichHeaders, sDocClassName);
		// The same map is written back to both the activity context and the process context after
		// generation. Whatever the generation step leaves in the map is therefore stored in both
		// places.
		SharkClientFunctions.setActivityContextMap(st, sProcessId, sActivityId, mProcessContextMap);
		SharkClientFunctions.setProcessContextMap(st, sProcessId, mProcessContextMap);
	}
	
	public void generatePDF(String sActivityId, String sProcessId, Map<String, Object> mProcessContextMap, String sPath, List<Boolean> lWhichTables, List<Boolean> lWhichHeaders, String sDocClassName) throws Exception
	{
		try {
			// Only the case where both ids are null is rejected. A null or empty context map makes
			// the method return without generating or attaching anything.
			if (sProcessId == null && sActivityId == null) {
				throw new Exception(
						"Błędny processId i/lub activityId");
			}

			if (mProcessContextMap != null && mProcessContextMap.size() > 0) {
				
				log.debug("scieżka pliku ze wozrem: ".concat(sPath));
				log.debug("klasa dokumentów: ".concat(sDocClassName));
				
				//ustawiam parametry opcjonalne
				Map<String, Object> optionalParameters = new HashMap<String, Object>();
				optionalParameters.put("variablesMarker", "@");
				optionalParameters.put("whichTables", lWhichTables);
				optionalParameters.put("whichHeaders", lWhichHeaders);

				//generuje indeksy do dokumentu
				DBManagement dbm = new DBManagement();
				DocClassTable docClass = dbm.getDocClassByName(sDocClassName);

				HashMap<String, Object> hmDocClassIndecies = new HashMap<String, Object>();
				// Actions are loaded by the id of the target document class. An action is used
				// only when three things hold: its actionValue occurs as a substring of
				// sProcessId, its source is "changeProcessData", and its type is
				// "rewriteIdxFromProcessToDoc".
				ArrayList<ActionTable> alActions = DBManagement.GetAllActions(docClass.getId().toString());
				
				if (alActions != null && alActions.size() > 0) 
				{
					for (int k = 0; k < alActions.size(); k++) 
					{
						log.debug("\n\n\n\n\n\n\n\n\n");
						ActionTable actionTable = alActions.get(k);
																	
						// jesli dzialanie sie tyczy obecnego procesu to
						if (sProcessId.indexOf(actionTable.getActionValue()) > -1) 
						{
							if (actionTable.getActionSource().compareTo("changeProcessData") == 0) 
							{
								if (actionTable.getActionType().compareTo("rewriteIdxFromProcessToDoc") == 0) 
								{
									// actionValue2 holds "index=variable" pairs separated by "&".
									// For "idxA=varA&idxB=varB", idxA gets the context value of
									// varA and idxB gets that of varB. A pair that does not split
									// into exactly two parts is skipped, and a missing variable
									// stores null. A later action overwrites an earlier mapping
									// for the same index.
									String indeciesMappings = actionTable.getActionValue2();
									if(indeciesMappings != null && indeciesMappings.trim().compareToIgnoreCase("") != 0)
									{
										String [] sSets = indeciesMappings.split("&");
										for(int f=0; f<sSets.length; f++)
										{
											String[] sSet = sSets[f].split("=");
											if(sSet.length == 2)
											{
												hmDocClassIndecies.put(sSet[0], mProcessContextMap.get(sSet[1]));
											}
										}
									}
								}
							}
						}
					}
				}
				
				// Each index becomes a "name=value" string, with a null value printed as "null".
				// The order follows HashMap iteration and is not fixed.
				String[] indexes = new String[hmDocClassIndecies.size()];
				int i = 0;
				for (String key : hmDocClassIndecies.keySet()) {
					indexes[i] = key + "=" + hmDocClassIndecies.get(key);
					i++;
				}
				optionalParameters.put("documentIndices", indexes);

				log.debug("Generowanie dokumentu PDF");
				// The returned id is used below as a file id within the class to find the archived
				// document. That document is then attached to the activity as "admin".
				Long docId = PrepeareDoc.createPdfAndSaveInArchive(sPath, sDocClassName, mProcessContextMap, sProcessId, optionalParameters);

				DocumentService documentService = ServiceFactory.getDocumentService();
				DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
				DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
				DocumentClass documentClass = documentClassService.getDocumentClass(sDocClassName, new String[] {});
				WfDocument wfDocument = documentFinder.findByFileId(docId, documentClass.getId());
				documentService.attachDocumentToProcess(wfDocument, "admin", sProcessId, sActivityId);
			}
		} catch (Exception ex) {
			log.error("Generowanie metryczki nie powiodło się ");
			log.error(ex);
			// Errors are logged and rethrown, so the caller still sees the failure.
			throw ex;
		}
	}
	
	public String rewriteDocument(String oldProcessId, String processId, String activityId, String userLogin, String fromClassName, String toClassName)
	{
		
		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
		// Only documents of the old process whose class id equals that of fromClassName are
		// copied. Each copy goes into toClassName and is attached to the activity when processId
		// and activityId are both non-empty.
		List<WfDocument> oldProcessDocuments = documentFinder.getDocumentsFromProcess(oldProcessId, new String[]{});
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		DocumentClass toClass = documentClassService.getDocumentClass(toClassName, new String[]{});
		DocumentClass documentClass = documentClassService.getDocumentClass(fromClassName, new String[]{});
		DocumentService documentService = ServiceFactory.getDocumentService();
		
		
		Long docClassId = documentClass.getId();
		String sNewFileDesc = "";
		
		for(WfDocument documentToCopy : oldProcessDocuments)
		{
			
			if(docClassId.equals(documentToCopy.getDocumentClassId()))
			{
				log.debug("Przypisuję document z klasy: " + fromClassName + " o documentId: " + documentToCopy.getId());
			
				WfFile fromWfFile = documentToCopy.getFile();
				
				String fileNameEx = getFileExtension(fromWfFile.getFileName());
				
				InputStream fromInputStream = null;			
				// The new description is the old one when it contains a dot, and otherwise the old
				// file name. For example, description "Skan" with file "skan.pdf" gives
				// "skan.pdf".
				sNewFileDesc = fromWfFile.getDescription();
				if(sNewFileDesc.indexOf(".") < 0)
					sNewFileDesc = fromWfFile.getFileName();
				
				try {
					DocumentDefinition documentDefinition = new DocumentDefinition();
					documentDefinition.setDescription(sNewFileDesc);
					documentDefinition.setDocumentClassId(toClass.getId());
					// The new file name is only the old extension, e.g. "skan.pdf" gives "pdf",
					// and it is "" when the old name has no extension.
					documentDefinition.setFileName(fileNameEx);
					documentDefinition.setUserName(userLogin);
					File file = new File(fromWfFile.getFullPath());
					fromInputStream = new FileInputStream(file);
					log.debug("Utworzyłem inputStream, rozpoczynam dodawanie dokumentu");
					documentDefinition.setInputStream(fromInputStream);
					WfDocument addDokument = documentService.addDocument(documentDefinition);
					log.debug("Dokument został dodany do archiwum, podłączam dokument do procesu");
					if(processId != null && !processId.isEmpty() && activityId != null && !activityId.isEmpty()){
						documentService.attachDocumentToProcess(addDokument, userLogin, processId, activityId);
						log.debug("Dodano dokument do procesu");
					}
				} catch (Exception ex) {
					log.error("Nie powiodło się dodawanie dokumentu ");
					// A failure is logged and the loop moves on to the next document. The method
					// returns "" whether or not any copy succeeded.
					log.error(ex.getMessage());
				} finally {
					IOUtils.closeQuietly(fromInputStream);
				}
			}
			
		}
		return "";
	}
	
	/**
	 * Splits on literal dots and returns the last part when there are at least two parts.
	 * "a.tar.gz" gives "gz" and ".gif" gives "gif". "a" and "a." give "" because split drops
	 * trailing empty strings, and null or empty input also gives "".
	 */
	public static String getFileExtension(String fullName) {
		//dokument1.gif
		if(fullName != null && !fullName.isEmpty())
		{
			String[] result = fullName.split("\\.");
		
			if(result.length > 1 )
				return result[result.length - 1];
			else
				return "";
		}else{
			return "";
		}
	}

	
	/**
	 * zwraca true jesli uzytkownik ma dostep
	 */
	public boolean sprawdzDostep(String userLogin, Map<String, Object> contextMap)
	{
		// A plant value containing the fixed text grants access at once. Otherwise the user is
		// refused only when listed among the users of one fixed role, and granted in every other
		// case. The context value must be a String, or the cast fails.
		String sZakladProdukcyjny = (String) contextMap.get("zaklad_produkcyjny");	
		if(sZakladProdukcyjny != null && sZakladProdukcyjny.indexOf("Pomorzanka") > -1)
			return true;
		
	    UserFinder userFinder = FinderFactory.getUserFinder();
		RoleService roleService = ServiceFactory.getRoleService();
		Role role = roleService.getRole("millano", "ko", "marketing_KDC");
		
		
		List<User> usersList = userFinder.findByRoleId(role.getId());
		
		for(User user: usersList)
		{
			if(user.getUserName().equals(userLogin))
				return false;
			
		}
		
		return true;
		
	}
	
	/**
	 * Sluzy do generowania indeksow
	 */
	public static String generateNextValue(String sValue, int iPosNr)
	{
		// Slashes become underscores to form the sequence name, e.g. "KO/2" reads "seq_KO_2". The
		// next value is reduced by one and zero-padded to iPosNr digits, so 43 with iPosNr 5 gives
		// "00042". A number longer than iPosNr is kept whole, not cut.
		sValue = sValue.replace("/", "_");
		
		long lNr = DBManagement.getNextSequenceValue("seq_" + sValue);
		lNr--;
		
		return String.format("%0"+ iPosNr + "d",lNr).toString();
	}
	
	
	public static String getCurrentCalendarDate(String sFormat)
	{
		// A new SimpleDateFormat is created on every call because the class is not thread-safe. An
		// invalid pattern throws IllegalArgumentException.
		DateFormat dateFormat = new SimpleDateFormat(sFormat);
		
		Calendar cal = Calendar.getInstance();
		
		return dateFormat.format(cal.getTime());
	}
	
	public static String getCurrentDate(String sDataFormat)
	{
		// Gives the same result as getCurrentCalendarDate, here through getDate with the current
		// time.
		return getDate(new Date(), sDataFormat);
	}
	
	public static String getDate(Date dDate, String sDataFormat)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(sDataFormat);
		return sdf.format(dDate);
	}
	
	public static String getRealNameForUserId(String userId)
	{
		log.trace("************ getRealNameForUserId(userId=" + userId + ") ************");
		String userName = "";
		StringBuffer sb = new StringBuffer();
		try{
			if(!userId.equals(""))
			{
				log.debug("pobieram dane o uzytkowniku: " + userId);
				// Each login separated by ";" becomes one line ending in "\n". For "u1;u2", a
				// found real name is used, and an unknown login shows as "u2 (login)". The name
				// map is fetched again for every login. Empty input gives "", and an exception,
				// such as one from a null userId, is logged and returns whatever lines were built
				// so far.
				String[] userIds = userId.split(";");
				for(String s: userIds)
				{
					SortedMap<String,String> realNames = UsersManagement.getAllUserIdRealNamePairs(true);
					userName = realNames.get(s);
					if(userName == null || userName.length() == 0)
						userName = s + " (login)"; //jeśli nie odnajdzie imienia i nazwiska danego uzytkownika to zwroci wartosc loginu
					sb.append(userName).append("\n");
				}
			}		
		}catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		return sb.toString();
	}
	public static void setStatusCard(String sCardNum, String sStatus,String procType){
		String tableName = "";
		
		// procType "C" selects pm_idx_ko and "D" selects pm_idx_d, case-insensitively. Any other
		// value leaves the table name empty.
		if(procType.equalsIgnoreCase("C"))
			tableName = "pm_idx_ko";
		
		if(procType.equalsIgnoreCase("D"))
			tableName = "pm_idx_d";
		
		
		log.info("sprawdzam status");
		//sprawdzamy czy karta jest w bazie
		String sCardNoInDB = readCardNumber(sCardNum, tableName);
		
		// The status is written only when the card number is found in the table. An unknown card
		// and a failed read both yield "" and skip the update.
		if(sCardNoInDB.equals(""))
		{
			log.debug("brak zmiennej status karty w proocesie");	
		}else{
			log.debug("ustawiam status karty w proocesie");
			writeStatusCard(sCardNum, sStatus,tableName);
		}											
	}
	// podwaja apostrofy, aby wartosc nie wyszla poza literal SQL
	private static String escapeSql(String sValue) {
		return sValue == null ? null : sValue.replace("'", "''");
	}
	private static String readCardNumber(String sCardNo,String tableName) {
		Connection con = null;
		String sResult = "";
		try {
			// Returns the card number column from the one-result query, or "" when there is no row
			// or the query fails. The connection is released in finally even on failure.
			con = InternalDataBase.connect();
			String sQuery = "select distinct numer_zlecenia from "+tableName+" where numer_zlecenia = '"
					+ escapeSql(sCardNo) + "'";
			log.info(sQuery);

			HashMap<String, String> hResult = InternalDataBase
					.executeOneResultQuery(con, sQuery);

			if (hResult != null && hResult.size() > 0) {
				sResult = hResult.get("numer_zlecenia");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				InternalDataBase.distconnect(con);
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}

		return sResult;
	}
	private static void writeStatusCard(String sCardNo,String sCardStatus,String tableName)
	{
		Connection con = null;
		try {
			// Errors are only logged, so the caller gets no sign of whether the update ran.
			con = InternalDataBase.connect();
			String sQuery = "update "+tableName+" set status_karty = '"+escapeSql(sCardStatus)+"' where numer_zlecenia = '"
					+ escapeSql(sCardNo) + "'";


			InternalDataBase.executeNoResultQuery(con, sQuery);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				InternalDataBase.distconnect(con);
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	public static String checkCardStatus(String sCardNo,String tableName)
	{
		Connection con = null;
		String sResult = "";
		try {
			// Unlike the private helpers, this method takes the table name directly from the
			// caller. It returns status_karty of the matching row, or "" when there is no row or
			// an error occurs.
			con = InternalDataBase.connect();
			String sQuery = "select distinct status_karty from "+tableName+" where numer_zlecenia = '"
					+ escapeSql(sCardNo) + "'";
			log.info(sQuery);

			HashMap<String, String> hResult = InternalDataBase
					.executeOneResultQuery(con, sQuery);

			if (hResult != null && hResult.size() > 0) {
				sResult = hResult.get("status_karty");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				InternalDataBase.distconnect(con);
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}

		return sResult;
	}
	


}
