/*
 * Handles an AJAX POST that copies a card's archive documents into the current workflow process
 * and records their ids. doPost reads the process and activity ids and the card numbers, and calls
 * podlaczDokumenty when a process id is given. That method opens a Shark transaction and reads the
 * activity and process context maps. It picks card type C or D from the activity id, fetches the
 * file ids linked to the card number, copies each through P0050MakeDocumentCopyInArchive and
 * appends the new ids to the comma-separated DocIds. It writes DocIds into both maps and commits;
 * the response carries result FALSE only when that method failed.
 */
package com.talrarex.servlet.extension.P0050.pko;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.extension.P0050.P0050MakeDocumentCopyInArchive;
import com.talrarex.util.extension.P0050.P0050Tools;
import com.talrarex.util.extension.P0050.pko.P0050ZapisDanychKlienta;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;

public class P0050GetFiles extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	/**
	 * logger
	 */
	public static Logger log = Logger.getLogger(P0050GetFiles.class);

	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * The doGet method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	public void doGet(final HttpServletRequest request,
			final HttpServletResponse response) throws ServletException,
			IOException {

		response.setContentType("text/html");
		final PrintWriter out = response.getWriter();
		out
				.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
		out.println("<HTML>");
		out.println("  <HEAD><TITLE>A Servlet</TITLE></HEAD>");
		out.println("  <BODY>");
		out.print("    This is ");
		out.print(this.getClass());
		out.println(", using the GET method");
		out.println("  </BODY>");
		out.println("</HTML>");
		out.flush();
		out.close();
	}

	/**
	 * The doPost method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	public void doPost(final HttpServletRequest request,
			final HttpServletResponse response) throws ServletException,
			IOException {

		log.trace(
				"************************* GetDocClassId() servlet-doPost ********************");

		
		// Pobieram potrzebne parametry
		final String sProcessId = request.getParameter("sProcessId");		
		final String sActivityId = request.getParameter("sActivityId");
		log.info("processid ");
		log.info(sProcessId);
		log.info("activityid ");
		log.info(sActivityId);
		
		//wyciagniecie danych elementow z kontrolki
		final String sNrKO = request.getParameter("nr_ko");
		final String sNrKG = request.getParameter("nr_kg");
		final String sUserLogin = request.getParameter("user_login");
		final String sRodzajKarty = request.getParameter("rodzaj_karty");
		
		log.debug("pobrano dane - podlaczam dokumenty do procesu");
		// Defaults to true, so a request without sProcessId changes nothing and still gets an
		// empty, success-style response.
		boolean bPodlaczono = true;
		if(sProcessId != null){
			bPodlaczono = podlaczDokumenty(sProcessId, sActivityId, sNrKO, sNrKG, sUserLogin, sRodzajKarty);
		}
		
		//Wying zapytania ajaxowego
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		
		PrintWriter printWriter=null;

		final AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
		// Success is signalled by the absence of any item; the client sees an explicit result only
		// on failure.
		if (!bPodlaczono)
			ajaxXmlBuilder.addItem("result", "FALSE");
			
		printWriter = response.getWriter();
		
		
		final String sAjaxResponse = ajaxXmlBuilder.toString();
		
		log.debug(sAjaxResponse);
		
		printWriter.print(sAjaxResponse);
		
	}

	public String getServletInfo() {
		return "This is my default servlet created by Eclipse";
	}

	public void init() throws ServletException {
		
	}

	/**
	 * Kopiuje dokumenty karty do procesu i zapisuje ich identyfikatory w DocIds.
	 * 
	 * @param sProcessId
	 * @param sActivityId
	 * @param nrKO_DC
	 * @param nrKO_D
	 * @param userLogin 
	 * @param rodzajKarty 
	 */
	private boolean podlaczDokumenty(final String sProcessId, 
			final String sActivityId,
			final String nrKO_DC,
			final String nrKO_D,
			final String userLogin, final String rodzajKarty){
				
		log.info("**************** podlaczDokumenty *************");
		SharkTransaction st = null;
		
		try {
			// One transaction covers reading and writing both context maps, so the DocIds update
			// takes effect only at commit; the finally block clears the transaction whether or not
			// commit was reached.
			st = Shark.getInstance().createTransaction();
			
			Map<String,String> map = SharkClientFunctions.getActivityContextMap(
						st, sProcessId, sActivityId);
			Map<String,Object> procmap = SharkClientFunctions.getProcessContextMap(st, sProcessId);
			
			// The comma-separated ids already attached to the activity; new ids are appended to
			// this value rather than replacing it.
			String docIds = map.get("DocIds");
			log.debug(docIds);
			
			String sTypKarty = "";
			String sRodzajKartyC = "";
			// An activity id containing tworzenie_karty_produkcji_opakowania means a C card, any
			// other id a D card. A null sActivityId throws here, and the method returns false.
			if (sActivityId.indexOf("tworzenie_karty_produkcji_opakowania")!=-1) {
				sTypKarty = "C";
				sRodzajKartyC = map.get("rodzaj_karty");
				if (sRodzajKartyC == null)
					sRodzajKartyC = "";
			} else {
				sTypKarty = "D";
			}
						
			// The D number is used when it is exactly 10 characters; otherwise the C number is
			// tried under the same rule. If neither qualifies, nothing is copied, but the
			// unchanged DocIds is still written and committed.
			if (nrKO_D == null || nrKO_D.equals("") || nrKO_D.length() != 10){
				if (nrKO_DC != null && !nrKO_DC.equals("") && nrKO_DC.length() == 10){
					log.info("szukam dokumentow dla karty o numerze: "+nrKO_DC);
					ArrayList<String> list = 
						P0050ZapisDanychKlienta.getAllFileId("q_fileid_C_all", nrKO_DC);
					StringBuffer sb2 = new StringBuffer();
					String newDocId = "";
					if (!list.isEmpty()){
						for(final Iterator<String> iter=list.iterator();iter.hasNext();){
							final String fileIdTemp = iter.next();
							log.debug("probuje wykonac kopie dokumentow o id (z klasy zalacznikow): ".concat(fileIdTemp));
							// The copy is first made with second argument C - załączniki and
							// retried with C when an empty id comes back; the third argument
							// follows the activity's card type.
							if (sTypKarty.equals("C")) {
								newDocId = P0050MakeDocumentCopyInArchive
									.makeDocumentCopyInArchive(fileIdTemp,"C - załączniki" ,"C - załączniki",
										sProcessId, sActivityId, userLogin);
								if (newDocId.equals("")) {
									newDocId = P0050MakeDocumentCopyInArchive
										.makeDocumentCopyInArchive(fileIdTemp,"C" ,"C - załączniki", sProcessId, 
											sActivityId, userLogin);
								}
							}
							if (sTypKarty.equals("D")) {
								newDocId = P0050MakeDocumentCopyInArchive
									.makeDocumentCopyInArchive(fileIdTemp,"C - załączniki" ,"D - załączniki",
											sProcessId, sActivityId, userLogin);
								if (newDocId.equals("")) {
									newDocId = P0050MakeDocumentCopyInArchive
										.makeDocumentCopyInArchive(fileIdTemp,"C" ,"D - załączniki", sProcessId, 
												sActivityId, userLogin);
								}
								
							}
							log.debug("nowy id dokumentu to: ".concat(newDocId));
							// Only non-empty ids are collected, each followed by a comma that is
							// trimmed after the loop.
							if(newDocId != null && !newDocId.equals("")){
								sb2.append(newDocId);
								sb2.append(",");
							}
						}
					}
					String newDocIds = sb2.toString();
					if(newDocIds.length() > 0){
						// Drops the trailing comma: ids 11 and 12 build 11,12, and this line turns
						// that into 11,12.
						newDocIds = newDocIds.substring(0, newDocIds.length()-1);
					}
					if(!newDocIds.equals("")){
						// An existing DocIds of 5 plus new ids 11,12 gives 5,11,12; an empty
						// DocIds is replaced outright. If the context has no DocIds entry, this
						// call throws and the method returns false.
						if (!docIds.equals("")){
							docIds = docIds.concat(",").concat(newDocIds);
						}
						else {
							docIds = newDocIds;
						}
					} else {
						log.debug("nie pobrnao plikow");
					}
					// The status becomes W ZMIANIE only for a C activity, and only when the
					// request's rodzaj_karty is absent or equals Aktualizacja karty, ignoring
					// case.
					if (sTypKarty == "C" && (rodzajKarty == null || rodzajKarty.equalsIgnoreCase("Aktualizacja karty"))) {
						P0050Tools.setStatusCard(nrKO_DC, "W ZMIANIE", "C");
					}
				}
			} else { //glowna czesc petli ifa, warunek spelniony - pobranie dokumentow dla karty KO
				// Mirrors the C branch for a D card number, using q_fileid_D_all and D source
				// arguments, with the same retry, joining and status rules.
				log.info("szukam dokumentow dla karty o numerze: "+nrKO_D);
				ArrayList<String> list = 
					P0050ZapisDanychKlienta.getAllFileId("q_fileid_D_all", nrKO_D);
				StringBuffer sb = new StringBuffer();
				String newDocId = "";
				if (!list.isEmpty()){
					for(final Iterator<String> iter=list.iterator();iter.hasNext();){
						final String fileIdTemp = iter.next();
						log.debug("probuje wykonac kopie dokumentow o id (z klasy zalacznikow): ".concat(fileIdTemp));
						if (sTypKarty.equals("D")) {
							newDocId = P0050MakeDocumentCopyInArchive
								.makeDocumentCopyInArchive(fileIdTemp,"D - załączniki" ,"D - załączniki",
									sProcessId, sActivityId, userLogin);
							if (newDocId.equals("")) {
								newDocId = P0050MakeDocumentCopyInArchive
									.makeDocumentCopyInArchive(fileIdTemp,"D" ,"D - załączniki", sProcessId, 
										sActivityId, userLogin);
							}
						}
						if (sTypKarty.equals("C")) {
							newDocId = P0050MakeDocumentCopyInArchive
								.makeDocumentCopyInArchive(fileIdTemp,"D - załączniki" ,"C - załączniki",
									sProcessId, sActivityId, userLogin);
							if (newDocId.equals("")) {
								newDocId = P0050MakeDocumentCopyInArchive
									.makeDocumentCopyInArchive(fileIdTemp,"D" ,"C - załączniki", sProcessId, 
										sActivityId, userLogin);
							}
						}
						log.debug("nowy id dokumentu to: ".concat(newDocId));
						if(newDocId != null && !newDocId.equals("")){
							sb.append(newDocId);
							sb.append(",");
						}
					}
				}
				String newDocIds = sb.toString();
				if(newDocIds.length() > 0){
					newDocIds = newDocIds.substring(0, newDocIds.length()-1);
				}
				if(!newDocIds.equals("")){
					if (!docIds.equals("")){
						docIds = docIds.concat(",").concat(newDocIds);
					}
					else {
						docIds = newDocIds;
					}
				} else {
					log.debug("nie pobrnao plikow");
				}
				// Here the status change applies only when the activity is a D activity.
				if (sTypKarty == "D" && (rodzajKarty == null || rodzajKarty.equalsIgnoreCase("Aktualizacja karty"))) {
					P0050Tools.setStatusCard(nrKO_D, "W ZMIANIE", "D");
				}
			}
			
			log.debug("ustawiam docids");
			log.debug("docIds");
			// DocIds is stored in both the activity and the process context, so both levels hold
			// the same list after commit.
			map.put("DocIds", docIds);
			procmap.put("DocIds", docIds);
			SharkClientFunctions.setActivityContextMap(st, sProcessId, sActivityId, map);
			SharkClientFunctions.setProcessContextMap(st, sProcessId, procmap);
			st.commit();
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			if (st!=null)
				SharkFunctions.ClearSharkTransaction(st);
		}
	}

}
