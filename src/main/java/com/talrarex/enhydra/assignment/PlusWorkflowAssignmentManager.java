/*
 * Decides which usernames an activity instance is assigned to, as the Shark AssignmentManager.
 * Each call builds an AssignmentContext and then, inside a Spring transaction, asks the resolvers
 * in order until one returns a non-null list. Inactive users are replaced by their redirections
 * and substitutes are appended, with a delegation record written for each. If resolution yields
 * nothing or throws an Exception, the configured empty-task users or "admin" are returned instead,
 * while an Error propagates. The engine-facing overload also sends notifications to whatever list
 * was produced.
 */
package com.talrarex.enhydra.assignment;

import com.talrarex.enhydra.assignment.resolver.AssignmentResolver;
import com.talrarex.enhydra.assignment.resolver.DefaultAssignmentResolver;
import com.talrarex.enhydra.assignment.resolver.ExtendedAttributeAssignmentResolver;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.substitution.SubstitutionHook;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.assignment.AssignmentManager;
import org.enhydra.shark.api.internal.assignment.PerformerData;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class PlusWorkflowAssignmentManager implements AssignmentManager {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Filled by configure. Order matters because resolution stops at the first resolver returning
	 * non-null. While the list is empty, every resolution ends in IllegalStateException and
	 * therefore in default users.
	 */
	private final List<AssignmentResolver> assignmentResolvers = new ArrayList<AssignmentResolver>();
	
	/**
	 * Each call appends another pair of resolvers, so a second call leaves duplicates in the list.
	 */
	public void configure(CallbackUtilities cus) throws RootException {
		assignmentResolvers.add(new ExtendedAttributeAssignmentResolver());
		assignmentResolvers.add(new DefaultAssignmentResolver());
	}

	@Override
	public List<String> getAssignments(SharkTransaction t, String packageId, String processId, 
			String activityId, String performer) throws RootException {
		return getAssignments(t, packageId, processId, activityId, performer, null);
	}
	
	public List<String> getAssignments(SharkTransaction t, String packageId, String processId, 
			String activityId, String performer, Map<String, Object> prevActivityContext) throws RootException {
		// Read up front only for the log messages; defaultUsers parses the property again on its
		// own.
		List<String> emptyTaskUsers = getEmptyTaskUsers();
		List<String> assignments = null;
		try {
			assignments = resolveAssignmentsInTransaction(
					createAssignmentContext(t, packageId, processId, activityId, performer, prevActivityContext));
			// A null or empty result, for example when every assignee was inactive and had no
			// redirections, falls back to the default users.
			if (CollectionUtils.isEmpty(assignments)) {
				logger.info("Activity [{}] assignment could not be resolved. Assigning to default users [{}]", activityId, emptyTaskUsers);
				assignments = defaultUsers();
			}
			return assignments;
		} catch (Exception e) {
			logger.error("Could not get activity [{}] assignment because of exception. Assigning to default users [{}]", 
					new Object[]{activityId, emptyTaskUsers, e});
			assignments = defaultUsers();
			return assignments;
		} catch (Error e) {
			logger.error("Activity [{}] assignment could not be finished. Fatal error occured. Activity acceptance will be rolled back", activityId, e);
			throw e;
		}
	}
	
	private AssignmentContext createAssignmentContext(SharkTransaction t, String packageId, String processId, 
			String activityId, String performer, Map<String, Object> prevActivityContext) throws Exception {
		// The role is looked up by package, process definition and performer, so the definition id
		// is needed before the context exists; the context constructor fetches it again.
		String processDefId = SharkFunctions.getProcessDefId(t, processId);
		
		Role role = ServiceFactory.getRoleService().getRole(packageId, processDefId, performer);
		return new AssignmentContext(t, processId, activityId, role, prevActivityContext);
	}

	@Override
	public List<String> getAssignments(SharkTransaction t, String engineName, 
			String procId, String actId, List userIds, List responsibleIds, 
			String processRequesterId, PerformerData xpdlParticipant, 
			List xpdlResponsibleParticipants) throws RootException {
		List<String> assignments = null;
		try {
			// Only the participant's package and id-or-expression are used; the user, responsible
			// and requester arguments are not read.
			assignments = getAssignments(t, xpdlParticipant.pkgId, procId, actId, xpdlParticipant.participantIdOrExpression);
			return assignments;
		} finally {
			// Runs even when getAssignments throws. Assignments stays null only if an Error
			// escaped, and then nothing is sent. A notification failure is logged and never
			// changes the returned list.
			if (assignments != null) {
				if (logger.isInfoEnabled()) {
					logger.info("Notifying assigned users [{}]", StringUtils.collectionToCommaDelimitedString(assignments));
				}
				try {
					sendNotifications(t, procId, actId, assignments);
				} catch (Exception e) {
					logger.error("Could not send notifications to assigned users", e);
				}
			}
		}
	}
	
	private List<String> resolveAssignmentsInTransaction(final AssignmentContext context) {
        // The transaction manager is fetched by bean name on every call. The template uses default
        // settings, so it joins a Spring transaction that is already active instead of opening a
        // new one.
        PlatformTransactionManager transactionManager = SpringContext.getInstance().getBean("transactionManager", PlatformTransactionManager.class);
        TransactionTemplate template = new TransactionTemplate(transactionManager);
        return template.execute(new TransactionCallback<List<String>>() {
			
            @Override
			public List<String> doInTransaction(TransactionStatus status) {
				return resolveAssignments(context);
			}
        });
	}
	
	protected List<String> resolveAssignments(AssignmentContext context) {
	    logger.info("Resolving assignments started: {}", context);
	    
	    List<User> assignments = null;
	    for (AssignmentResolver resolver : assignmentResolvers) {
	        try {
	            // A resolver signals that it does not apply by returning null; an empty list
	            // counts as resolved and ends the search.
	            assignments = resolver.resolveAssignments(context);
	            if (assignments != null) {
	                logger.debug("AssignmentResolver [{}] resolved assignments for [{}]", resolver, context);
	                break;
	            }
	        } catch (RuntimeException e) {
	            // Wraps the failure with the resolver's name; the caller's catch then turns it
	            // into default users.
	            throw new RuntimeException("AssignmentResolver [" + resolver + "] threw unexpected exception", e);
	        }
	    }
	    
	    if (assignments == null) {
	        throw new IllegalStateException("Registered AssignmentResolvers could not resolve assigments for [" + context + "]");
	    }
	    
	    if (logger.isDebugEnabled()) {
	        logger.debug("Resolved assignments before delegations processing: {} for [{}]", 
	                StringUtils.collectionToCommaDelimitedString(asUsernameList(assignments)), context);
	    }

	    // Inactive users are handled first, so substitutes are looked up for the redirection
	    // targets rather than for the inactive originals.
	    if (!assignments.isEmpty()) {
	        assignments = handleInactiveUsers(assignments, context);
	        assignments.addAll(getSubstitutions(assignments, context));
	        // Converts to usernames, dropping duplicates and keeping the order in which each first
	        // appears.
	        return asUsernameList(assignments);
	    } else {
	        return Collections.emptyList();
	    }
	}

	/**
	 * Keeps active users in their order and replaces each inactive one with all of its redirection
	 * targets for this process and activity definition, writing one delegation record per target
	 * with the last flag set to true. An inactive user with no redirections is simply dropped. A
	 * target reached from two inactive users appears twice until asUsernameList removes the
	 * duplicate.
	 */
	private List<User> handleInactiveUsers(List<User> assignments, AssignmentContext assignmentContext) {
		ActivityRedirectionService redirectionService = SpringContext.getBean(ActivityRedirectionService.class);
		List<User> filtered = new ArrayList<User>();
		ActivityService activityService = ServiceFactory.getActivityService();
		for (User assignment : assignments) {
			if (!assignment.isActive()) {
				logger.debug("User [{}] is not active. Looking for redirections", assignment.getUserName());
				Set<User> redirections = redirectionService.getRedirections(assignment.getUserName(), 
						assignmentContext.getProcessDefinitionId(), assignmentContext.getActivityDefinitionId());
				logger.debug("Found {} redirections for user [{}]", redirections.size(), assignment.getUserName());
				for (User user : redirections) {
					DelegatedActivity delegatedActivity = new DelegatedActivity(
							assignmentContext.getActivityId(), assignment.getUserName(), user.getUserName(), true);
					activityService.addActivityDelegation(delegatedActivity);
				}
				filtered.addAll(redirections);
			} else {
				filtered.add(assignment);
			}
		}
		return filtered;
	}

	/**
	 * For each assignee the SubstitutionHook approves, fetches substitutes for this process and
	 * role and keeps only those who are neither assignees nor already added. Example: if assignees
	 * A and B are both substituted by C, C is added once, with a single delegation record from A;
	 * a substitute who is B is skipped entirely.
	 */
	private List<User> getSubstitutions(List<User> assignments,
			final AssignmentContext context) {
		List<User> delegated = new ArrayList<User>();
		List<String> delegatedUsernames = new ArrayList<String>();
		ActivityService activityService = ServiceFactory.getActivityService();
		SubstitutionService substitutionService = ServiceFactory.getSubstitutionService();
		
		for (User user : assignments) {
			String username = user.getUserName();
			// The registry is fetched for each user; the hook decides from the username and the
			// process definition id alone.
			HookRegistry hr = SpringContext.getBean(HookRegistry.class);
			if (hr.invoke(SubstitutionHook.class).shouldAssign(username, context.getProcessDefinitionId())) {
				List<User> delegatedUsers = substitutionService.getSubstituteUsersForProcess(username, context.getProcessId(), context.getRole());
				for (User delegatedUser : delegatedUsers) {
					String delegatedUsername = delegatedUser.getUserName();
					if (!delegatedUsernames.contains(delegatedUsername) && !containsUser(delegatedUsername, assignments)) {
						logger.debug("User [{}] is valid delegate of user [{}] for this assignment", delegatedUsername, username);
						DelegatedActivity delegatedActivity = new DelegatedActivity(context.getActivityId(), username, delegatedUsername);
						activityService.addActivityDelegation(delegatedActivity);
						delegated.add(delegatedUser);
						delegatedUsernames.add(delegatedUsername);
					} 
				}
			}
		}
		return delegated;
	}
	
	protected void sendNotifications(SharkTransaction transaction, String processId, String activityId, List<String> assignments) {
		Tools.sendNotifications(transaction, processId, activityId, assignments);
	}
	
	private List<String> asUsernameList(List<User> users) {
		List<String> result = new ArrayList<String>();
		for (User user : users) {
			String username = user.getUserName();
			if (!result.contains(username)) {
				result.add(username);
			}
		}
		return result;
	}
	
	/**
	 * Compares exact, case-sensitive usernames.
	 */
	private boolean containsUser(String username, List<User> users) {
		for (User user : users) {
			if (username.equals(user.getUserName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Keeps only the property entries for which UserService returns a user. If none remain,
	 * including when the property lists nobody, it falls back to the literal username admin.
	 */
	private List<String> defaultUsers() {
        UserService userService = ServiceFactory.getUserService();
        List<String> valid = new ArrayList<String>();
        for (String user : getEmptyTaskUsers()) {
            if (userService.getUser(user) != null) {
                valid.add(user);
            } else {
                logger.warn("User [{}] defined in property [{}] as default assignment does not exists or is not active", 
                        user, DefinedSystemParameter.EMPTY_TASK_USER_NAME.getKey());
            }
        }
        if (!valid.isEmpty()) {
            return valid;
        }
        return Collections.singletonList("admin");
    }

    /**
     * Strips every double quote, splits on semicolons, skips blank entries and trims the rest.
     * Example: the text "a; ;b" gives [a, b].
     */
    private List<String> getEmptyTaskUsers() {
        List<String> emptyTaskUsers = new LinkedList<String>();
        String emptyTaskUsersText = SystemProperties.getString(DefinedSystemParameter.EMPTY_TASK_USER_NAME);
        String property = emptyTaskUsersText.replaceAll("[\"]", "");
        for (String user : property.split(";")) {
            if (StringUtils.hasText(user)) {
                emptyTaskUsers.add(user.trim());
            }
        }
        return emptyTaskUsers;
    }
	
}
