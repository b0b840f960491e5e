/*
 * Four task kinds; NONE stands for no task at all.
 */
package net.dalmetia.mr2.datastore;

public enum TaskType {
	WEB_PAGE, APP, TASKER, NONE
}
