package com.talrarex.servlet.extension.P0050.pko;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.extension.P0050.P0050OUData;
import com.talrarex.util.extension.P0050.pko.P0050DCNumber;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0050GetProcessData extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	/**
	 * logger
	 */
	public static Logger log = Logger.getLogger(P0050GetProcessData.class);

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

		// Wying zapytania ajaxowego		
		PrintWriter printWriter=null;

		final AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
		
		boolean aktualizujZWC=true;
		String sQuery = "";
		String sNrKarty = "";
		final Map<String,String> customKeys = new HashMap<String,String>();
		final Map<String,String> criteria   = new HashMap<String,String>();
		//Pobieram dane i uzupelniam formatke
		final String sNrKO = request.getParameter("nr_ko");
		final String sNrKW = request.getParameter("nr_kw");
		final String sNrKG = request.getParameter("nr_kg");
		final String sTypProcesu = request.getParameter("typ");
		// uprawnienia sprawdzane dla uzytkownika zalogowanego w sesji
		final HttpSession session = request.getSession(false);
		final String sUserLogin = session == null ? null : (String) session.getAttribute("username");
		String tabela = "";
		log.debug("typ karty: "+sTypProcesu);
		if (sTypProcesu.indexOf("CD")==-1 && sTypProcesu.indexOf("C")==-1)
			tabela = "pm_idx_d";
		else 
			tabela = "pm_idx_ko";
		
		if (sprawdzZakladKarty(sNrKO,tabela)){
			log.debug("karta z KDC");
		} else {
			log.debug("karta z ZWC");
			String sListaUzytkownikowORoli = P0050OUData.getUsersForRole("marketing_KDC");
			if (sListaUzytkownikowORoli != null && !sListaUzytkownikowORoli.equals("")
					  && (";" + sListaUzytkownikowORoli + ";").indexOf(";" + sUserLogin + ";")!=-1 ){
				log.debug("uzytkownik posiada role marketing KDC - moze aktualizowac karty tylko dla KDC Przykladowo");
				//to mogę generować i aktualizovać tylko karty z KDC
				aktualizujZWC = false; 
			} 
		}
			
		if (aktualizujZWC){
			if (!sNrKO.equals("")){
				log.debug("Znaleziono numer karty opakowania: ".concat(sNrKO));
				sQuery = "q_pobierz_dane_KO";
				sNrKarty = sNrKO;
			} else if (!sNrKW.equals("")){
				log.debug("Znaleziono numer karty wstepnej: ".concat(sNrKW));
				sQuery = "q_pobierz_dane_KW";
				sNrKarty = sNrKW;
			}
			else if (!sNrKG.equals("")){
				log.debug("Znaleziono numer karty glownej: ".concat(sNrKG));
				sQuery = "q_pobierz_dane_KG";
				sNrKarty = sNrKG;
			}
			
			if (!sTypProcesu.equals("")) {
				if (sTypProcesu.equalsIgnoreCase("CD")) {
					log.debug("Znaleziono numer karty glownej: ".concat(sNrKG));
					sQuery = "q_pobierz_dane_CD";
					sNrKarty = sNrKG;
					
				} else if (sTypProcesu.equalsIgnoreCase("C")) {
					log.debug("Znaleziono numer karty glownej: ".concat(sNrKG));
					sQuery = "q_pobierz_dane_C";
					sNrKarty = sNrKO;
				}
			}
			
			customKeys.put("NameForQuery", sQuery);
			criteria.put("numer_zlecenia", sNrKarty);
			
			log.info(sQuery);
			log.info(sNrKarty);
			final ExecuteQueryDataChooser eq = new ExecuteQueryDataChooser();
			
			
			final List<Map<String,String>> rows = eq.getDataChooserResult(0, 1, "", "", 
					criteria, customKeys );
			
			
			if(rows!=null && rows.size()>0){
				final Map<String,String> data = rows.get(0);
				
				final Set<String> kSet = data.keySet();
				String sKey = null;
				String sVal = null;
				for(final Iterator<String> iter = kSet.iterator(); iter.hasNext(); ){
					sKey = iter.next();		
					sVal = data.get(sKey);
					sVal = sVal.replace("&", "$and$");
	
					ajaxXmlBuilder.addItem(sKey,sVal);
				}
			}
			log.debug("pobrano dane - podlaczam dokumenty do procesu");
		} else {
			log.debug("karta nie jest z KDC Przykladowo, a użytkownik ma prawo tylko do aktualizacji kart z KDC - nie mozna wczytac danych");
			ajaxXmlBuilder.addItem("KDC", "Brak uprawnień użytkownika do wczytywania kart z zakładu ZWC");
		}
		
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		
		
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
	 * Sprawdza, czy karta pochodzi z zakladu KDC.
	 * 
	 * @param nrKarty
	 * @param tabela
	 */
	public boolean sprawdzZakladKarty(String nrKarty, String tabela){
		boolean result = false;
		try {			
			final List<HashMap<String,String>> list = 
				P0050DCNumber.getDataFromDB("select distinct zaklad_produkcyjny from "+tabela+
						"  where numer_zlecenia = '"+ (nrKarty == null ? null : nrKarty.replace("'", "''")) +"';");
							
			if(list!=null && list.size() > 0){
				log.debug("znaleziono "+list.size()+" wynikow");
				for(final Iterator<HashMap<String,String>> iter=list.iterator();iter.hasNext();){
					final HashMap<String,String> tmap = iter.next();
					final String sZaklad = tmap.get("zaklad_produkcyjny");
					log.debug(sZaklad);
					if(sZaklad.indexOf("Pomorzanka")!=-1){
						result = true;
					}
				}
			}						
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return result;
	}
}
