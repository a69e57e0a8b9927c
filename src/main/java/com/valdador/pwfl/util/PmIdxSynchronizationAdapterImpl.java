/*
 * Copies the current variable values of one workflow process into the database inside a Shark
 * transaction. synchronize opens the transaction through SharkTransactionTemplate. It logs in to
 * Shark's execution administration with the scheduler user name and the admin password, loads the
 * process and reads its context. It then passes the process's package, the process and the context
 * to DBManagement.SaveVariableValuesToDB. The administration session is disconnected before the
 * save, so the save relies only on the transaction and the process object already loaded.
 */
package com.valdador.pwfl.util;

import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.workflow.rodo.service.PmIdxSynchronizationAdapter;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;

@Service
public class PmIdxSynchronizationAdapterImpl implements PmIdxSynchronizationAdapter 
{
	private static final Logger log = LoggerFactory.getLogger(PmIdxSynchronizationAdapterImpl.class);

	@Override
	public void synchronize(String processId)  {
		try {
			SharkTransactionTemplate template = new SharkTransactionTemplate();
			// The callback body runs inside the transaction the template supplies, and that same
			// transaction object is passed to every Shark call below.
			template.execute(new SharkTransactionCallbackWithoutResult() {
	
				@Override
				public void doInSharkTransactionWithoutResult(
						SharkTransaction transaction, TransactionStatus status)
						throws Exception {
					
					// Every double quote character is stripped, so a property stored as "admin"
					// with quotes yields admin.
					String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			        String password = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);
					
					String sProcessDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessDefinitionId(transaction,processId);
					DBManagement dbm = new DBManagement();
			        DBManagement.getActionByProcessId(sProcessDefId);
			
			        new SimpleDateFormat( DBManagement.CONST_DATEFORMAT);
			        
			        String sName="DocIds";
			        log.debug("sProcessId :" +  processId);
			        
					ExecutionAdministration ea = null;
					WfProcess process;
					try {
						ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();				 
						ea.connect(transaction,username, password, "KlientTestowy", null);
						process = ea.getProcess(transaction,processId);				
					}
					finally {
						// Disconnecting in finally releases the session even when getProcess
						// throws.
						ea.disconnect(transaction);
					}
						
					HashMap processContext = new HashMap();			
					// When no process is found, the context stays an empty map, so the save gets
					// no variable entries.
					if(process != null)
					{
						processContext.putAll((HashMap) SharkFunctions.GetProcessContext(transaction, process));	
					};
					
					dbm.SaveVariableValuesToDB(
							transaction,
							SharkFunctions.getPackageManager().getPackageByWfProcess(transaction, process), 
							process, 
							processContext);
				}
					    
			});            

		} catch (Throwable e) {
			throw e;
		} 
	}
	
}
