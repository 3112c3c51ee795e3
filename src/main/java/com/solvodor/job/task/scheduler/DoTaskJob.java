/*
 * Quartz job that runs a JobTask stored in the job data map. It uses a reference in the Ant
 * project taken from the scheduler context as a running marker, so a trigger that fires while the
 * previous run is unfinished is skipped with a warning.
 */
package com.solvodor.job.task.scheduler;

import org.apache.tools.ant.Project;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * <p>
 * quartz调度时执行的Job，用来执行JobTask节点定义的任务 {@link com.solvodor.job.task.scheduler.JobTask}
 * </p>
 * <pre>
 *  在该类的执行体中做了检查是否有任务正在运行的判断，
 *  如果有任务正在运行，就不进行任务的运行，直接return出来
 *  如果最新的任务可以执行，就会把任务添加到任务运行map里面
 * 
 * </pre>
 */
public class DoTaskJob implements Job {

	
	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		try {
			Project project =  (Project) context.getScheduler().getContext().get("project");
			JobTask task = (JobTask) context.getJobDetail().getJobDataMap().get("task");
			
			if(task == null) {
				return ;
			}
			
			// The marker key joins the job name and the task's hashCode, keeping markers of
			// different tasks apart.
			String runtimeId = context.getJobDetail().getName() + "-" + task.hashCode();
			//判断任务是否在运行
			if(project.getReference(runtimeId) != null){
				project.log("the scheduler prior trigger task no run finished.",Project.MSG_WARN);
				return ;
			}
			//这里把最新触发的任务标识号放到任务运行map中
			project.addReference(runtimeId, System.currentTimeMillis());
			
			try {
				task.executeFactTask();
			} finally {
				// Removal sits in finally so a failed run does not leave the marker behind and
				// block every later trigger.
				project.getReferences().remove(runtimeId);
			}
			
			//没有cron表达式的任务，执行后删除以任务名记录的标识
			if(task.getCron() == null) {
				// Reached only when executeFactTask returns normally.
				project.getReferences().remove(context.getJobDetail().getName());
			}
			
		} catch (Exception e) {
			// Exceptions are printed, not rethrown, so Quartz never receives a
			// JobExecutionException from this job.
			e.printStackTrace();
		}
		
		
	}
	
}
