/*
 * Bundles what an assignment resolver needs about one activity instance: the Shark transaction,
 * the process and activity instance ids, the performer role and an optional map from the previous
 * activity. The constructor checks its inputs and then looks up the process definition id, the
 * activity definition id and the activity definition through SharkFunctions straight away. After
 * that, every getter just returns a stored value and no further lookups happen.
 */
package com.talrarex.enhydra.assignment;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.structure.Role;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.xpdl.elements.Activity;
import org.springframework.util.Assert;

public class AssignmentContext {
	
	private SharkTransaction sharkTransaction;
	private String processId;
	private String activityId;
	private String processDefinitionId;
	private String activityDefinitionId;
	private Activity activityDefinition;
	private Role role;
	private Map<String, Object> prevActivityContext;
	
	
	public AssignmentContext(SharkTransaction sharkTransaction, String processId, String activityId,  Role role) throws Exception {
		// Delegates with a null previous-activity context, so getPrevActivityContext returns null
		// for contexts built this way.
		this(sharkTransaction, processId, activityId, role, null);
	}
	
	public AssignmentContext(SharkTransaction sharkTransaction, String processId, String activityId, Role role, Map<String, Object> prevActivityContext) throws Exception {
		// Validation runs before any lookup, so a null transaction or role, or a null or blank id,
		// fails with IllegalArgumentException before SharkFunctions is ever called.
		Assert.notNull(sharkTransaction, "Shark transaction must not be null");
		Assert.hasText(processId, "Process id must not be empty");
		Assert.hasText(activityId, "Activity id must not be empty");
		Assert.notNull(role, "Role must not be null");
		
		this.sharkTransaction = sharkTransaction;
		this.processId = processId;
		this.activityId = activityId;
		this.role = role;
		this.prevActivityContext = prevActivityContext;
		// These three lookups share the same transaction and ids; any exception they raise
		// propagates out of the constructor, which is why it declares throws Exception.
		this.processDefinitionId = SharkFunctions.getProcessDefId(sharkTransaction, processId);
		this.activityDefinitionId = SharkFunctions.getActivityDefId(sharkTransaction, processId, activityId);
		this.activityDefinition = SharkFunctions.getActivityDefinition(sharkTransaction, processId, activityId);
	}
	
	
	/**
	 * Prints only the instance ids and the role, not the definition ids; the manager uses this
	 * text in its log and exception messages.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("assignment [");
		sb.append("process: ").append(processId);
		sb.append(", activity: ").append(activityId);
		sb.append(", role: ").append(role);
		sb.append("]");
		return sb.toString();
	}
	
	
	public SharkTransaction getSharkTransaction() {
		return sharkTransaction;
	}

	public String getProcessId() {
		return processId;
	}

	public String getActivityId() {
		return activityId;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	public String getActivityDefinitionId() {
		return activityDefinitionId;
	}

	public Activity getActivityDefinition() {
		return activityDefinition;
	}

	public Role getRole() {
		return role;
	}

	public Map<String, Object> getPrevActivityContext() {
		return prevActivityContext;
	}

}
