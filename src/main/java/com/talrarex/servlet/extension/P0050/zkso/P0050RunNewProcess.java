package com.talrarex.servlet.extension.P0050.zkso;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.XpdlPackageManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.SharkConnection;

public class P0050RunNewProcess extends HttpServlet {

	private static final long serialVersionUID = 1L;
	public static Logger log =  Logger.getLogger(P0050RunNewProcess.class);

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
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		log.trace("************************* GetDocClassId() servlet-doPost ********************");
		
		String sProcessId = request.getParameter("processid");
		String sPelnaNazwaProduktu  = request.getParameter("sPelnaNazwaProduktu");
		String sWagaJednostki = request.getParameter("sWagaJednostki");
		String sNumerZlecenia = request.getParameter("sNumerZlecenia");
		String sIndeksOpakowaniaBazowego = request.getParameter("sIndeksOpakowaniaBazowego");
		String sKlient = request.getParameter("sKlient");
		String sHandlowiec = request.getParameter("sHandlowiec");
		String sHandlowiecLogin = request.getParameter("sHandlowiecLogin");
		String sDataUtworzenia = request.getParameter("sDataUtworzenia");
		
		//pobieram nr karty dla nowego procesu -> nr_karty+1
		String sNrKarty = pobierzNrKarty(sNumerZlecenia);
		
		SharkTransaction st = null;
		String sResult = "TRUE";
		log.debug("Uruchamiam proces ZKSO");
		try
		{      		
	        String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
		    String password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
		    st = Shark.getInstance().createTransaction();
		    ExecutionAdministration ea = null;
		    ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
		    ea.connect(st,username, password, "KlientTestowy", null);
		    String sProcessDefId = "kz";
	
		    WfProcess shProcess = null;
		    SharkConnection shConn = Shark.getInstance().getSharkConnection();
			org.enhydra.shark.xpdl.elements.Package pack = null;
			pack = XpdlPackageManager.getInstance().getPackageByProcessId(sProcessId);
			String sPkgId = pack.getId();
			
			try
		    {	    
		    	ea.connect(st, username, password, "KlientTestowy", null);
		        shConn.connect(st, username, password, "KlientTestowy", null);
		        log.debug("Creating process - packageId: "+ sPkgId + " processDefId: "+ sProcessDefId);
			    
			    shProcess = shConn.createProcess(st, sPkgId, sProcessDefId);
			    
				log.debug("Process created");
		    
				// Set default variables for this process
				Tools.SetDefaultVariablesForCreateProcess(st, "SYSTEM", shProcess, sProcessDefId, pack);
		        	
				// Get a map with id's and values of variables
				Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(st,shProcess);
				
				processContextMap.put("pelna_nazwa_produktu", sPelnaNazwaProduktu);
				processContextMap.put("waga_jednostki", sWagaJednostki);
				processContextMap.put("numer_zlecenia", sNumerZlecenia);
				processContextMap.put("indeks_opakowania_bazowego_jezeli_istnieje", sIndeksOpakowaniaBazowego);
				processContextMap.put("klient", sKlient);
				processContextMap.put("handlowiec", sHandlowiec);
				processContextMap.put("handlowiec_login", sHandlowiecLogin);
				processContextMap.put("data_utworzenia",  sDataUtworzenia);
				processContextMap.put("nr_karty", sNrKarty);
				processContextMap.put("status", "AUTO");
			
				SharkFunctions.SetProcessContext(st, shProcess, processContextMap);
				log.debug("ProcessContext set for : " + sProcessDefId);
				
				// Save in DB variable values for process
				DBManagement dbm = new DBManagement();
				dbm.SaveVariableValuesToDB(st, pack, shProcess, processContextMap);
				log.debug("Variable values saved for : " + sProcessDefId);
				
				// Start newly created process instance
				shProcess.start(st);
				log.debug("Process: " + sProcessDefId + " started");
				
				// Disconnect and commit all changes
				shConn.disconnect(st);
				ea.disconnect(st);
				st.commit();			
				log.debug("Process PKO Finished succesful");
				
		    } catch (Exception e) {
		    	if(shConn != null) {
		    		shConn.disconnect(st);
		    	}
		    	if(ea != null){
		    		ea.disconnect(st);
		    	}
		    	log.error("Creating processes error");
			   	throw e;
		    } 
		} catch (Exception e) {
			log.error("Process PKO with error, Exception:" + e.getLocalizedMessage());
			sResult = "FALSE";
	        try {
	        	Shark.getInstance().emptyCaches(st);
	        } catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}
            try
            {
    		     st.rollback();
            } catch (Exception e2) {   
				log.error(e2.getMessage(), e2);
            }
		} finally {
           SharkFunctions.ClearSharkTransaction(st);
		}
	    
  	   PrintWriter printWriter = null;
  	   AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
  	   ajaxXmlBuilder.addItem("result", sResult);

  	   response.setContentType("text/xml");
  	   response.setCharacterEncoding("UTF-8");
  	   printWriter = response.getWriter();
  	   printWriter.print(ajaxXmlBuilder.toString());
  	   
	}

	/**
	 * Returns information about the servlet. <br>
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
	
	
	private String pobierzNrKarty(String sNrZlecenia) {
		String sResult = "";
		String sQuery = "";

        Map<String,String> customKeys = new HashMap<>();
        Map<String,String> criteria = new HashMap<>();
        
        sQuery = "q_pobierz_nr_karty"; 
        customKeys.put("NameForQuery", sQuery);
        criteria.put("numer_zlecenia", sNrZlecenia);
        
        ExecuteQueryDataChooser eq = new ExecuteQueryDataChooser();
        List<Map<String, String>> rows = eq.getDataChooserResult(0, 1, "", "", criteria, customKeys); 
        
        if(rows != null && rows.size() >0) {
     	   Map<String, String> data = rows.get(0);
     	   String sTempNrKarty = data.get("nr_karty");
     	   
     	   int nrKarty = 1;
     	   if (!sTempNrKarty.equals("")) {
     		 nrKarty = Integer.valueOf(sTempNrKarty)+1;
     	   }
     	   
     	  sResult = String.valueOf(nrKarty);
     	   
    	} 
		
		return sResult;
	}

}
