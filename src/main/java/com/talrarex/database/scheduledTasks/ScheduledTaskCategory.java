/*
 * Maps pm_scheduled_task_categories for JPA: the database generates the id on insert, and the name
 * must be non-null and unique.
 */
package com.talrarex.database.scheduledTasks;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A named group of scheduled tasks (table pm_scheduled_task_categories).
 */
@Entity
@Table(name = "pm_scheduled_task_categories")
public class ScheduledTaskCategory
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "name", nullable = false, unique = true)
	private String name;

	/**
	 * The no-argument constructor is there for JPA to build loaded instances.
	 */
	protected ScheduledTaskCategory()
	{
	}

	public ScheduledTaskCategory(String name)
	{
		this.name = name;
	}
}
