/*
 * Callback for reporting a task's progress: named subtasks, work increments and completion.
 */
package com.braterio.logfaces.server.core;

public interface ProgressMonitor {

	void subtask(String name);

	void worked(int increment);

	void done();
	
}
