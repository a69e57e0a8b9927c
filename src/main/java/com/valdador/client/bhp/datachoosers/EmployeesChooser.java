/*
 * Supplies user rows to a data chooser. A page of users is found with a Hibernate criteria built
 * from the chooser's criteria and custom keys. Each user is then turned into a map of display
 * strings, with positions, organizational units and superiors added where requested. The total row
 * count is stored in a field while the page is being fetched. Because of this, the size method
 * only gives a matching answer after the result method has run for the same criteria.
 */
package com.valdador.client.bhp.datachoosers;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.cuf.form.datachooser.internal.UserCriteria;
import com.valdador.cuf.form.datachooser.internal.UserObjDef;
import com.valdador.cuf.util.CUFFactory;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmployeesChooser implements DataChooser
{
	public static Logger log = LoggerFactory.getLogger(EmployeesChooser.class);
	
	/**
	 * Written by every findUsers call of this instance, so getDataChooserResultSize reports the
	 * count from this chooser's last result request, not from its own criteria.
	 */
	private int size;

	/**
	 * Ignores both maps and returns the count stored by the last `findUsers` call, or 0 before any
	 * call.
	 */
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		return size;
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit,String sOrderProperty, String sOrder, 
			Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		List<UserObjDef> users = findUsers(nStartItem, nLimit,sOrderProperty,sOrder,mCriteria,mCustomKeys);
		return convertUsers(users);
	}

	/**
	 * Builds one map per user. The `orgUnit`, `superiors` and `superiorsNames` keys are present
	 * only when the matching list was attached, that is when the criteria asked for that join.
	 */
	private List<Map<String, String>> convertUsers(List<UserObjDef> users)
	{
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (UserObjDef user : users)
		{
			Map<String, String> map = new HashMap<String, String>();
			User u = user.getUser();
			map.put("userName", u.getUserName());
			map.put("firstName", u.getFirstName());
			map.put("lastName", u.getLastName());
			map.put("fullName", StringUtils.trimToEmpty(u.getFullName()));
			map.put("reverseName", reverseName(u));
			map.put("email", u.getEmail());
			map.put("userNumber", u.getNumber());
			// Runs a separate position query for each user in the page.
			map.put("userPosition", getUserPositionNames(u));
			if (user.getOus() != null)
			{
				map.put("orgUnit", toString(user.getOus()));
			}
			if (user.getSuperiors() != null)
			{
				addSuperiors(map, user.getSuperiors());
			}
			list.add(map);
		}
		return list;
	}
	
	/**
     * Zwraca nazwy stanowisk danego użytkownika.
     */
    private String getUserPositionNames(User user) 
    {
    	PositionFinder posFinder = FinderFactory.getPositionFinder();
		List<Position>  userPositions = posFinder.findByUserName(user.getUserName());
	       
	    return getUserPositionsToString(userPositions);
    }
    
    /**
     * Joins position names with commas and drops the trailing comma, so the names A and B give
     * "A,B"; a null or empty list gives "".
     */
    private String getUserPositionsToString(List<Position> positions)
    {
    	if (positions != null)
		{
			StringBuilder sb = new StringBuilder();
			Iterator<Position> currentPosition = positions.iterator();
			
			while (currentPosition.hasNext())
			{
				sb.append(currentPosition.next().getName());
				sb.append(",");
			}
			if (sb.length() > 0)
				sb.setLength(sb.length() - 1);

			return sb.toString();
		}

		return "";
    }

	/**
	 * Formats the name as last name, a space, then first name; the outer trim removes the space
	 * when either part is blank, so a last name of "Lee" with a null first name gives "Lee".
	 */
	private String reverseName(User u)
	{
		String s = StringUtils.trimToEmpty(u.getLastName()) + " " + StringUtils.trimToEmpty(u.getFirstName());
		return StringUtils.trimToEmpty(s);
	}

	/**
	 * Superior logins are joined with ";" and full names with ","; an empty list still writes both
	 * keys as empty strings.
	 */
	private void addSuperiors(Map<String, String> map, List<User> superiors)
	{
		StringBuilder logins = new StringBuilder();
		StringBuilder names = new StringBuilder();
		for (User user : superiors)
		{
			logins.append(user.getUserName());
			logins.append(";");
			names.append(StringUtils.trimToEmpty(user.getFullName()));
			names.append(",");
		}
		if (logins.length() > 0)
			logins.setLength(logins.length() - 1);
		if (names.length() > 0)
			names.setLength(names.length() - 1);
		map.put("superiors", logins.toString());
		map.put("superiorsNames", names.toString());
	}

	private String toString(List<OrganizationalUnit> ous)
	{
		if (ous == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (OrganizationalUnit ou : ous)
		{
			sb.append(ou.getName());
			sb.append(",");
		}
		if (sb.length() > 0)
			sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Fetches the requested page with sorting applied, attaches the optional joined data, and then
	 * stores the total count.
	 */
	private List<UserObjDef> findUsers(int start, int limit, String orderProperty, String orderDir, Map<String, String> mCriteria, Map<String,String> mCustomKeys)
	{
		UserCriteria uc = new UserCriteria(mCriteria, mCustomKeys);
		
		DetachedCriteria dc = uc.buildCriteria(buildSort(orderProperty, orderDir));
		List<User> users = FinderFactory.getUserFinder().findByCriteria(dc, start, limit);
		List<UserObjDef> us = toUserObjDef(users);
		attachOu(us, uc);
		attachSuperiors(us, uc);

		// Rebuilds the criteria without sorters for the count query, since ordering does not
		// change the count; the long result is cast to `int`.
		dc = uc.buildCriteria();
		size = (int) FinderFactory.getUserFinder().count(dc);

		return us;
	}
	
	/**
	 * Returns no sorters when either the property or the direction is blank. The direction,
	 * upper-cased, must name a `SortDirection` constant, otherwise `valueOf` throws
	 * `IllegalArgumentException`.
	 */
	private List<Sorter> buildSort(String orderProperty, String orderDir)
	{
		List<Sorter> sorters = new ArrayList<Sorter>();
		if (StringUtils.isNotBlank(orderProperty) && StringUtils.isNotBlank(orderDir))
		{
			if ("fullName".equals(orderProperty) || "reverseName".equals(orderProperty))
			{
				
				Sorter firstNameSorter = new Sorter("firstName",SortDirection.valueOf(orderDir.toUpperCase()));
				Sorter lastNameSorter = new Sorter("lastName",SortDirection.valueOf(orderDir.toUpperCase()));
				// `fullName` sorts by first name then last name, while `reverseName` sorts by last
				// name then first name, following the order in which each is displayed.
				if ("fullName".equals(orderProperty))
				{
					sorters.add(firstNameSorter);
					sorters.add(lastNameSorter);
				}
				else
				{
					sorters.add(lastNameSorter);
					sorters.add(firstNameSorter);
				}
			}
			else
			{
				sorters.add(new Sorter(orderProperty,SortDirection.valueOf(orderDir.toUpperCase())));
			}
		}
		return sorters;
	}

	private List<UserObjDef> toUserObjDef(List<User> users)
	{
		List<UserObjDef> list = new ArrayList<UserObjDef>();
		for (User user : users)
		{
			list.add(new UserObjDef(user));
		}
		return list;
	}

	/**
	 * Runs only when the criteria asks to join organizational units, making one finder query per
	 * user on the page.
	 */
	private void attachOu(List<UserObjDef> users, UserCriteria uc)
	{
		if (!uc.isJoinOrgUnits())
			return;
		for (UserObjDef userObjDef : users)
		{
			String userName = userObjDef.getUser().getUserName();
			List<OrganizationalUnit> ous = FinderFactory.getOrganizationalUnitFinder().findByUserName(userName);
			
			log.debug("Znaleziono " + ous.size() + " jednostek dla użytkownika: " + userName);
			
			userObjDef.setOus(ous);
		}
	}

	/**
	 * Runs only when the criteria asks for superiors, making one lookup per user on the page.
	 */
	private void attachSuperiors(List<UserObjDef> users, UserCriteria uc)
	{
		if (!uc.isJoinSuperiors())
			return;
		for (UserObjDef userObjDef : users)
		{
			String userName = userObjDef.getUser().getUserName();
			List<User> superiors = CUFFactory.getUserHelper().findSuperiors(userName);
			
			log.debug("Znaleziono " + superiors.size() + " przełożonych dla użytkownika: " + userName);
			
			userObjDef.setSuperiors(superiors);
		}
	}
}
