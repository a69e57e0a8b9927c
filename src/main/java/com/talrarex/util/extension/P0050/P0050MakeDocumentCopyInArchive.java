/*
 * Copies the stored file of one archived document into another document class as a new archive
 * document. When a process and an activity are given, it also attaches the copy to that activity.
 * Both class names are resolved first. The source document is then looked up by its numeric id,
 * and its file is streamed from disk into a new document definition. The new document's id is
 * returned as a string, and missing classes or a failure inside the copy block give an empty
 * string instead.
 */
package com.talrarex.util.extension.P0050;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;

public class P0050MakeDocumentCopyInArchive {
	public static Logger log = Logger.getLogger(P0050MakeDocumentCopyInArchive.class);
	
	/**
	 * The transaction is not used. The call passes an empty activity id and the "admin" user, so
	 * on this path the copy is never attached to a process.
	 */
	public static String makeDocumentCopyInArchive(SharkTransaction t, String docId, String fromDocClass, String toDocClass, String processId){
		return makeDocumentCopyInArchive(docId, fromDocClass, toDocClass, processId, "", "admin");
	}
	
	public static String makeDocumentCopyInArchive(String docId, String fromDocClass, String toDocClass, String processId, String activityId, String userLogin ){
		log.debug("kopia dokumentow z klasy " + fromDocClass + " do klasy " + toDocClass);
		
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		DocumentClass fromClass = documentClassService.getDocumentClass(fromDocClass, new String[] {});
		DocumentClass toClass = documentClassService.getDocumentClass(toDocClass, new String[] {});
		
		String result = null;
		
		// If either class name resolves to null, the method logs an error and returns an empty
		// string without touching any document.
		if(fromClass != null && toClass != null){
			log.debug("Klasy z ktorej kopiowane sa dokumenty " + fromDocClass + " do klasy " + toDocClass);
			DocumentService documentService = ServiceFactory.getDocumentService();
			// Parsing and the source lookup run before the try block. A non-numeric docId
			// (NumberFormatException) or a failing lookup therefore propagates to the caller
			// instead of yielding an empty string.
			Long lDocId = Long.valueOf(docId);
			WfDocument fromWfDocument = documentService.getDocument(fromClass.getId(), lDocId);
			WfFile fromWfFile = fromWfDocument.getFile();
			
			// The target class path is only logged; it plays no part in the copy itself.
			String toDirPath = documentClassService.getFullPathForDocClass(toClass.getId());
			
			
			
			log.debug("Sciezka klasy w kt\u00f3rej zapisywany jest document: " + toDirPath);
			
			InputStream fromInputStream = null;			
			
			try {
				DocumentDefinition documentDefinition = new DocumentDefinition();
				documentDefinition.setDescription("Kopia dokumentu z klasy: " + fromDocClass);
				documentDefinition.setDocumentClassId(toClass.getId());
				documentDefinition.setFileName("Dokument");
				documentDefinition.setUserName(userLogin);
				File file = new File(fromWfFile.getFullPath());
				fromInputStream = new FileInputStream(file);
				log.debug("Utworzy\u0142em inputStream, rozpoczynam dodawanie dokumentu");
				documentDefinition.setInputStream(fromInputStream);
				WfDocument addDokument = documentService.addDocument(documentDefinition);
				result = addDokument.getId().toString();
				log.debug("Dokument zosta\u0142 dodany do archiwum, pod\u0142\u0105czam dokument do procesu");
				if(processId != null && !processId.isEmpty() && activityId != null && !activityId.isEmpty()){
					documentService.attachDocumentToProcess(addDokument, userLogin, processId, activityId);
					log.debug("Dodano dokument do procesu");
				}
			} catch (Exception ex) {
				log.error("Nie powiod\u0142o si\u0119 dodawanie dokumentu ");
				log.error(ex.getMessage(), ex);
				// Any exception in the block replaces the id with an empty string, including one
				// thrown while attaching after the document was already added.
				result = "";
			} finally {
				// closeQuietly accepts null, so the stream is released even when opening the file
				// failed.
				IOUtils.closeQuietly(fromInputStream);
			}
			
		} else {
			log.error("Brak klasy document\u0102\u0142w Faktury lub Dokumenty zwi\u00c4\u2026zane z fakturami");
			return "";
		}
		return result;
	}
}
