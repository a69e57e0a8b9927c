/*
 * Looks up the rows for one mass index, passed as the "indeks" POST parameter, and returns them as
 * JSON for an ExtJS-style store. doPost builds a parameterised SQL query through SQLBuilder and
 * runs it with the SQLFinder from FinderFactory. It copies each row into a string map under
 * client-facing keys. Its finally block then wraps those records, a success flag and a message
 * into a JsonStore and serializes it with GsonCustomUtils. GET answers only with a plain HTML page
 * naming the class.
 */
package com.talrarex.servlet.extension.P0047.inci;

import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class P0047PobierzOpisIndeksuMasy extends HttpServlet {

	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(P0047PobierzOpisIndeksuMasy.class);
	
	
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
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// GET serves only a fixed HTML page; the data lookup is reached through POST.
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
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
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.trace("************************* P0047PobierzOpisIndeksuMasy ********************");
		PrintWriter printWriter = null;
		JsonStore jsonStore = null;
		GsonCustomUtils gsonCustomUtils = null;
		List<Map<String,String>> records = null;
		// Starts as a failure, so the finally block reports success false unless the query loop
		// completes.
		boolean bSuccess=false;
		String answerMessage="";
		
		String indeks_masy = null;
		String sQuery = null;
		SQLBuilder builder = null;
		Map<String, Object> hmWhereCondition=null;
		SQLFinder finder;
		List<Map<String, Object>> list ;
		try {
			
			records = new ArrayList<Map<String,String>>();
			
			indeks_masy = request.getParameter("indeks");
			// The index is bound as the named parameter :indeks from the map below, and each
			// selected column is read back as a string scalar.
			sQuery = "select masa, opakowanieinci, zapasopakowaniazatwierdzony, zapasopakowaniakj from M3BETHA.EPRD.ERISOBIEG.ZmianaINCI_Struktura where masa = :indeks";
			builder = new SQLBuilder(sQuery);
			builder.addScalar("masa", StandardBasicTypes.STRING);
			builder.addScalar("opakowanieinci", StandardBasicTypes.STRING);
			builder.addScalar("zapasopakowaniazatwierdzony", StandardBasicTypes.STRING);
			builder.addScalar("zapasopakowaniakj", StandardBasicTypes.STRING);
			
			hmWhereCondition = new HashMap<String, Object>();
			hmWhereCondition.put("indeks", indeks_masy);
			builder.setParameters(hmWhereCondition);
			finder = FinderFactory.getSQLFinder();
			try {
				list = finder.find(builder);
				for (Map<String, Object> i : list) {
					Map<String, String> oneRecord = new HashMap<String, String>();
					// Columns are renamed to the keys the client reads, and null column values
					// become empty strings through getValue.
					oneRecord.put("indeks", getValue(i.get("masa")));
					oneRecord.put("opakowanie", getValue(i.get("opakowanieinci")));
					oneRecord.put("zapas_dostepny", getValue(i.get("zapasopakowaniazatwierdzony")));
					oneRecord.put("zapas_kj", getValue(i.get("zapasopakowaniakj")));
					records.add(oneRecord);
				}
			} catch (Exception e) {
				bSuccess=false;
				answerMessage="Blad odczytu zestawow danych.";
				log.error(e.getMessage(), e);
				// Returning here still runs the outer finally block, so the client gets a JSON
				// answer with success false and any rows copied before the failure.
				return;
			}

			bSuccess=true;
			answerMessage="Pobrano zestawy danych dla tabeli";
			log.info("Pobrano zestawy danych dla tabeli");
			
		} catch (Exception e) {
			bSuccess=false;
			answerMessage="Blad odczytu zestawow danych.";
			log.error(e.getMessage(), e);
		} finally {
			try {
				// Runs on success and on both failure paths, so every POST answer has the same
				// JSON shape of success, message and records.
				jsonStore = new JsonStore();
				jsonStore.setSuccess(bSuccess);
				jsonStore.setMessage(answerMessage);
				jsonStore.setRecords(records);
				
				gsonCustomUtils = new GsonCustomUtils();
				String sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);
				response.setContentType("application/json;charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.print(sJsonData);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			// Closed outside the inner try, so the writer is released even when serialization or
			// printing failed after getWriter.
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}
	
	/**
	 * Turns null into an empty string and any other value into its toString form, so no record
	 * field is null.
	 */
	private String getValue(Object sParam) {
		if (sParam == null) {
			sParam="";
		}
		return sParam.toString();
	}

	/**
	 * Returns information about the servlet.
	 *
	 * @return String information about this servlet
	 */
	public String getServletInfo() {
		return "This is my default servlet created by Eclipse";
	}
	
	/**
	 * Initialization of the servlet. <br>
	 *
	 * @throws ServletException if an error occurs
	 */
	public void init() throws ServletException {
	}
	
	public static double RoundValue(double number, int decimalPlaces)
	{
	    // Scales, rounds to a whole number and scales back: 3.14159 with 2 places gives 314.159,
	    // rounded to 314, result 3.14. The result is still a double, so it may not print with
	    // exactly that many places.
	    double modifier = Math.pow(10, decimalPlaces);
	    return Math.round(number*modifier)/modifier;
	}

}
