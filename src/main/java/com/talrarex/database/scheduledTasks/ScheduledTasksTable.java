/*
 * Maps the scheduled task table for JPA and carries what is needed to run a task: the class and
 * method names, the active flag, the run times and the period, plus its category and its ordered
 * parameters. Only next_run, last_run and the parameter list can change after construction,
 * through their setters; the remaining columns other than the generated id are set only by the
 * constructor.
 */
package com.talrarex.database.scheduledTasks;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A scheduled task (table pm_scheduled_tasks): while active, the static method method_name of class
 * class_name runs at next_run and then every period milliseconds (once when the period is empty), with
 * the String parameters in position order. A null next_run goes with an inactive task.
 */
@Entity
@Table(name = "pm_scheduled_tasks")
public class ScheduledTasksTable
{
	/**
	 * IDENTITY leaves the id null until the insert, so getId returns null for a task that has not
	 * been saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "name")
	private String name;

	@Column(name = "description")
	private String description;

	/**
	 * Primitive, so a new object defaults to false and the value never reads as null.
	 */
	@Column(name = "active", nullable = false)
	private boolean active;

	@Column(name = "class_name", nullable = false)
	private String class_name;

	@Column(name = "method_name", nullable = false)
	private String method_name;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "first_start")
	private Date first_start;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "next_run")
	private Date next_run;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "last_run")
	private Date last_run;

	/** milliseconds */
	@Column(name = "period")
	private Long period;

	/** as the task method's {@code @AdvancedTask(cancelable)} */
	@Column(name = "cancelable", nullable = false)
	private boolean cancelable;

	/**
	 * Optional: category_id may be null, since the join column is not marked non-null.
	 */
	@ManyToOne
	@JoinColumn(name = "category_id")
	private ScheduledTaskCategory category;

	/**
	 * mappedBy leaves the link to the parameter's scheduled_task field, so a parameter is only
	 * tied to this task when that field points back to it. CascadeType.ALL saves and deletes the
	 * parameters together with the task.
	 */
	@OneToMany(mappedBy = "scheduled_task", cascade = CascadeType.ALL)
	@OrderBy("parameter_position")
	private List<ScheduledTasksParametersTable> scheduled_tasks_parameters;

	/**
	 * For JPA only.
	 */
	protected ScheduledTasksTable()
	{
	}

	public ScheduledTasksTable(String name, String description, boolean active, String class_name,
			String method_name, Date first_start, Date next_run, Date last_run, Long period,
			boolean cancelable, ScheduledTaskCategory category)
	{
		this.name = name;
		this.description = description;
		this.active = active;
		this.class_name = class_name;
		this.method_name = method_name;
		this.first_start = first_start;
		this.next_run = next_run;
		this.last_run = last_run;
		this.period = period;
		this.cancelable = cancelable;
		this.category = category;
	}

	public Long getId()
	{
		return id;
	}

	public boolean isActive()
	{
		return active;
	}

	public String getClass_name()
	{
		return class_name;
	}

	public String getMethod_name()
	{
		return method_name;
	}

	public Date getNext_run()
	{
		return next_run;
	}

	/**
	 * Together with setLast_run, this is how a run is recorded; the caller computes the new
	 * next_run, for example from period.
	 */
	public void setNext_run(Date next_run)
	{
		this.next_run = next_run;
	}

	public void setLast_run(Date last_run)
	{
		this.last_run = last_run;
	}

	public Long getPeriod()
	{
		return period;
	}

	public List<ScheduledTasksParametersTable> getScheduled_tasks_parameters()
	{
		return scheduled_tasks_parameters;
	}

	/**
	 * Replacing the list does not set each parameter's scheduled_task; the caller sets it through
	 * setScheduled_task.
	 */
	public void setScheduled_tasks_parameters(List<ScheduledTasksParametersTable> scheduled_tasks_parameters)
	{
		this.scheduled_tasks_parameters = scheduled_tasks_parameters;
	}
}
