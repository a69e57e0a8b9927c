package com.talrarex.servlet.extension.P0047.faktury;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

/**
 * Servlet that answers an AJAX post with the exchange rate for a currency and date and with the
 * net and gross amounts converted by that rate, as XML items keyed by the ids sent in "dest".
 */
public class P0047UstawKursWaluty extends HttpServlet {

	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(P0047UstawKursWaluty.class);  
	
	
	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * The doPost method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		PrintWriter out = null;
		String sAjaxResponse;
		try {
			//This class generates AJAX-specific XML for you. You actually have to construct the XML response yourself, as follows: 
			AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
	
			String sCurrency = request.getParameter("param");
			String sExchangeRateDate = request.getParameter("param1"); 
			String netto = request.getParameter("param3"); 
			// Commas become dots and spaces are removed so an amount such as "1 234,50" parses as
			// "1234.50" in Double.valueOf.
			if (netto != null) {
				netto = netto.replaceAll(",", ".");
				netto = netto.replaceAll(" ", "");
			}
			else {
				netto = "";
			}
			String brutto = request.getParameter("param4");
			// Unlike netto, an empty brutto is normalised too, so both are "" when absent and the
			// later equals("") checks can rely on that.
			if (brutto != null && !brutto.equals("")) {
				brutto = brutto.replaceAll(",", ".");
				brutto = brutto.replaceAll(" ", "");
			} else {
				brutto = "";
			}
			String sDestValue = request.getParameter("dest");
			//w dest sa 3 wartosci: zerowa to kurs, pierwsza to netto, druga to brutto
			String sDestination = sDestValue.split(";")[0];
			String sDestination2 = sDestValue.split(";")[1];
			String sDestination3 = sDestValue.split(";")[2];
			String sResult2 = netto;
			String sResult3 = brutto;
			String sValue = "";
			
			// A null currency is treated like PLN and gets rate 1.0000 without a database lookup.
			if (sCurrency != null && sCurrency.compareToIgnoreCase("PLN") != 0) {
				//pobieranie z bazy
				log.debug(sCurrency);
				log.debug(sExchangeRateDate);
				sValue = pobierzKursWaluty(sExchangeRateDate, sCurrency);
			} else {
				sValue = "1.0000";
			}
			
			log.debug("Kwota: "+ netto + " - kurs: " + sValue);
			
			// Without a net amount nothing is multiplied, and the rate is returned unrounded as
			// read, with gross passed through unchanged.
			if (!netto.equals("")) {
				
				double dER =  (Double.valueOf(sValue)).doubleValue();
				BigDecimal bd =  BigDecimal.valueOf(dER);
				double dVal = (Double.valueOf(netto)).doubleValue();
				BigDecimal bd2 = BigDecimal.valueOf(dVal);
				BigDecimal bd3 = bd.multiply(bd2);
				// Amounts are rounded half up to two decimals, for example rate 4.3215 times
				// 100.005 gives 432.17.
				bd3 = bd3.setScale(2, BigDecimal.ROUND_HALF_UP);
				sResult2 = String.valueOf(bd3).toString();
				
				// Gross is converted only when a net amount is also present, because the rate
				// BigDecimal is built inside this branch.
				if (!brutto.equals("")) {
					double dVal2 = (Double.valueOf(brutto)).doubleValue();
					BigDecimal bd4 = BigDecimal.valueOf(dVal2);
					BigDecimal bd5 = bd.multiply(bd4);
					bd5 = bd5.setScale(2,BigDecimal.ROUND_HALF_UP);
					sResult3 = String.valueOf(bd5).toString();
				} 
				
				// The rate is rounded to four places only after both products, so the amounts use
				// the unrounded rate.
				bd =  bd.setScale(4, BigDecimal.ROUND_HALF_UP);
				sValue = String.valueOf(bd).toString();
				
			} else if (sValue == null || sValue.equals("")) {
				sValue = "1.0000";
			}

			log.debug("kurs: " +sValue+ " netto: "+sResult2 + " brutto: "+ sResult3);
			
			ajaxXmlBuilder.addItem(sDestination, sValue);
			ajaxXmlBuilder.addItem(sDestination2, sResult2);
			ajaxXmlBuilder.addItem(sDestination3, sResult3);
			
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
			sAjaxResponse = ajaxXmlBuilder.toString();
			out.print(sAjaxResponse);
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	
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

		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
		out.println("<HTML>");
		out.println("  <HEAD><TITLE>A Servlet</TITLE></HEAD>");
		out.println("  <BODY>");
		out.print("    This is ");
		out.print(this.getClass());
		out.println(", using the POST method");
		out.println("  </BODY>");
		out.println("</HTML>");
		out.flush();
		out.close();
	}

	/**
	 * Initialization of the servlet. <br>
	 *
	 * @throws ServletException if an error occurs
	 */
	public void init() throws ServletException {
	}
	
	/**
	 * Pobieranie kursu waluty
	 * @param sData data kursu
	 * @param sWaluta waluta
	 * @return kurs waluty lub "1.0000", gdy brak kursu
	 */
	private static String pobierzKursWaluty(String sData, String sWaluta) {
		String sReturn="1.0000";
		String sQuery = "select kurs from m3betha.EPRD.ERISOBIEG.KursyWalutM3 where waluta = :waluta and data_kursu = :data";
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.addScalar("kurs", StandardBasicTypes.DOUBLE);
		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
		hmWhereCondition.put("data", sData);
		hmWhereCondition.put("waluta", sWaluta);
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> list = finder.find(builder);
		for (Map<String, Object> j : list) {

			Double obj = (Double) j.get("kurs");
			if (obj!=null) {
				sReturn = String.valueOf(obj);
			}
		}
		return sReturn;
	}

}
