package com.valdador.pwfl.workflow;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Checks user access to process.
 * 
 * <p>
 * User can see process details if at least one of below conditions is true:
 * <ul>
 * 	<li>user has the view right for the process definition</li>
 * 	<li>user has at least one assigned activity in process</li>
 * 	<li>user is executor of any activity in process</li>
 * 	<li>user can view process by any available view</li>
 * </ul>
 * 
 */
@Service
public class CheckProcessAccess {
	private static Logger log = LoggerFactory.getLogger(CheckProcessAccess.class);
	
	@Autowired
	private ProcessService processService;
	@Autowired
	private ActivityFinder activityFinder;
	@Autowired
	private CheckView checkView;
	@Autowired
	private ShaKey processKey;

	/**
	 * Checks user access to process.
	 * 
	 * @param request request
	 * @param userName user name
	 * @param procId process id
	 * @return true if user can view process history and false when he cannot
	 */
	public boolean validateIfUserAllowedToViewProcessHistoryAndSetErrorMessage(HttpServletRequest request, String userName, String procId) {
		// The optional "key" request parameter lets a caller with a valid process key skip the
		// rights checks.
		if (canUserViewProcessHistory(userName, procId,request.getParameter("key"))) {
			return true;
		}
		// The message goes into the "message" request attribute so the caller's view can show it.
		String message = MessageHelper.getOptionalMessage("error.processaccess.view.no", procId) + ".";
		log.debug(message);
		request.setAttribute("message", message);
		return false;
	}
	
	/**
	 * Checks if user can access process history.
	 * 
	 * @param userName user name
	 * @param processId process id
	 * @param key process access key
	 * @return true if user can view process history and false when he cannot
	 */
	@Transactional
	public boolean canUserViewProcessHistory(String userName, String processId,String key) {
		// Any exception during the checks denies access rather than propagating.
		try {
			
			// A non-empty key that matches this process grants access on its own. A wrong key does
			// not deny access; the normal rights checks still run.
			if(StringUtils.isNotEmpty(key)){
				if(processKey.isCorrect(key, processId)){
					return true;
				}
			}
			if(!checkProcess(userName, processId)){
				return false;
			}
			
			return true;
		} catch (Exception e) {
			log.error("Not possible to check user [{}] access due to : ", userName, e);
			return false;
		}
	}
	
	/**
	 * Checks if user can see process details.
	 * 
	 * @param userName user name
	 * @param processId process id
	 * @return true if user can view process details and false when he cannot
	 */
	@Transactional
	public boolean canUserViewProcess(String userName, String processId) {
		// The checks run in the order listed in the class comment, and the first one that passes
		// grants access. Any exception, including a missing process, returns false.
		try {
			Process process = processService.getProcess(processId, "processDefinition");
			ProcessDefinition processDef = process.getProcessDefinition();
			if (hasUserAccessToViewProcess(userName, processDef.getProcessDefinitionId())) {
				return true;
			}
			if (hasUserAnyProcessActivityAssigned(userName, processId)) {
				return true;
			}
			if(isUserExecutorOfAnyProcessActivity(userName,processId)){
				return true;
			}
			// Views are checked last, since this may test every view the user can see.
			if (!canUserViewProcessByAnyAvailableView(userName, process)) {
				return false;
			}
			
			return true;
		} catch (Exception e) {
			log.error("Not possible to check user [{}] access due to : ", userName, e);
			return false;
		}
	}

	/**
	 * History access is granted by the unrestricted history right, or by any of the ordinary view
	 * conditions.
	 */
	@Transactional
	protected boolean checkProcess(String userName, String processId) throws SQLException{
		Process process = processService.getProcess(processId, "processDefinition");
		ProcessDefinition processDef = process.getProcessDefinition();
		
		// The history right for this definition alone is enough, without any view or activity
		// checks.
		if(hasUserAccessToProcessTypeNotLimitedHistory(userName, processDef.getProcessDefinitionId())){
			return true;
		}
		
		if (canUserViewProcess(userName, processId)) {
			return true;
		}
		return false;
	}
	
	protected boolean hasUserAccessToProcessTypeNotLimitedHistory(String userName, String processDefinitionId) throws SQLException {
		// Authorization.checkRight is treated as granting the right only when it returns 0. Any
		// other value denies it.
		if (0 == Authorization.checkRight("system.workflow.processes.history." + processDefinitionId, userName, false, false)) {
			return true;
		}
		return false;
	}

	protected boolean hasUserAccessToViewProcess(String userName, String processDefId) throws SQLException {
		if (0 == Authorization.checkRight("system.workflow.processes.view." + processDefId, userName, false, false)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true on the first view through which the user can see the process. With no views
	 * available it returns false.
	 */
	protected boolean canUserViewProcessByAnyAvailableView(String userName, Process process) {
		List<UserSearchViewTable> userAvailableViews = getUserAllAvailableViews(userName);
		List<String> userAvailableViewsIds = getViewsIds(userAvailableViews);
		for (String viewId : userAvailableViewsIds) {
			if (checkView.canUserViewProcessByView(userName, process, viewId)) {
				return true;
			}
		}
		return false;
	}
	
	private List<UserSearchViewTable> getUserAllAvailableViews(String sUserName) {
		DBManagement dbm = new DBManagement();
		List<UserSearchViewTable> views = dbm.GetAllUserSearchViewsForUserWithType(sUserName, "public");
		// Private views are added after public ones. Duplicates are not removed, so the same view
		// may be checked twice.
		views.addAll(dbm.GetAllUserSearchViewsForUserWithType(sUserName, "private"));
		return views;
	}
	
	private List<String> getViewsIds(List<UserSearchViewTable> views) {
		List<String> viewsIds = new ArrayList<String>();
		for (UserSearchViewTable view : views) {
			// View ids are passed on as strings, the form CheckView expects.
			viewsIds.add(view.getId().toString());
		}
		return viewsIds;
	}
	
	protected boolean hasUserAnyProcessActivityAssigned(String userName, String processId) {
		List<Activity> assignedActivities = activityFinder.findActivitiesAssignedToUserFromProcess(userName, processId);
		// A null or empty result means no assignment.
		if (assignedActivities != null && assignedActivities.size() > 0) {
			return true;
		}
		return false;
	}
	
	protected boolean isUserExecutorOfAnyProcessActivity(String userName, String processId) {
		List<Activity> executedActivities = activityFinder.findActivitiesExecutedByUserFromProcess(userName, processId);
		if (executedActivities != null && executedActivities.size() > 0) {
			return true;
		}
		return false;
	}
	
}
