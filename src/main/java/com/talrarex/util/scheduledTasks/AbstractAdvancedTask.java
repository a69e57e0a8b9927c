package com.talrarex.util.scheduledTasks;

/**
 * Base of the classes whose static methods run as scheduled tasks (see {@link ScheduledTasksManager}).
 */
public abstract class AbstractAdvancedTask
{
}
