package com.talrarex.util.scheduledTasks;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

/**
 * Adds scheduled tasks.
 */
public class ScheduledTaskService
{
	public static Logger log = Logger.getLogger(ScheduledTaskService.class);

	/**
	 * Stores the task with its parameters; an active task is scheduled at once when the scheduler runs.
	 */
	public static void addScheduledTask(ScheduledTasksTable task)
	{
		Session session = HibernateUtil.getSessionFactory().openSession();
		Transaction transaction = null;
		try
		{
			transaction = session.beginTransaction();
			session.save(task);
			transaction.commit();
		}
		catch (RuntimeException e)
		{
			if (transaction != null)
			{
				transaction.rollback();
			}
			throw e;
		}
		finally
		{
			session.close();
		}
		log.debug("Dodano zadanie zaplanowane " + task.getId());

		if (task.isActive())
		{
			ScheduledTasksManager.getInstance().scheduleIfRunning(task);
		}
	}
}
