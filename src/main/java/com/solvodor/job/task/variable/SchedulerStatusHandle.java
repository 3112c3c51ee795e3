/*
 * Stores the scheduler's status as indented JSON under the task's variable name, or an "error"
 * entry when JobTask holds no scheduler instance.
 */
package com.solvodor.job.task.variable;

import com.solvodor.job.task.scheduler.JobTask;

import net.sf.json.JSONObject;

public class SchedulerStatusHandle implements VariableHandle {
	
	@Override
	public void init() {
		
	}
	
	@Override
	public void handle(VariablesTask task) {
		JSONObject json = new JSONObject();
		if (JobTask.getSchedulerInstance() == null) {
			json.put("error", "no scheduler been init.");
		} else {
			json.putAll(JobTask.getSchedulerInstance().getStatus());
		}
		
		task.forceProperty(task.getName(), json.toString(2));
	}

}
