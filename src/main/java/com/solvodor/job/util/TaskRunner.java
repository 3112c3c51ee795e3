/*
 * Runs a scheduled task as an Ant build inside a Quartz job. execute finds the task record, a
 * Hashtable, in the Scheduler's buf_tasks by the job name, then builds an Ant Project that carries
 * the scheduler, the Spring beans, the record and the parameters as references and user
 * properties. It parses the build content and runs the default target's tasks on a separate thread
 * through executeForThread. The instance fields project, projectRunner, currentTask,
 * runTaskException and interrupted link the worker thread, the waiting job thread and interrupt().
 * Outcomes are written back into the task record, buf_historys and buf_flags, and logged to the
 * "Scheduler" and "systemlog" logs.
 */
package com.solvodor.job.util;

import com.solvodor.job.Scheduler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.quartz.UnableToInterruptJobException;

/**
 * The same instance is the Quartz job, the interruptable job and the Ant build listener, so Ant
 * log output from a run reaches messageLogged of the runner that started it.
 */
public class TaskRunner implements Job,BuildListener,InterruptableJob{
	/**
	 * Property that interrupt() sets to "ok" on the running project, so the flag is visible to the
	 * build as a property.
	 */
	private static String interrupt_project_run_flag = "interrupt_project_run";
	
	private Logger log = Logger.getLogger("Scheduler");
	private Log dbLog = LogFactory.getLog("systemlog");
	/**
	 * First field of every pipe-separated dbLog record written by execute and execute2.
	 */
	private String dbLogCategory = "4";
	
	private Scheduler scheduler = null;
	private String taskName = "Task";
	/**
	 * Seconds; 0, which is also the value when task_timeout is missing or not a number, makes
	 * executeForThread wait without limit.
	 */
	private int timeout = 0;
	/**
	 * Assigned only after parsing succeeds; the worker thread and interrupt() read it.
	 */
	private Project project = null;
	
	/**
	 * The worker that is still allowed to run; the worker loop stops before its next task once
	 * this no longer points to it.
	 */
	private Thread projectRunner = null;
	private Task currentTask = null;
	/**
	 * Exception from the failing task; the waiting thread rethrows it wrapped in a BuildException.
	 */
	private Exception runTaskException = null;
	/**
	 * Set by interrupt(); checked after the run so that an interrupted run ends as a failure.
	 */
	private boolean interrupted = false;
	
	private String lastLogInfo = "";
	
	public void execute(JobExecutionContext context) throws JobExecutionException {
		//初始化参数
		SchedulerContext schedulerContext = null;
		try {
			schedulerContext = context.getScheduler().getContext();
		} catch (SchedulerException e1) {
			throw new JobExecutionException(e1.getMessage());
		}
		scheduler = (Scheduler) schedulerContext.get("scheduler");
		
		String taskId = context.getJobDetail().getName();
		Hashtable task = (Hashtable)scheduler.buf_tasks.get(taskId);
		
		// The record is changed in place and shared with the Scheduler. Only records with a
		// "listen" key get needUpdate, history, info logs and the reset to idle below.
		task.put("prior_result", "");
		task.put("task_state", Scheduler.TS_RUNNING);
		if(task.containsKey("listen"))
		    task.put("needUpdate", "yes");
		
		long taskStartTime = System.currentTimeMillis();
		String taskStartTimeStr = JobHelper.getNowDate();
		
		taskName = (String)task.get("task_name");
		try{
			// For example "30" gives 30 seconds, and "abc" or a missing value gives 0.
			timeout = Integer.parseInt(task.get("task_timeout").toString());
		}catch(Exception e){
			timeout =0;
		}
		
		if(task.containsKey("listen")) log.info(MessageFormat.format("[{0}] start run ...", taskName));
		
		try {
			Project project = new Project();
			
			// Only listened tasks send Ant log output to messageLogged.
			if(task.containsKey("listen"))project.addBuildListener(this);
			project.init();
			// The build is read from memory, but antcallback (handlers of netServer and
			// webSocketServer) re-reads the build named by ant.file, also after the run for servers
			// that stay up: ant.file is a copy of the build, one file per task in the temp directory.
			String buildContent = JobHelper.saveTask2BuildFile2(task);
			// The name is job_<taskId>.xml, so each run of the same task overwrites the same file.
			File antFile = new File(System.getProperty("java.io.tmpdir"), "job_" + taskId + ".xml");
			org.apache.commons.io.FileUtils.writeStringToFile(antFile, buildContent, "UTF-8");
			project.setUserProperty("ant.file", antFile.getAbsolutePath());
			project.setBasedir(JobHelper.getBaseDir(null));
			// References are how build tasks reach Java objects: "scheduler", each Spring bean
			// under its definition name, and "currTask" for the task record.
			project.addReference("scheduler", scheduler);
			
			//加入spring框架beans
			String[] beans = scheduler.application.getBeanDefinitionNames();
			for(int i=0;i<beans.length;i++){
				// A bean that fails to create is logged and skipped, so one broken bean does not
				// stop the run.
				try{
					project.addReference(beans[i],scheduler.application.getBean(beans[i]));
				}catch(Exception e){
					log.warn("add Reference [" + beans[i] + "] to project error:" + e.getMessage());
				}
			}
			
			project.addReference("currTask", task);
			
			//设置属性
			setPropertys(project, scheduler.buf_parameters);
			// Global parameters are set first, then the task's job_para values, resolved against
			// them. Both use setUserProperty, so a task parameter with the same name replaces the
			// global one.
			Map map = JobHelper.parseUrl2Map((String)task.get("job_para"),scheduler.buf_parameters,"Task run parameter [{0}] variant [{1}] is null.");
			setPropertys(project, map);
			
			// Ant's built-in and system properties are loaded after the user properties, which
			// keep their values.
			project.initProperties();
			
			//读取build任务配置
			ByteArrayInputStream is = new ByteArrayInputStream(buildContent.getBytes("UTF-8"));
			// The same bytes that were written to ant.file are parsed here, so the file and the
			// in-memory project describe the same build.
			ProjectHelper3 helper3 = new ProjectHelper3();
			helper3.parse(project, is);
			
			// Published only now, so the worker and interrupt() see a fully configured project.
			this.project = project;
			executeForThread(timeout);
			
			// An interrupted run that finishes without a task error still goes to the catch block
			// as a failure.
			if(interrupted) throw new Exception("job has been interrupted.");
			
            if(task.containsKey("listen")){
    			long used_time = System.currentTimeMillis() - taskStartTime;
    			
    			// A non-blank result_flag set by the build adds a history entry keyed
    			// taskId_startTime. A flag longer than 250 characters is cut to 250 plus "...", so
    			// 300 characters become 253.
    			String result_flag = project.getProperty("result_flag");
    			if(StringUtils.isNotBlank(result_flag)){
    				Map his = new Hashtable();
        			his.put("task_id", taskId);
        			his.put("run_start_time", taskStartTimeStr);
        			his.put("run_used_time", new Long(used_time));
        			his.put("result_state", "S");
        			result_flag = result_flag.length() > 250 ? result_flag.substring(0, 250) + "...": result_flag ;
        			his.put("result_flag", result_flag);
            		his.put("needUpdate", "yes");
            		// buf_flags holds each distinct flag once.
            		if(!scheduler.buf_flags.contains(result_flag))scheduler.buf_flags.add(result_flag);
            		scheduler.buf_historys.put(taskId + "_" + taskStartTimeStr, his);
    			}
    			
    	    	log.info(MessageFormat.format("[{0}] finished;used [{1}ms].", taskName, String.valueOf(used_time)));
    	    	dbLog.info(MessageFormat.format("{0}|{1}|{2}|{3}|[{4}]执行完成.", dbLogCategory, String.valueOf(used_time), (String)task.get("task_id"), "作业调度", (String)task.get("task_name")));
    	    }
		} catch (Exception e) {
			// Setup, parse, timeout, interrupt and task failures all end here. No history entry is
			// written; the message goes to prior_result, sized to 255 by getStringForSize.
			log.error(e.getMessage());
			
			long used_time = System.currentTimeMillis() - taskStartTime;
			String msg = e.getMessage();
			task.put("prior_result", JobHelper.getStringForSize(msg, 255));
			
			log.error(MessageFormat.format("[{0}] throw exception: {1}", taskName, msg));
			dbLog.error(MessageFormat.format("{0}|{1}|{2}|{3}|[{4}]发生错误:{5}", dbLogCategory, String.valueOf(used_time), (String)task.get("task_id"), "作业调度", (String)task.get("task_name"), msg));
		}
		
		// The record goes back to idle only for listened tasks. Those with task_category "T" are
		// also marked for deletion, whether the run succeeded or failed.
		if(task.containsKey("listen")){
		    task.put("task_state", Scheduler.TS_IDLE);
		    task.put("needUpdate", "yes");
			if("T".equals(task.get("task_category")))task.put("needDelete", "yes");
		}
	}
	
	/**
	 * Same flow as execute, except that JobHelper.saveTask2BuildFile writes the build to a file,
	 * ProjectHelper.configureProject parses that file, and the file is deleted at the end.
	 */
	public void execute2(JobExecutionContext context) throws JobExecutionException {
		//初始化参数
		SchedulerContext schedulerContext = null;
		try {
			schedulerContext = context.getScheduler().getContext();
		} catch (SchedulerException e1) {
			throw new JobExecutionException(e1.getMessage());
		}
		scheduler = (Scheduler) schedulerContext.get("scheduler");
		
		String taskId = context.getJobDetail().getName();
		Hashtable task = (Hashtable)scheduler.buf_tasks.get(taskId);
		
		task.put("prior_result", "");
		task.put("task_state", Scheduler.TS_RUNNING);
		if(task.containsKey("listen"))
		    task.put("needUpdate", "yes");
		
		long taskStartTime = System.currentTimeMillis();
		String taskStartTimeStr = JobHelper.getNowDate();
		
		taskName = (String)task.get("task_name");
		try{
			timeout = Integer.parseInt(task.get("task_timeout").toString());
		}catch(Exception e){
			timeout =0;
		}
		
		if(task.containsKey("listen")) log.info(MessageFormat.format("[{0}] start run ...", taskName));
		
		String buildFileName = null;
		File buildFile = null;
		
		try {
			buildFileName = JobHelper.saveTask2BuildFile(task);
			buildFile = new File(buildFileName);
			Project project = new Project();
			
			if(task.containsKey("listen"))project.addBuildListener(this);
			project.init();
			// ant.file here is the same file that configureProject reads.
			project.setUserProperty("ant.file", buildFile.getAbsolutePath());
			project.setBasedir(JobHelper.getBaseDir(null));
			project.addReference("scheduler", scheduler);
			
			//加入spring框架beans
			String[] beans = scheduler.application.getBeanDefinitionNames();
			for(int i=0;i<beans.length;i++){
				try{
					project.addReference(beans[i],scheduler.application.getBean(beans[i]));
				}catch(Exception e){
					log.warn("add Reference [" + beans[i] + "] to project error:" + e.getMessage());
				}
			}
			
			project.addReference("currTask", task);
			
			//设置属性
			setPropertys(project, scheduler.buf_parameters);
			Map map = JobHelper.parseUrl2Map((String)task.get("job_para"),scheduler.buf_parameters,"Task run parameter [{0}] variant [{1}] is null.");
			setPropertys(project, map);
			
			project.initProperties();
			
			//读取build任务配置
			ProjectHelper.configureProject(project, buildFile);
			
			this.project = project;
			executeForThread(timeout);
			
			if(interrupted) throw new Exception("job has been interrupted.");
			
            if(task.containsKey("listen")){
    			long used_time = System.currentTimeMillis() - taskStartTime;
    			
    			String result_flag = project.getProperty("result_flag");
    			if(StringUtils.isNotBlank(result_flag)){
    				Map his = new Hashtable();
        			his.put("task_id", taskId);
        			his.put("run_start_time", taskStartTimeStr);
        			his.put("run_used_time", new Long(used_time));
        			his.put("result_state", "S");
        			result_flag = result_flag.length() > 250 ? result_flag.substring(0, 250) + "...": result_flag ;
        			his.put("result_flag", result_flag);
            		his.put("needUpdate", "yes");
            		if(!scheduler.buf_flags.contains(result_flag))scheduler.buf_flags.add(result_flag);
            		scheduler.buf_historys.put(taskId + "_" + taskStartTimeStr, his);
    			}
    			
    	    	log.info(MessageFormat.format("[{0}] finished;used [{1}ms].", taskName, String.valueOf(used_time)));
    	    	dbLog.info(MessageFormat.format("{0}|{1}|{2}|{3}|[{4}]执行完成.", dbLogCategory, String.valueOf(used_time), (String)task.get("task_id"), "作业调度", (String)task.get("task_name")));
    	    }
		} catch (Exception e) {
			log.error(e.getMessage());
			
			long used_time = System.currentTimeMillis() - taskStartTime;
			String msg = e.getMessage();
			task.put("prior_result", JobHelper.getStringForSize(msg, 255));
			
			log.error(MessageFormat.format("[{0}] throw exception: {1}", taskName, msg));
			dbLog.error(MessageFormat.format("{0}|{1}|{2}|{3}|[{4}]发生错误:{5}", dbLogCategory, String.valueOf(used_time), (String)task.get("task_id"), "作业调度", (String)task.get("task_name"), msg));
		}
		
		if(task.containsKey("listen")){
		    task.put("task_state", Scheduler.TS_IDLE);
		    task.put("needUpdate", "yes");
			if("T".equals(task.get("task_category")))task.put("needDelete", "yes");
		}
		
		//删除临时build文件
		try{buildFile.delete();}catch(Exception e){}
	}
	
	/**
	 * Same worker as executeForThread, but it always joins for the timeout field times 1000 ms,
	 * where join(0) waits until the thread ends. The outer catch wraps its own BuildExceptions
	 * once more.
	 */
	public void executeForLimit() throws BuildException {
		try {
			Thread runner = new Thread() {
		        public void run() {
		            Target t = (Target) project.getTargets().get(project.getDefaultTarget());
		            Task[] ts = t.getTasks();
		            // Clearing projectRunner on timeout ends this loop before the next task.
		            for (int i = 0; i < ts.length && TaskRunner.this.projectRunner == this; i++) {
		            	currentTask = ts[i];
		                try {
		                	currentTask.perform();
		                } catch (Exception ex) {
		                	runTaskException = ex;
		                    return;
		                }
		            }
		        }
		    };
		    projectRunner = runner;
		    runner.start();
		    runner.join(timeout * 1000);
		    
		    if (runner.isAlive()) {
		    	projectRunner = null;
	            runner.interrupt();
	            throw new BuildException("Execute timeout: " + timeout + "s, interrupted task: " + currentTask.getTaskName());
	        }
		    
		    if(runTaskException != null){
		    	throw new BuildException(runTaskException);
			}
		} catch (Exception e) {
			throw new BuildException(e);
		}
	}
	
	/**
	 * Runs the default target's tasks one at a time on a new thread and waits at most timeout
	 * seconds, or without limit when timeout is 0 or less. A timeout or the first task exception
	 * becomes a BuildException. Tasks are run through perform, not through the target, so target
	 * dependencies and if/unless conditions are not applied.
	 */
	private void executeForThread(int timeout) throws BuildException {
		try {
			Thread runner = new Thread() {
		        public void run() {
		            Target t = (Target) project.getTargets().get(project.getDefaultTarget());
		            Task[] ts = t.getTasks();
		            // The loop checks projectRunner == this before each task. Once a timeout
		            // clears projectRunner, the thread stops before its next task even if the
		            // current task ignores Thread.interrupt.
		            for (int i = 0; i < ts.length && TaskRunner.this.projectRunner == this; i++) {
		            	currentTask = ts[i];
		                try {
		                	currentTask.perform();
		                } catch (Exception ex) {
		                	// The first failing task ends the run and the rest are skipped.
		                	runTaskException = ex;
		                    return;
		                }
		            }
		        }
		    };
		    projectRunner = runner;
		    runner.start();
		    
		    if(timeout > 0){
		    	// The timeout is converted from seconds to milliseconds, so 30 waits 30000 ms.
		    	runner.join(timeout * 1000);
		    }else{
		    	runner.join();
		    	
		    }
		    
		    // A live thread means the join timed out. interrupt() only asks the thread to stop,
		    // and the message names the task that was running.
		    if (runner.isAlive()) {
		    	projectRunner = null;
	            runner.interrupt();
	            throw new BuildException("Execute timeout: " + timeout + "s, interrupted task: " + currentTask.getTaskName());
	        }
		    
		    if(runTaskException != null){
		    	runTaskException.printStackTrace();
		    	log.error("runTaskException: " + runTaskException.getMessage());
		    	throw new BuildException(runTaskException);
			}
		} catch (Exception e) {
			throw new BuildException(e);
		}
	}
	
	/**
	 * Turns each entry into an Ant user property. A Map value gives its "para_value" entry, any
	 * other value is cast to String, and null becomes an empty string. Keys and non-Map values
	 * that are not Strings throw ClassCastException.
	 */
	private void setPropertys(Project project, Map paraList) {
		Iterator p = paraList.keySet().iterator();
		while(p.hasNext()) {
			String name = (String) p.next();
			
			Object obj = paraList.get(name);
			String value = null;
			if(obj instanceof Map){
				Map para = (Map)paraList.get(name);
				value = (String) para.get("para_value");
			}else{
				value = (String) obj;
			}
			
			value = (value == null ? "" : value);
			project.setUserProperty(name, value);
		}
	}
	
	/**
	 * Only messageLogged does any work; the other listener callbacks are empty.
	 */
	public void buildStarted(BuildEvent event) {}
	public void buildFinished(BuildEvent event) {}
	public void targetStarted(BuildEvent event) {}
	public void targetFinished(BuildEvent event) {}
	public void taskStarted(BuildEvent event) {}
	public void taskFinished(BuildEvent event) {}

	/**
	 * Tags each message with the task name and the simple class name of the task, or else the
	 * target or project, that raised it. For example, class org.apache.tools.ant.taskdefs.Echo in
	 * task "Backup" gives "[Backup - Echo] text". VERBOSE and DEBUG go to debug, INFO, WARN and
	 * ERR to their own levels, and any other priority to error.
	 */
	public void messageLogged(BuildEvent event) {
	    if(event.getMessage() != null && event.getMessage().equals(lastLogInfo)) return;
	    
	    Object categoryObject = event.getTask();
	    if(categoryObject == null){
	    	categoryObject = event.getTarget();
	    	if(categoryObject == null){
	    		categoryObject = event.getProject();
	    	}
	    }
	    String name = categoryObject.getClass().getName();
        name = name.substring(name.lastIndexOf(".")+1);
        
    	name = taskName + " - " + name;
		switch(event.getPriority()) {
			case Project.MSG_VERBOSE:
				log.debug("[" + name + "] " + event.getMessage());
				break;
			case Project.MSG_DEBUG:
				log.debug("[" + name + "] " + event.getMessage());
				break;
			case Project.MSG_INFO:
				log.info("[" + name + "] " + event.getMessage());
				break;
			case Project.MSG_WARN:
				log.warn("[" + name + "] " + event.getMessage());
				break;
			case Project.MSG_ERR:
				log.error("[" + name + "] " + event.getMessage());
				break;
			default:
				log.error("[" + name + "] " + event.getMessage());
				break;
		}
	}

	/**
	 * Acts only while a worker exists and is not already interrupted. It flags the project, marks
	 * the run as interrupted so execute reports a failure, then interrupts the worker thread.
	 */
	public void interrupt() throws UnableToInterruptJobException {
		//设置要求终止状态
		if(projectRunner != null && !projectRunner.isInterrupted()){
			if(project != null){
				project.setProperty(interrupt_project_run_flag, "ok");
			}
			interrupted = true;
			projectRunner.interrupt();
		}
	}
}
