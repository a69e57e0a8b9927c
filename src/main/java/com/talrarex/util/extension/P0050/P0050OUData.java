/*
 * Finds users through Hibernate criteria and returns their user names joined by semicolons. Users
 * are matched either by the symbol of the units their positions direct or by a role id held on
 * their positions. Both lookups pass the query to the platform's user finder and format the result
 * with the same list helper.
 */
package com.talrarex.util.extension.P0050;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class P0050OUData {
	public static Logger log = Logger.getLogger("OUData.class");

	
	/**
	 * Joins user names with ";" and then strips the final separator. For example, users u1 and u2
	 * give "u1;u2;" and then "u1;u2". An empty list gives "", and any exception, such as a null
	 * list, is logged and also gives "".
	 */
	public static String getMpmUserList(List<User> lUsers)
	{
		try{
			String sResult = "";
			
			Iterator<User> it = lUsers.iterator();
			
			while(it.hasNext())
			{
				User val = it.next();
				sResult += val.getUserName() + ";";
			}
			
			sResult = removeSemi(sResult);
			return sResult;
				
		}catch(Exception e1)
		{
			log.error(e1.getMessage(),e1);
			return "";
		}
	}
	
	//usuwa "średnik" na końcu przy listowaniu uzytkowników
	private static String removeSemi(String sValue){
		// Only a non-empty string is shortened, so "" is returned unchanged instead of failing on
		// substring(0, -1).
		if(sValue.compareToIgnoreCase("") != 0)
			sValue = sValue.substring(0,sValue.length()-1);
		return sValue;
	}
	
	public static String getUsersForRoleLike(String sRole)
	{
		log.trace("******************** getUsersForOUSymbol *******************");
		String sResult = "";
		
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		
		// dc now refers to the criteria on the positions association. The fetch mode, the join to
		// directoredUnits and the restriction all apply from that join, and the symbol must match
		// exactly.
		dc = dc.createCriteria("positions");
		// DISTINCT_ROOT_ENTITY drops duplicate users that the joins would otherwise return once
		// per matching row.
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		dc.setFetchMode("directoredUnits", FetchMode.JOIN);
		dc.createCriteria("directoredUnits", "directoredUnits");		
		dc.add(Restrictions.eq("directoredUnits.symbol", sRole));	
		
		UserFinder userFinder = FinderFactory.getUserFinder();
		
		return getMpmUserList(userFinder.findByCriteria(dc));
	}
	
	public static String getUsersForRole(String sRole)
	{
		log.trace("******************** getUsersForOUSymbol *******************");
		String sResult = "";
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		
		// The aliases join positions and their roles. The restriction keeps users who have at
		// least one position holding a role whose roleId equals sRole, and distinct root entities
		// keep each user once.
		dc.createAlias("positions","positions");
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		
		dc.createAlias("positions.roles","roles");
		
		dc.add(Restrictions.eq("roles.roleId", sRole));
				
		UserFinder userFinder = FinderFactory.getUserFinder();
		
		sResult = getMpmUserList(userFinder.findByCriteria(dc));
		
		log.debug("Lista: " + sResult);
		
		return sResult;
	}

}
