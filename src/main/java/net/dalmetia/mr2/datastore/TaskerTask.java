/*
 * Pairs a project name with a task name as public fields.
 */
package net.dalmetia.mr2.datastore;

public class TaskerTask {
	public String projName;
	public String taskName;
}
