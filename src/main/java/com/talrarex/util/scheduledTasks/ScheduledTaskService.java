package com.talrarex.util.scheduledTasks;

import org.apache.log4j.Logger;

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
		HibernateUtil.save(task);
		log.debug("Dodano zadanie zaplanowane " + task.getId());

		if (task.isActive())
		{
			ScheduledTasksManager.getInstance().scheduleIfRunning(task);
		}
	}
}
