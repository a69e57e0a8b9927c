package com.talrarex.database.scheduledTasks.dao;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;

/**
 * Reads and stores scheduled task categories.
 */
public class ScheduledTaskCategoryDAO
{
	/**
	 * @return the category of that name, or null when there is none
	 */
	public static ScheduledTaskCategory getByName(String name)
	{
		Session session = HibernateUtil.getSessionFactory().openSession();
		try
		{
			return (ScheduledTaskCategory) session.createCriteria(ScheduledTaskCategory.class)
					.add(Restrictions.eq("name", name)).uniqueResult();
		}
		finally
		{
			session.close();
		}
	}

	public static void save(ScheduledTaskCategory category)
	{
		HibernateUtil.save(category);
	}
}
