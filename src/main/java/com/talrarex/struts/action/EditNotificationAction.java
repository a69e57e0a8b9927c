/*
 * Prepares the edit form for one notification definition in a Struts action and its two static
 * helpers. execute checks for a logged-in session and takes the definition id from the request or,
 * when that is blank, from the session. It loads the workflow process through the first
 * process-activity link of that notification. It fills a NotificationInfo, adds the process
 * activities, variables, recipient list and linked-activity list as request attributes, and picks
 * one of four forwards. The helpers turn database rows into display beans and return null on any
 * exception.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.NotificationDefTable;
import com.talrarex.database.NotificationProcActTable;
import com.talrarex.database.NotificationRecipientTable;
import com.talrarex.i18n.I18N;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.NotificationActivityInfo;
import com.talrarex.util.NotificationInfo;
import com.talrarex.util.NotificationRecipientInfo;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Akcja wyswietlajaca tresc formularza edycji powiadomienia
 * 
 */
public class EditNotificationAction extends Action {

	/** Logger class. All logs are made using this object. */
	public static Logger log = Logger.getLogger(EditNotificationAction.class);
	/**
	 * Shared translator for the recipient type labels, the yes/no labels and the n_a fallback.
	 */
	private static I18N oMessage = new I18N();

	/**
	 * Builds one entry per process-activity link of the notification whose activity exists in the
	 * workflow process; links to activities missing from the process are dropped. Returns null
	 * instead of a list when any step throws, for example when the notification has no links and
	 * get(0) fails.
	 */
	public static ArrayList<NotificationActivityInfo> getNotificationActivityInfo(String notificationDefId,
			HttpSession session) {
		log.debug("****************************** EditNotificationAction.getNotificationActivityInfo *********************************");
		NotificationActivityInfo notificationActivityInfo;

		try {

			// The process id comes from the first link only, so every link is resolved against
			// that one process.
			DBManagement dbManagement = new DBManagement();

			// pobranie definicji procedury (typu)
			String procTypeId = dbManagement.getNotificationProcActByNotificationDefId(
					notificationDefId).get(0).getProcessDefId();
			WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId);

			ArrayList<NotificationProcActTable> alNotificationProcAct = dbManagement
					.getNotificationProcActByNotificationDefId(notificationDefId);

			ArrayList<NotificationActivityInfo> alNotificationActivityInfo = new ArrayList<NotificationActivityInfo>();

			for (int x = 0; x < alNotificationProcAct.size(); x++) {

				notificationActivityInfo = new NotificationActivityInfo();

				notificationActivityInfo.setM_sNotificationDefId(notificationDefId);

				NotificationProcActTable notificationProcActTable = alNotificationProcAct
						.get(x);
				notificationActivityInfo.setM_sNotificationProcActDefId(notificationProcActTable.getId().toString());

				// Looks up the activity by its definition id inside the process; null means the
				// link names no activity of that process.
				Activity activity = wp.getActivity(notificationProcActTable.getActivityDefId());

				if (activity != null) {
					notificationActivityInfo.setM_sNotificationActivityId(activity.getId());
					notificationActivityInfo.setM_sNotificationActivityName(activity.getName());
					alNotificationActivityInfo.add(notificationActivityInfo);
				}

			}

			return alNotificationActivityInfo;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Converts each recipient row into display text: the type code becomes a translated label and
	 * the excluded flag becomes a translated yes or no. Returns null if anything throws, including
	 * for a row whose type is null, because compareTo is then called on null.
	 */
	public static ArrayList<NotificationRecipientInfo> getNotificationRecipientInfo(String notificationDefId) {
		log.debug("****************************** EditNotificationAction.getNotificationRecipientInfo *********************************");
		NotificationRecipientInfo notificationRecipientInfo;

		try {

			DBManagement dbManagement = new DBManagement();

			ArrayList<NotificationRecipientTable> alNotificationRecipient = dbManagement
					.getNotificationRecipientByNotificationDefId(notificationDefId);

			ArrayList<NotificationRecipientInfo> alNotificationRecipientInfo = new ArrayList<NotificationRecipientInfo>();

			for (int z = 0; z < alNotificationRecipient.size(); z++) {
				NotificationRecipientTable notificationRecipientTable = alNotificationRecipient
						.get(z);

				notificationRecipientInfo = new NotificationRecipientInfo();

				notificationRecipientInfo.setM_sNotificationRecipientId(notificationRecipientTable.getId().toString());
				notificationRecipientInfo.setM_sNotificationDefId(notificationDefId);

				// mozliwe wartosci: user, userVariable, group, participant,
				// allparticipants, position, participanthigherposition

				String type = notificationRecipientTable.getRecipientType();
				// Only the seven listed codes get a label; any other value leaves the type field
				// unset on that entry.
				if (type.compareTo("user") == 0) {
					notificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Uzytkownik"));
				} else if (type.compareTo("userVariable") == 0) {
					notificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Uzytkownik") + " ("
							+ oMessage.getString("Zmienna") + ")");
				} else if (type.compareTo("group") == 0) {
					notificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Grupa"));
				} else if (type.compareTo("participant") == 0) {
					notificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Wykonawca"));
				} else if (type.compareTo("allparticipants") == 0) {
					notificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Wykonawcy"));
				} else if (type.compareTo("position") == 0) {
					notificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Stanowisko"));
				} else if (type.compareTo("participanthigherposition") == 0) {
					notificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Przelozony"));
				}

				notificationRecipientInfo.setM_sNotificationRecipient(notificationRecipientTable.getRecipientVal());

				// Shown as excluded only when the stored text is non-empty and equals true
				// ignoring case; any other value gets the no label.
				if (Tools.isNullOrEmpty(notificationRecipientTable.getRecipientExcluded()) == false
						&& notificationRecipientTable.getRecipientExcluded().compareToIgnoreCase("true") == 0) {
					notificationRecipientInfo.setM_sNotificationRecipientExcluded(oMessage.getString("Tak"));
				} else {
					notificationRecipientInfo.setM_sNotificationRecipientExcluded(oMessage.getString("Nie"));
				}

				alNotificationRecipientInfo.add(notificationRecipientInfo);
			}

			return alNotificationRecipientInfo;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns disconnect when no user is logged in. Otherwise exceptions are only logged and a
	 * forward is still chosen, so the page may receive some of the attributes or none.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		log.debug("****************************** EditNotificationAction *********************************");

		try {
			// getSession(false) does not create a session; a missing session or a missing username
			// both lead to the disconnect forward.
			HttpSession session = request.getSession(false);

			if (session != null && session.getAttribute("username") != null) {
			} else {
				return mapping.findForward("disconnect");
			}

			String notificationDefId = request.getParameter("notificationDefId");

			// A blank parameter falls back to the id stored in the session, while a non-blank one
			// replaces it. Later requests without the parameter therefore keep working on the same
			// definition.
			if (notificationDefId == null || notificationDefId.trim().compareToIgnoreCase("") == 0) {
				notificationDefId = (String) session.getAttribute("notificationDefId");
			} else {
				session.setAttribute("notificationDefId", notificationDefId);
			}

			DBManagement dbManagement = new DBManagement();

			// pobranie definicji procedury (typu)
			String procTypeId = dbManagement.getNotificationProcActByNotificationDefId(
					notificationDefId).get(0).getProcessDefId();
			WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId);

			NotificationDefTable notificationDef = dbManagement.getNotificationDefById(notificationDefId);

			if (notificationDef != null) {

				NotificationInfo notificationInfo = new NotificationInfo();

				notificationInfo.setM_sNotificationDefId(notificationDef.getId().toString());

				String conditionType = notificationDef.getConditionType();
				notificationInfo.setM_sNotificationDefConditionType(conditionType);

				// The stored condition variable name is used as the map key. The form shows the
				// matching field's name, or the translated n_a text when no variable matches.
				Map allVariablesMap = wp.getAllVariables();
				DataField dataField = (DataField) allVariablesMap.get(notificationDef.getConditionVarName());
				if (dataField != null) {
					notificationInfo.setM_sNotificationDefConditionVarName(dataField.getName());
				} else {
					notificationInfo.setM_sNotificationDefConditionVarName(oMessage.getString("n_a"));
				}
				notificationInfo.setM_sNotificationDefConditionVal(notificationDef.getConditionVal());

				notificationInfo.setM_sNotificationDefName(notificationDef.getName());
				notificationInfo.setM_sNotificationDefSubject(notificationDef.getSubject());
				notificationInfo.setM_sNotificationDefTemplatePath(notificationDef.getTemplatePath());

				// A null performer flag reaches the form as the string false.
				if (notificationDef.getRecipientPerformer() != null) {
					notificationInfo.setM_sNotificationDefRecipientPerformer(notificationDef.getRecipientPerformer()
							.toString());
				} else {
					notificationInfo.setM_sNotificationDefRecipientPerformer("false");
				}

				// Every activity of the process is passed as an [id, name] pair, whether or not it
				// is already linked to this notification.
				Activities activities = wp.getActivities();
				ArrayList<String[]> alActi = new ArrayList<String[]>();
				for (int i = 0; i < activities.size(); i++) {
					Activity activity = activities.get(i);
					alActi.add(new String[] { activity.getId(), activity.getName() });

				}
				ShowVariablesAction showVariablesAction = new ShowVariablesAction();
				ArrayList<ActivityVariable> alVars = showVariablesAction.GetVarablesForProcess(procTypeId);

				request.setAttribute("notificationInfo", notificationInfo);
				// Both helpers return null on failure, so these two attributes can be null while
				// the rest of the form is filled.
				request.setAttribute("alNotificationRecipientInfo", getNotificationRecipientInfo(notificationDefId));
				request.setAttribute("alNotificationActivityInfo",
						getNotificationActivityInfo(notificationDefId, session));
				request.setAttribute("procTypeId", procTypeId);
				request.setAttribute("activities", alActi);
				request.setAttribute("variables", alVars);
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		// The activities flag is checked first, so when both flags are true the activity view is
		// chosen; with neither flag the full edit page is shown.
		String displayTagRequest = request.getParameter("notificationActivities");
		if (displayTagRequest != null && displayTagRequest.compareToIgnoreCase("true") == 0) {
			return mapping.findForward("showNewNotificationActivity");
		}

		displayTagRequest = request.getParameter("notificationRecipients");
		if (displayTagRequest != null && displayTagRequest.compareToIgnoreCase("true") == 0) {
			return mapping.findForward("showNewNotificationRecipient");
		}

		return mapping.findForward("showEditNotification");
	}
}
