package com.talrarex.util.scheduledTasks;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

/**
 * Runs the scheduled tasks: each active task (pm_scheduled_tasks) gets its own timer, which calls the
 * task's static method at its next run and then every period, recording the last and next run in the
 * row. Each run reads the row anew, so a task that is removed or made inactive stops.
 */
public class ScheduledTasksManager
{
	public static Logger log = Logger.getLogger(ScheduledTasksManager.class);

	private static ScheduledTasksManager instance;

	private final Map<Long, Timer> timers = new HashMap<Long, Timer>();

	private boolean running = false;

	private ScheduledTasksManager()
	{
	}

	public static synchronized ScheduledTasksManager getInstance()
	{
		if (instance == null)
		{
			instance = new ScheduledTasksManager();
		}
		return instance;
	}

	/**
	 * Schedules every active task.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void init()
	{
		Session session = HibernateUtil.getSessionFactory().openSession();
		try
		{
			List<ScheduledTasksTable> tasks = session.createCriteria(ScheduledTasksTable.class)
					.add(Restrictions.eq("active", true)).list();
			for (ScheduledTasksTable task : tasks)
			{
				schedule(task);
			}
			log.info("Zaplanowano zadan: " + tasks.size());
		}
		finally
		{
			session.close();
		}
		running = true;
	}

	/**
	 * Cancels the timers of all tasks.
	 */
	public synchronized void shutdown()
	{
		for (Timer timer : timers.values())
		{
			timer.cancel();
		}
		timers.clear();
		running = false;
	}

	synchronized void scheduleIfRunning(ScheduledTasksTable task)
	{
		if (running)
		{
			schedule(task);
		}
	}

	private void schedule(ScheduledTasksTable task)
	{
		if (task.getNext_run() == null)
		{
			log.warn("Zadanie zaplanowane " + task.getId() + " nie ma daty nastepnego uruchomienia");
			return;
		}
		Timer timer = timers.get(task.getId());
		if (timer == null)
		{
			timer = new Timer("ScheduledTask-" + task.getId(), true);
			timers.put(task.getId(), timer);
		}
		timer.schedule(new TaskRun(task.getId(), timer), task.getNext_run());
	}

	private synchronized void scheduleNext(Long taskId, Timer timer, Date nextRun)
	{
		// only while this timer is still the task's (not cancelled by shutdown)
		if (timers.get(taskId) == timer)
		{
			timer.schedule(new TaskRun(taskId, timer), nextRun);
		}
	}

	private synchronized void remove(Long taskId, Timer timer)
	{
		if (timers.get(taskId) == timer)
		{
			timers.remove(taskId);
		}
		timer.cancel();
	}

	/**
	 * @return the first time after now on the period grid of the previous run, or null when the task
	 *         has no period (it runs once)
	 */
	private static Date nextRun(Date previousRun, Long period)
	{
		if (period == null || period <= 0)
		{
			return null;
		}
		long next = previousRun.getTime() + period;
		long now = System.currentTimeMillis();
		if (next <= now)
		{
			next += ((now - next) / period + 1) * period;
		}
		return new Date(next);
	}

	private class TaskRun extends TimerTask
	{
		private final Long taskId;
		private final Timer timer;

		TaskRun(Long taskId, Timer timer)
		{
			this.taskId = taskId;
			this.timer = timer;
		}

		@Override
		public void run()
		{
			String className;
			String methodName;
			Object[] values;
			Session session = HibernateUtil.getSessionFactory().openSession();
			try
			{
				ScheduledTasksTable task = (ScheduledTasksTable) session.get(ScheduledTasksTable.class, taskId);
				if (task == null || !task.isActive())
				{
					log.info("Zadanie zaplanowane " + taskId + " nie jest juz aktywne");
					remove(taskId, timer);
					return;
				}
				className = task.getClass_name();
				methodName = task.getMethod_name();
				List<ScheduledTasksParametersTable> parameters = task.getScheduled_tasks_parameters();
				values = new Object[parameters.size()];
				for (int i = 0; i < values.length; i++)
				{
					values[i] = parameters.get(i).getParameter_value();
				}
			}
			catch (RuntimeException e)
			{
				log.error(e.getMessage(), e);
				return;
			}
			finally
			{
				session.close();
			}

			Date startTime = new Date();
			log.info("Uruchamiam zadanie zaplanowane " + taskId + ": " + className + "." + methodName);
			try
			{
				Class<?>[] types = new Class<?>[values.length];
				for (int i = 0; i < types.length; i++)
				{
					types[i] = String.class;
				}
				Method method = Class.forName(className).getMethod(methodName, types);
				method.invoke(null, values);
			}
			catch (Throwable t)
			{
				// a failed run is logged; the task keeps its schedule
				log.error("Zadanie zaplanowane " + taskId + " zakonczone bledem", t);
			}

			Date nextRun = null;
			session = HibernateUtil.getSessionFactory().openSession();
			Transaction transaction = null;
			try
			{
				transaction = session.beginTransaction();
				ScheduledTasksTable task = (ScheduledTasksTable) session.get(ScheduledTasksTable.class, taskId);
				if (task != null)
				{
					nextRun = nextRun(task.getNext_run() != null ? task.getNext_run() : startTime, task.getPeriod());
					task.setLast_run(startTime);
					task.setNext_run(nextRun);
				}
				transaction.commit();
			}
			catch (RuntimeException e)
			{
				if (transaction != null)
				{
					transaction.rollback();
				}
				log.error(e.getMessage(), e);
			}
			finally
			{
				session.close();
			}

			if (nextRun != null)
			{
				scheduleNext(taskId, timer, nextRun);
			}
			else
			{
				remove(taskId, timer);
			}
		}
	}
}
