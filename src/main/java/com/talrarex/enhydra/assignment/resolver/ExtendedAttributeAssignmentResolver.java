/*
 * Works out which users an activity is assigned to, driven by the activity definition's
 * SET_ASSIGNMENT extended attribute. An input set of users comes from exactly one source, tried in
 * priority order: an explicit user list, superiors, superiors holding the activity's role, or else
 * the activity's role itself. That set is then narrowed to members of the organizational units
 * named by an optional "ou" entry, and users on an optional exception list are dropped. Each
 * referenced value is read from the previous activity's context, or from the process context when
 * that is absent, as a ';'-separated string. Queries run through a QueryExecutor fetched lazily
 * from the Spring context.
 */
package com.talrarex.enhydra.assignment.resolver;

import com.talrarex.enhydra.assignment.AssignmentContext;
import com.talrarex.enhydra.assignment.SetAssignmentDefinition;
import com.talrarex.enhydra.assignment.resolver.support.AssignmentCriterias;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class ExtendedAttributeAssignmentResolver implements AssignmentResolver {

	private static final Logger logger = LoggerFactory
			.getLogger(ExtendedAttributeAssignmentResolver.class);

	/**
	 * Filled on the first call to queryExecutor() and reused afterwards, so code should go through
	 * that method rather than read the field.
	 */
	private QueryExecutor queryExecutor;

	protected QueryExecutor queryExecutor() {
		if (queryExecutor == null) {
			queryExecutor = SpringContext
					.getBean(QueryExecutor.class);
		}
		return queryExecutor;
	}

	/**
	 * Sets a distinct-root transformer on the caller's criteria, so a user matched through several
	 * joined rows comes back once rather than once per row.
	 */
	protected List<User> findUsers(DetachedCriteria criteria) {
		criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		return queryExecutor().findByCriteria(criteria);
	}

	@Override
	public List<User> resolveAssignments(AssignmentContext context) {
		SetAssignmentDefinition definition = SetAssignmentDefinition
				.parse(context.getActivityDefinition().getExtendedAttributes());
		if (definition == null) {
			logger.debug("Extended attribute [SET_ASSIGNMENT] not found");
			return null;
		} else {
			try {
				// The previous activity's context wins when present; only otherwise are the
				// process variables read through Shark.
				Map<String, Object> variables = context
						.getPrevActivityContext() == null ? getProcessContext(context)
						: context.getPrevActivityContext();
				List<User> users = getInputAssignments(definition, context,
						variables);
				return filterOutAssignments(users, definition, context,
						variables);
			} catch (Exception e) {
				throw new RuntimeException(
						"Could not resolve assignment based on [SET_ASSIGNMENT]",
						e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getProcessContext(AssignmentContext context)
			throws BaseException, ConnectFailed, NotConnected {
		// Reads the variables of the process named by the context's process id, inside the
		// context's Shark transaction.
		SharkTransaction sharkTransaction = context.getSharkTransaction();
		WfProcess process = SharkFunctions.getWfProcess(sharkTransaction,
				context.getProcessId());
		return process.process_context(sharkTransaction);
	}

	private List<User> getInputAssignments(
			SetAssignmentDefinition setAssignment, AssignmentContext context,
			Map<String, Object> variables) {
		// Only one source is used: for example, a definition with both newAssignment and superior
		// resolves through newAssignment alone, and the role is the fallback when none of the
		// three is set.
		List<User> users = null;
		if (setAssignment.hasNewAssignment()) {
			users = handleNewAssignment(setAssignment.getNewAssignment(),
					context, variables);
		} else if (setAssignment.hasSuperior()) {
			users = handleSuperior(setAssignment.getSuperior(), context,
					variables);
		} else if (setAssignment.hasSuperiorRole()) {
			users = handleSuperiorRole(setAssignment.getSuperiorRole(),
					context, variables);
		} else {
			users = handleRoleAssignment(context.getRole());
		}
		return users;
	}

	protected List<User> handleRoleAssignment(Role role) {
		return findUsers(AssignmentCriterias.roleCriteria(role));
	}

	protected List<User> handleNewAssignment(String value,
			AssignmentContext context, Map<String, Object> variables) {
		Variable var = getVariable(value, variables);
		// valueEquals compares the raw, untrimmed text, so only an exact "<ROLEID>" selects the
		// role fallback, as does an empty or all-blank value.
		if (var.isEmpty() || var.valueEquals("<ROLEID>")) {
			logger.debug(
					"Variable defined in [newAssignment={}] value is [{}]. Using default assignment by role.",
					value, var.rawValue);
			return handleRoleAssignment(context.getRole());
		} else {
			List<User> users = findUsers(AssignmentCriterias
					.usersCriteria(var.value));
			// The count is compared with the distinct requested names, and a shortfall is only
			// logged: for "a;b;c" matching two users, the two are returned.
			if (users.size() < var.value.length && logger.isWarnEnabled()) {
				logger.warn(
						"Could not find all users defined in [newAssignment]. Expected to find {} but found {}",
						var.value, asUsernames(users));
			}
			return users;
		}
	}

	protected List<User> handleSuperior(String value,
			AssignmentContext context, Map<String, Object> variables) {
		return doHandleSuperior(value, false, context, variables);
	}
	
	protected List<User> handleSuperiorRole(String value,
			AssignmentContext context, Map<String, Object> variables) {
		return doHandleSuperior(value, true, context, variables);
	}
	
	/**
	 * Serves both superior and superior_role; withRole restricts the superiors to those with the
	 * context's role. Unlike newAssignment, an empty variable or an empty result throws instead of
	 * falling back.
	 */
	protected List<User> doHandleSuperior(String value, boolean withRole, 
			AssignmentContext context, Map<String, Object> variables) {
		Variable var = getVariable(value, variables);
		if (var.isEmpty()) {
			throw new IllegalStateException("Variable [" + value
					+ "] defined in [superior|superior_role] cannot be empty");
		}
		DetachedCriteria criteria = withRole ? 
				AssignmentCriterias.superiorRoleCriteria(var.value, context.getRole()) 
				: AssignmentCriterias.superiorCriteria(var.value);
		List<User> users = findUsers(criteria);
		if (users.isEmpty()) {
			throw new IllegalStateException(
					"Could not find any superiors for users "
							+ Arrays.toString(var.value) + (withRole ? " with " + context.getRole() : ""));
		}
		return users;
	}

	private List<User> filterOutAssignments(List<User> assignments,
			SetAssignmentDefinition setAssignment, AssignmentContext context,
			Map<String, Object> variables) {

		UnitFilter filter = getUnitFilter(setAssignment, variables);
		// Without a usable unit filter, unit filtering is skipped but the exception list is still
		// applied.
		if (filter == null || filter.variable.isEmpty()) {
			logger.debug("SetAssignment organizational unit filter not found or is empty and will be skipped");
			return applyException(assignments, setAssignment, variables);
		}

		String[] ous = filter.variable.value;
		// The symbol flag decides whether the listed strings are matched as unit symbols or as
		// unit names.
		DetachedCriteria criteria = filter.symbol ? AssignmentCriterias
				.organizationalUnitBySymbolCriteria(ous) : AssignmentCriterias
				.organizationalUnitByNameCriteria(ous);
		List<OrganizationalUnit> units = queryExecutor().findByCriteria(
				criteria);
		// Throws only when no listed unit is found; if some of several are found, filtering goes
		// on with just those.
		if (units.isEmpty()) {
			throw new IllegalStateException(
					"Could not filter by organizational unit due to empty filter set. Expected to find "
							+ Arrays.toString(ous));
		}
		logger.debug("Filtering assigned users: {} by organizational units: {}",
				asUsernames(assignments), asUnitSymbols(units));
		List<User> result = new ArrayList<User>();
		// Input order is kept, and the break stops a user matching several units from being added
		// more than once.
		for (User candidate : assignments) {
			for (OrganizationalUnit unit : units) {
				if (isUnitMember(candidate, unit, filter.direct)) {
					logger.debug(
							"User [{}] is a member of organizational unit with symbol [{}]",
							candidate.getUserName(), unit.getSymbol());
					result.add(candidate);
					break;
				} else {
					logger.debug(
							"User [{}] is NOT a member of organizational unit with symbol [{}]",
							candidate.getUserName(), unit.getSymbol());
				}
			}
		}
		return applyException(result, setAssignment, variables);
	}

	private List<User> applyException(List<User> users,
			SetAssignmentDefinition setAssignment, Map<String, Object> variables) {
		if (!setAssignment.hasException()) {
			return users;
		}
		// The exception names are compared exactly, after splitting and trimming, with user names;
		// an empty exception variable removes nobody.
		Variable variable = getVariable(setAssignment.getException(), variables);
		List<User> filtered = new ArrayList<User>();
		List<String> exception = Arrays.asList(variable.value);
		for (User user : users) {
			if (!exception.contains(user.getUserName())) {
				filtered.add(user);
				continue;
			}
			logger.debug(
					"User [{}] is on exception list [{}] - skipping",
					user.getUserName(), exception);
		}
		return filtered;
	}

	/**
	 * Positions without a unit are ignored. With direct, a position's unit must be the filter unit
	 * itself; otherwise it may also be any unit below it.
	 */
	private boolean isUnitMember(User user, OrganizationalUnit unit,
			boolean direct) {
		for (Position position : user.getPositions()) {
			OrganizationalUnit candidate = position.getOrganizationalUnit();
			if (candidate == null) {
				continue;
			}
			if (direct) {
				if (unitEquals(unit, candidate))
					return true;
			} else {
				if (isUnitSubUnit(candidate, unit))
					return true;
			}
		}
		return false;
	}

	/**
	 * Depth-first search of the sub-unit tree under testedAgainstUnit, root included: with filter
	 * unit A, child B and grandchild C, a position in C passes the filter for A.
	 */
	private boolean isUnitSubUnit(OrganizationalUnit testedUnit,
			OrganizationalUnit testedAgainstUnit) {
		if (unitEquals(testedUnit, testedAgainstUnit)) {
			return true;
		}
		for (OrganizationalUnit subUnit : testedAgainstUnit.getSubOus()) {
			if (isUnitSubUnit(testedUnit, subUnit)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Units are compared by symbol, not by object identity.
	 */
	private boolean unitEquals(OrganizationalUnit lhs, OrganizationalUnit rhs) {
		return lhs.getSymbol().equals(rhs.getSymbol());
	}

	private List<String> asUsernames(List<User> users) {
		List<String> usernames = new ArrayList<String>();
		for (User user : users) {
			usernames.add(user.getUserName());
		}
		return usernames;
	}

	private List<String> asUnitSymbols(List<OrganizationalUnit> units) {
		List<String> symbols = new ArrayList<String>();
		for (OrganizationalUnit unit : units) {
			symbols.add(unit.getSymbol());
		}
		return symbols;
	}

	/**
	 * symbol set means the variable holds unit symbols rather than names; direct set means only
	 * the exact unit counts, not its sub-units.
	 */
	static class UnitFilter {
		boolean symbol;
		boolean direct;
		Variable variable;

		public UnitFilter(Variable variable) {
			Assert.notNull(variable);
			this.variable = variable;
		}
	}

	private UnitFilter getUnitFilter(SetAssignmentDefinition setAssignment,
			Map<String, Object> variables) {

		// The key of the entry getFirstEntry returns fixes both flags, one branch per key, and its
		// value names the variable that holds the units.
		Map.Entry<String, String> filterDef = setAssignment.getFirstEntry("ou",
				"ou_direct", "ou_symbol", "ou_direct_symbol");
		if (filterDef == null) {
			return null;
		}
		UnitFilter filter = new UnitFilter(getVariable(filterDef.getValue(),
				variables));
		String type = filterDef.getKey();
		if (type.equals("ou")) {
			filter.direct = false;
			filter.symbol = false;
		} else if (type.equals("ou_direct")) {
			filter.direct = true;
			filter.symbol = false;
		} else if (type.equals("ou_symbol")) {
			filter.direct = false;
			filter.symbol = true;
		} else if (type.equals("ou_direct_symbol")) {
			filter.direct = true;
			filter.symbol = true;
		}
		return filter;
	}

	/**
	 * Splits the raw text on ';', drops blank parts, trims the rest and removes duplicates in
	 * first-seen order: " a; ;b;a" gives ["a", "b"].
	 */
	static class Variable {
		String[] value;
		String rawValue;

		Variable(String value) {
			Assert.notNull(value);
			rawValue = value;
			Set<String> temp = new LinkedHashSet<String>();
			for (String val : value.split(";")) {
				if (StringUtils.hasText(val)) {
					temp.add(val.trim());
				}
			}
			this.value = temp.toArray(new String[temp.size()]);
		}

		boolean valueEquals(String expected) {
			return rawValue.equals(expected);
		}

		/**
		 * True for "" and for text made only of separators and blanks, such as "; ;".
		 */
		boolean isEmpty() {
			return rawValue.isEmpty() || value.length == 0;
		}
	}

	private Variable getVariable(String name, Map<String, Object> variables) {

		String value = null;

		// "name[index]" selects a single ';'-separated row of the variable
		int openBrace = name.indexOf('[');
		int closeBrace = name.indexOf(']');
		// For "users[1]", segment 1 of "users" is read; text after ']' is ignored, and a
		// non-numeric index throws NumberFormatException.
		if (openBrace > -1 && closeBrace > -1 && openBrace < closeBrace) {
			int index = Integer.parseInt(name.substring(openBrace + 1,
					closeBrace));
			value = getIndexedVariableValue(name.substring(0, openBrace),
					index, variables);
		} else {
			value = getVariableValue(name, variables);
		}

		return new Variable(value);
	}

	private String getVariableValue(String name, Map<String, Object> variables) {
		// A missing key throws, while a key mapped to null yields "", which Variable treats as
		// empty.
		if (!variables.containsKey(name)) {
			throw new IllegalStateException(
					"No [newAssignment] variable [" + name
							+ "] found in process context");
		}
		Object varValue = variables.get(name);
		if (varValue == null) {
			return "";
		} else if (varValue instanceof String) {
			return (String) variables.get(name);
		} else {
			throw new IllegalStateException("Variable [" + name
					+ "] type is incorrect - expected String");
		}
	}

	private String getIndexedVariableValue(String varName, int index,
			Map<String, Object> variables) {
		String value = getVariableValue(varName, variables);
		// Indexes the raw split, so blank segments count ("a;;b" at index 2 is "b") and trailing
		// empty segments are gone; a negative or too-large index becomes a RuntimeException.
		String[] rows = value.split(";");
		try {
			return rows[index];
		} catch (IndexOutOfBoundsException e) {
			throw new RuntimeException("Variable [" + varName
					+ "] value at index " + index + " does not exists", e);
		}
	}

}
