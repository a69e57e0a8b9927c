/*
 * Maps one parameter row of a scheduled task for JPA; each row points to its ScheduledTasksTable
 * through scheduled_task_id, and the owning task loads its parameters sorted by
 * parameter_position.
 */
package com.talrarex.database.scheduledTasks;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A parameter of a scheduled task (table pm_scheduled_tasks_parameters): its value is passed to the task
 * method at parameter_position (0 first).
 */
@Entity
@Table(name = "pm_scheduled_tasks_parameters")
public class ScheduledTasksParametersTable
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * This side holds the foreign key, so setScheduled_task must be called before saving, or the
	 * non-null scheduled_task_id column gets no value.
	 */
	@ManyToOne
	@JoinColumn(name = "scheduled_task_id", nullable = false)
	private ScheduledTasksTable scheduled_task;

	/**
	 * The type is only ever written through its setter; no getter reads it back.
	 */
	@Column(name = "parameter_type")
	private String parameter_type;

	@Column(name = "parameter_value")
	private String parameter_value;

	/**
	 * A primitive int, so a parameter whose position was never set has position 0 and sorts first.
	 */
	@Column(name = "parameter_position", nullable = false)
	private int parameter_position;

	public void setScheduled_task(ScheduledTasksTable scheduled_task)
	{
		this.scheduled_task = scheduled_task;
	}

	public void setParameter_type(String parameter_type)
	{
		this.parameter_type = parameter_type;
	}

	public String getParameter_value()
	{
		return parameter_value;
	}

	public void setParameter_value(String parameter_value)
	{
		this.parameter_value = parameter_value;
	}

	public void setParameter_position(int parameter_position)
	{
		this.parameter_position = parameter_position;
	}
}
