/*
 * Finds Shark assignment rows whose activity id contains "powiadomienie_o_realizacji_zamowienia"
 * through a native SQL query on a Hibernate session. For each row it reassigns the activity's
 * first assignment to the scheduler user and then completes the activity. acceptTask drives the
 * loop and gives each row its own Shark transaction, admin connection and client connection; these
 * are committed on success and disconnected and cleared in that row's finally block.
 * changeAssignment runs before completeTask in the same Shark transaction. A failure on one row is
 * logged and the loop goes on to the next row.
 */
package com.talrarex.util.extension.P0050.pko;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.SharkFunctions;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class P0047ZamknijZadania {
	public static Logger log = Logger.getLogger(P0047ZamknijZadania.class);
	
	public static void acceptTask() {

		Session session = null;
		Transaction transaction = null;
		SharkTransaction sharkTransaction = null;
		ExecutionAdministration ea = null;
		String username = null;
		String password = null;

        try {
        	// Reads the administrator credentials from the Shark properties and strips every
        	// double quote, so a stored value "\"admin\"" becomes admin.
        	username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
            password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");

            session = HibernateUtil.getSession();
            // Without an open session the exception goes to the outer catch; transaction stays
            // null there, so the finally block skips the commit.
            if ((session != null) && (session.isOpen())) {
                // Get the Transaction instance
        		transaction = session.beginTransaction();
            } else {
            	throw new HibernateException("Sesja jest null lub zamknieta!");
            }
            
    		log.debug("wyszukuje procesy");
    		
    		// Each returned row is an Object[] with the process id at index 0 and the activity id
    		// at index 1, matching the casts in the loop; the LIKE pattern matches the text
    		// anywhere in the id.
    		Query query = session.createSQLQuery("select activityprocessid, activityid from assignmentstable where activityid like '%powiadomienie_o_realizacji_zamowienia%'");
    		List<Object[]> results = query.list();
    		
        	log.debug("znaleziono ".concat(String.valueOf(results.size()).concat(" procesow")));
        	
    		for (Object[] objects : results) {

    			WfProcess currentProcess = null;
    			SharkConnection shConn = null;
    			sharkTransaction = null;
    			ea = null;

    			String activityId = (String)objects[1];
    			String processId = (String)objects[0];
    			
				try
				{
	            	// These variables are declared outside the loop but reset for each row, so the
	            	// finally block never disconnects or clears the previous iteration's objects.
	            	sharkTransaction = Shark.getInstance().createTransaction();
	                ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
	                // This admin connection is what SharkFunctions.GetWfProcess receives below and
	                // is disconnected in this row's finally block.
	                ea.connect(sharkTransaction, username, password, "KlientTestowy", null);
	                
	                shConn = Shark.getInstance().getSharkConnection();
	                
	                currentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, processId);
	                
	        		WfActivity wfActivity = SharkFunctions.getWfActivity(sharkTransaction, processId, activityId);
	        		
                    currentProcess.process_context(sharkTransaction);
                    // The activity context is read before the reassignment and handed to
                    // completeTask.
                    Map activityContextMap = wfActivity.process_context(sharkTransaction);
                    
                    // The reassignment precedes completion, so the activity is held by the
                    // scheduler user when it is completed.
                    changeAssignment(sharkTransaction, shConn, wfActivity);
                    
                    completeTask(sharkTransaction, ea, wfActivity, activityContextMap, username);
                    
                    // Reached only when both steps succeed; on any exception the commit is skipped
                    // but the finally block still disconnects and clears.
                    sharkTransaction.commit();
			    	
				} catch (Exception e) {
	            	// A failed row is only logged, so the remaining rows are still processed.
	            	log.error(e.getMessage(), e);
					
				} finally {
	            	// Each release is null-guarded because the try can fail before the object is
	            	// created; admin connection, client connection and then transaction are
	            	// released in that order.
	            	if (ea != null)
	            	{
	            		ea.disconnect(sharkTransaction);
	            	}
	            	if (shConn != null)
	            	{
	            		shConn.disconnect(sharkTransaction);
	            	}
	            	if (sharkTransaction != null)
	            	{
	            		SharkFunctions.ClearSharkTransaction(sharkTransaction);
	            	}
				}
			}
            
		} catch (Exception e) {
        	log.error(e.getMessage(), e);
		} finally {
            // Close the Session
            if ((null != transaction) && (!transaction.wasCommitted())) {
                // The Hibernate transaction covers only the read query and is committed here even
                // after an exception.
                transaction.commit();
            }
            
            if ((session != null) && (session.isOpen())) {
                session.close();
            }
		}		
	}

    /**
     * Moves the activity to "open.running" when it is in any other state and then completes it;
     * exceptions are rethrown unchanged to acceptTask, which logs them per row.
     */
    private static void completeTask(SharkTransaction sharkTransaction, ExecutionAdministration ea, WfActivity currentActivity, Map activityContextMap, String username) throws Exception
    {
        WfAssignment currentAssignment = null;
		try
		{
				currentActivity.key(sharkTransaction);
	            String activityState = currentActivity.state(sharkTransaction);
	            
                // compareTo is 0 only for the exact string, so a state such as
                // "open.not_running.not_started" triggers change_state first.
                if (activityState.compareTo("open.running") != 0)
                {
                	currentActivity.change_state(sharkTransaction, "open.running");
                }
	            
                currentActivity.complete(sharkTransaction);

		} catch (Exception e) {
			
			throw e;
		}
    }
    
    /**
     * Connects the shared client connection as the user from the SchedulerToolAgent.sharkUsername
     * and sharkPassword properties, takes that user's resource and reassigns the activity's first
     * assignment to it when needed; exceptions are rethrown to the caller.
     */
    private static void changeAssignment(SharkTransaction st, SharkConnection shConn, WfActivity wfActivity) throws Exception
    {
    	try
    	{
            String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername");
            String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword");

            // This connection is disconnected by acceptTask's finally block, not here.
            shConn.connect(st, username , password,"KlientTestowy", null);
            WfResource resAdmin = shConn.getResourceObject(st);
    		WfAssignment[] wfAssignments = wfActivity.get_sequence_assignment(st, 0);
    		// przepinane jest tylko pierwsze przypisanie
    		if (wfAssignments.length > 0) 
    		{
    			WfAssignment wfAssignment = wfAssignments[0];
    			String sResName = wfAssignment.assignee(st).resource_key(st);
    			
    			log.debug("sResName:" + sResName);
    			
    			// Reassigns when the current resource key is null or differs from the username
    			// ignoring case: key "Admin" with username "admin" leaves it unchanged, while key
    			// "user1" is reassigned.
    			if ((sResName == null) || ((sResName != null) && (sResName.compareToIgnoreCase(username) != 0)))
    			{
    				log.debug("Trying change assignments to:" + username);
    				wfAssignment.set_assignee(st, resAdmin);
    				log.debug("Changing assignments success");
    			}
    		}
    		
    	} catch (Exception e) {
    		throw e;
    	}
    }
}
