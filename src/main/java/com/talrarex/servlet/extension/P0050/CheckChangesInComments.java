/*
 * Answers an AJAX POST with one XML item, keyed by the request's dest parameter, saying whether
 * the process has a comment no older than the activation of the given activity. doPost looks up
 * both times through two private getters. Each getter builds a SQL string and runs it through a
 * static helper that opens its own connection from DBManagement and closes it before returning.
 * The item holds TRUE or FALSE.
 */
package com.talrarex.servlet.extension.P0050;

import com.talrarex.database.DBManagement;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class CheckChangesInComments extends HttpServlet {
    
    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger("MojLog");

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
	 public void doPost(final HttpServletRequest request,
             final HttpServletResponse response) throws ServletException,
             IOException {

		PrintWriter printWriter=null;

		log.debug("CheckChangesInCommentsAction");
		//Pobieram potrzebne parametry		
		final String sProcessId = request.getParameter("param1");		
		log.debug(sProcessId);
		final String sActivityId=request.getParameter("param");
		log.debug(sActivityId);
		final String dest = request.getParameter("dest");
		
		// Stays TRUE unless the check below flips it; e.g. activated 1000 ms and comment 1500 ms
		// gives before() false, so TRUE is sent.
		String message="TRUE";
		final Date activatedTime = getActivatedTaskTime(sActivityId);
		final Date commentTime = getCommentTime(sProcessId);
		log.debug("Activated time: "+activatedTime + " - CommentTime: "+commentTime);
		boolean check=false;
		// A missing time on either side (no row, or a failed query, both giving null) counts as no
		// valid comment and yields FALSE.
		if (activatedTime!=null && commentTime!=null){
			check = commentTime.before(activatedTime);
		}else{
			check = true;
		}
		if(check){
			message = "FALSE";
		}
		final AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
		ajaxXmlBuilder.addItem(dest, message);
		
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		printWriter = response.getWriter();
		
		printWriter.print(ajaxXmlBuilder.toString());
	}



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
		out.println(", using the POST method");
		out.println("  </BODY>");
		out.println("</HTML>");
		out.flush();
		out.close();
	}

	public void init() throws ServletException {
	}

	private Date getActivatedTaskTime(String sActivityId){
		Date result = null;
		Long time = null;
		log.debug("getActivatedTaskTime");
		// The activity id is single-quoted into the SQL after apostrophe doubling; a null id is
		// concatenated as the text null.
		String sQuery = "select activated from activities where id = '"+ escapeSql(sActivityId) + "'" ;
		String sColumn = "activated";
		time = doSelectQuery(sQuery, sColumn);
		log.debug("actTime OK");
		if (time != null)
			result = longToDate(time);
		return result;
	}
	
	private Date getCommentTime(String sProcessId){
		Date result = null;
		Long time = null;
		log.debug("getCommentTime");
		// Rows come in ascending order and the helper keeps the last row read, so the newest
		// comment timestamp is the one compared.
		String sQuery = "select timestamp from pm_activitycomments where processid = '"+ escapeSql(sProcessId) + "' order by timestamp asc " ;
		String sColumn = "timestamp";
		time = doSelectDateQuery(sQuery, sColumn);
		log.debug("comTime OK");
		if (time != null)
			result = longToDate(time);
		return result;
	}

	// podwaja apostrofy, aby wartosc nie mogla zmienic tresci zapytania
	private static String escapeSql(String value) {
		// Doubles each apostrophe, so a'b becomes a''b and stays inside the quoted SQL literal;
		// null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	private Date longToDate(Long time) {
		return new Date(time);
	}
	
	/**
	 * Returns the column's long value from the last row, or null when there are no rows or any
	 * exception is thrown. The finally block closes the statement and returns the connection
	 * through DBManagement, even on the early return from catch.
	 */
	public static Long doSelectQuery(String sQuery, String sColumn){
		Long result = null;
		Connection con = null;
		Statement st = null;
		try {
			con = DBManagement.ConnectToDB();
			if (!con.isClosed()) {
				st = con.createStatement();
				ResultSet rs = null;
				log.debug("Querry: " + sQuery );
				rs = st.executeQuery(sQuery);
				log.debug("Querry completed");
				// Each row overwrites result, so only the last row counts; JDBC getLong returns 0
				// for SQL NULL, which becomes the epoch date upstream.
				while (rs.next()) {
					result = rs.getLong(sColumn);
				}
			}
		} catch (Exception e) {
			log.error("Exception: " + e.getMessage());
			return result;
		} finally {

			if (st != null) {
				try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
				st = null;
			}
			if (con != null)
				DBManagement.CloseConnection(con);
		}
	    return result;
	}
	
	/**
	 * Same steps as doSelectQuery, returning the last row's value or null; getCommentTime depends
	 * on this last-row rule together with its ascending ORDER BY.
	 */
	public static Long doSelectDateQuery(String sQuery, String sColumn){
		Long result = null;
		Connection con = null;
		Statement st = null;
		try {
			con = DBManagement.ConnectToDB();
			if (!con.isClosed()) {
				st = con.createStatement();
				ResultSet rs = null;
				log.debug("Querry: " + sQuery );
				rs = st.executeQuery(sQuery);
				log.debug("Querry completed");
				while (rs.next()) {
					result = rs.getLong(sColumn);
				}
			}
		} catch (Exception e) {
			log.error("Exception: " + e.getMessage());
			return result;
		} finally {

			if (st != null) {
				try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
				st = null;
			}
			if (con != null)
				DBManagement.CloseConnection(con);
		}
	    return result;
	}

}
