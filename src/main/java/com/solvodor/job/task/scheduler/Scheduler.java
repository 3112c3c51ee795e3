/*
 * Wraps a Quartz scheduler that runs JobTask objects and holds back tasks whose dependencies are
 * unmet. scheduleJob parks such tasks in waitDependsTasks and schedules the others as DoTaskJob
 * with a cron or simple trigger. As a Thread, run starts Quartz. As a BuildListener, taskFinished
 * prunes the wait table after each Ant task. As a global JobListener, jobWasExecuted checks for
 * daemon jobs left alone in their group. getStatus reports counts, running jobs, waiting
 * dependencies and next fire times per group.
 */
package com.solvodor.job.task.scheduler;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.resources.URLResource;
import org.apache.tools.ant.util.LinkedHashtable;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

public class Scheduler extends Thread implements BuildListener, JobListener {
	private String dateFormat = "yyyy-MM-dd HH:mm:ss";
	private org.quartz.Scheduler scheduler = null;
	/**
	 * Maps group name to a LinkedHashtable of task name to JobTask, keeping insertion order for
	 * the status report.
	 */
	private LinkedHashtable waitDependsTasks = new LinkedHashtable();
	private Project project;

	public Scheduler(Project project) throws SchedulerException {
		this.project = project;
		Properties props = new Properties();
		// The quartz.properties project property is read as a file path when that file exists,
		// otherwise as a URL. A read failure is only logged. Without the property, a classpath
		// resource of that name is tried. If it is absent or unreadable, the properties stay
		// empty.
		if (project != null && project.getProperty("quartz.properties") != null) {
			try {
				File file = new File(project.getProperty("quartz.properties"));
				if (file.exists()) {
					props.load(new FileReader(project.getProperty("quartz.properties")));
				} else {
					URLResource url = new URLResource(project.getProperty("quartz.properties"));
					props.load(url.getInputStream());
				}
			} catch (IOException e) {
				project.log("quartz.properties no found.", Project.MSG_ERR);
			}
		} else {
			InputStream is = this.getClass().getClassLoader().getResourceAsStream("quartz.properties");
			if (is != null) {
				try {
					props.load(is);
				} catch (IOException e) {
				}
				IOUtils.closeQuietly(is);
			}
		}

		SchedulerFactory schedFact = new StdSchedulerFactory(props);
		this.scheduler = schedFact.getScheduler();
		// Global registration makes jobWasExecuted fire after every job in this scheduler.
		this.scheduler.addGlobalJobListener(this);
		SchedulerContext context = scheduler.getContext();
		// Jobs read the Ant project from the scheduler context under the key "project".
		context.put("project", project);
	}

	public void scheduleJob(JobTask task) throws SchedulerException {
		String jobName = "job-" + task.getName();
		// A task with depends is never handed to Quartz here. It is first removed from its group's
		// wait table, then put back only while checkDepends is false. A call whose dependencies
		// already pass therefore just removes it and returns.
		if (task.getDepends().size() > 0) {
			if (this.waitDependsTasks.containsKey(task.getGroup())) {
				((LinkedHashtable) this.waitDependsTasks.get(task.getGroup())).remove(task.getName());
			}
			if (!task.checkDepends()) {
				if (!this.waitDependsTasks.containsKey(task.getGroup())) {
					this.waitDependsTasks.put(task.getGroup(), new LinkedHashtable());
				}
				((LinkedHashtable) this.waitDependsTasks.get(task.getGroup())).put(task.getName(), task);
			}
			return;
		}
		// An existing job with the same name and group is deleted first, so the new JobDetail and
		// trigger replace it.
		JobDetail job = this.scheduler.getJobDetail(jobName, task.getGroup());
		if ((job != null) && (this.scheduler.deleteJob("job-" + task.getName(), task.getGroup()))) {
			this.project.log("update job :" + task.getName());
		}
		job = new JobDetail(jobName, task.getGroup(), DoTaskJob.class);
		job.getJobDataMap().put("task", task);

		Object trigger = null;
		if (task.getCron() != null) {
			try {
				trigger = new CronTrigger(jobName, task.getGroup());
				((CronTrigger) trigger).setCronExpression(task.getCron());
				if (task.getStartTime() != null) {
					((CronTrigger) trigger).setStartTime(task.getStartTime());
				}
				if (task.getEndTime() != null) {
					((CronTrigger) trigger).setEndTime(task.getEndTime());
				}
				// A null next fire time means the start and end window leaves no future firing, so
				// nothing is scheduled. An invalid cron expression is also logged and skipped by
				// the catch below.
				Date nextFireTime = ((Trigger) trigger).getFireTimeAfter(new Date());
				if (nextFireTime == null) {
					this.project.log("[" + task.getName() + "] End time cannot be before current time",
							Project.MSG_ERR);
					return;
				}
				((CronTrigger) trigger).setMisfireInstruction(task.getMisfire());
			} catch (Exception e) {
				this.project.log("[" + task.getName() + "] " + e.getMessage(), Project.MSG_ERR);
				return;
			}
		} else {
			// Without cron, the trigger gets only a name and group, with every other setting left
			// at the Quartz defaults.
			trigger = new SimpleTrigger(jobName, task.getGroup());
		}
		this.scheduler.scheduleJob(job, (Trigger) trigger);
	}

	public void unScheduleJob(JobTask task) throws SchedulerException {
		String jobName = "job-" + task.getName();
		String logInfo = null;
		// Removes the task from both the wait table and Quartz, logging a warning if the group was
		// waiting or the job was deleted.
		if (this.waitDependsTasks.containsKey(task.getGroup())) {
			((LinkedHashtable) this.waitDependsTasks.get(task.getGroup())).remove(task.getName());
			logInfo = "delete scheduler: " + task.getName() + "@" + task.getGroup();
		}
		JobDetail job = this.scheduler.getJobDetail(jobName, task.getGroup());
		if ((job != null) && (this.scheduler.deleteJob(jobName, task.getGroup()))) {
			logInfo = "delete scheduler: " + task.getName() + "@" + task.getGroup();
		}

		if (logInfo != null)
			this.project.log(logInfo, Project.MSG_WARN);
	}

	/**
	 * Only starts Quartz. Errors are logged when a project exists and are otherwise dropped.
	 */
	public void run() {
		try {
			this.scheduler.start();
		} catch (SchedulerException e) {
			if (this.project != null) {
				this.project.log(e.getMessage(), Project.MSG_ERR);
			}
		}
	}

	public Map<String, Object> getStatus() {
		Map rst = new LinkedHashMap();
		try {
			// Groups are the union of waiting groups and Quartz job groups, so a group with only
			// waiting tasks still appears.
			Set<String> groups = new HashSet();
			groups.addAll(this.waitDependsTasks.keySet());
			String[] gs = this.scheduler.getJobGroupNames();
			for (int i = 0; i < gs.length; i++) {
				groups.add(gs[i]);
			}
			Iterator it = groups.iterator();
			while (it.hasNext()) {
				Map groupMap = new LinkedHashMap();
				String group = (String) it.next();
				int waitDepends = 0;
				if (this.waitDependsTasks.containsKey(group)) {
					waitDepends = ((LinkedHashtable) this.waitDependsTasks.get(group)).size();
				}
				int schedulerCount = this.scheduler.getJobNames(group).length;

				List<JobExecutionContext> runningJobs = this.scheduler.getCurrentlyExecutingJobs();
				Map runningMap = new LinkedHashMap();
				for (int i = 0; i < runningJobs.size(); i++) {
					// Running jobs are matched to the group by their trigger's group and reported
					// by job name with their run time.
					if (group.equals(runningJobs.get(i).getTrigger().getGroup())) {
						runningMap.put(runningJobs.get(i).getJobDetail().getName(),
								runningJobs.get(i).getJobRunTime());
					}
				}
				Map schedulerMap = new LinkedHashMap();
				String[] tNames = this.scheduler.getTriggerNames(group);
				Date now = Calendar.getInstance().getTime();
				SimpleDateFormat sdf = new SimpleDateFormat(this.dateFormat);
				for (int i = 0; i < tNames.length; i++) {
					Date d = this.scheduler.getTrigger(tNames[i], group).getNextFireTime();
					// Only next fire times later than now are listed, formatted with dateFormat.
					if ((d != null) && (d.after(now))) {
						schedulerMap.put(tNames[i], sdf.format(d));
					}
				}
				// For example, 2 waiting tasks plus 3 scheduled jobs give a count of 5.
				groupMap.put("count", Integer.valueOf(waitDepends + schedulerCount));
				groupMap.put("runnings", runningMap);
				// Defaults to an empty map, replaced below by task name to depends array when the
				// group has waiting tasks.
				groupMap.put("waitDepends", new HashMap() );
				if ((this.waitDependsTasks.containsKey(group)) && (!((LinkedHashtable) this.waitDependsTasks.get(group)).isEmpty())) {
					Hashtable jobs = (Hashtable) this.waitDependsTasks.get(group);
					Map waitDependsMap = new LinkedHashMap() ;
					Object[] jobNames = jobs.keySet().toArray();
					for (int i = 0; i<jobNames.length; i++) {
						String jobName = jobNames[i].toString();
						JobTask task = (JobTask) jobs.get(jobName);
						if (task != null) {
							waitDependsMap.put(jobName, task.getDepends().toArray());
						}
					}
					groupMap.put("waitDepends", waitDependsMap);
				}
				groupMap.put("waitNextTimes", schedulerMap);
				rst.put(group, groupMap);
			}
		} catch (Exception e) {
			// Any failure is printed, and the groups collected so far are still returned.
			e.printStackTrace();
		}
		return rst;
	}

	/**
	 * Of the build events, only taskFinished acts; the other callbacks do nothing.
	 */
	public void buildFinished(BuildEvent event) {
	}

	public void buildStarted(BuildEvent event) {
	}

	public void messageLogged(BuildEvent event) {
	}

	public void targetFinished(BuildEvent event) {
	}

	public void targetStarted(BuildEvent event) {
	}

	/**
	 * After every Ant task, drops waiting tasks whose checkDepends now passes. It iterates over a
	 * snapshot of names, so removals inside the loop are allowed.
	 */
	public synchronized void taskFinished(BuildEvent event) {
		if (!this.waitDependsTasks.isEmpty()) {
			Iterator it = this.waitDependsTasks.keySet().iterator();
			while (it.hasNext()) {
				String group = (String) it.next();
				LinkedHashtable groupTasks = (LinkedHashtable) this.waitDependsTasks.get(group);
				Object[] taskNames = groupTasks.keySet().toArray();
				for (int i = 0; i < taskNames.length; i++) {
					JobTask task = (JobTask) groupTasks.get(taskNames[i]);
					if ((task != null) && (task.checkDepends())) {
						groupTasks.remove(taskNames[i]);
					}
				}
			}
		}
	}
	
	/**
	 * Only groups with no waiting tasks and at most two jobs are considered. With two jobs, one
	 * must be the job that just finished, and the other is examined. A daemon job found this way
	 * is marked "S", unscheduled, and its group is dropped from both wait and daemon tables.
	 * Synchronized like taskFinished, whose loop over the wait table this removal would break.
	 */
	private synchronized void closeFinishedJobGroup(String jobGroup, String jobName){
		try{
			String[] groups = JobTask.getSchedulerInstance().scheduler.getJobGroupNames();
			for (int i = 0; i < groups.length; i++) {
				LinkedHashtable table = (LinkedHashtable) this.waitDependsTasks.get(groups[i]);
				if (table == null || table.size() <= 0) {
					String[] jobNames = JobTask.getSchedulerInstance().scheduler.getJobNames(groups[i]);
					if(jobNames.length<=2){
						if(jobNames.length==2){
							boolean isFinishedJob = false;
							// For example, with names ["a","b"] in the finished job's group:
							// finishing "a" moves "b" into slot 0 for examination. Finishing "b"
							// examines "a". Finishing any job elsewhere skips the group.
							isFinishedJob = groups[i].equals(jobGroup) && jobNames[0].equals(jobName);
							if(!isFinishedJob){
								isFinishedJob = groups[i].equals(jobGroup) && jobNames[1].equals(jobName);
							}else{
								jobNames[0] = jobNames[1];
							}
							if(!isFinishedJob){
								continue;
							}
						}
						// With a single job in the group, that job is examined whether or not it
						// is the one that just finished.
						JobDetail job = JobTask.getSchedulerInstance().scheduler.getJobDetail(jobNames[0], groups[i]);
						if (job != null) {
							JobTask task = (JobTask) job.getJobDataMap().get("task");
							if (task != null && task.isDaemon()) {
								task.setState("S");
								JobTask.getSchedulerInstance().scheduler.unscheduleJob(jobNames[0], groups[i]);
								this.waitDependsTasks.remove(groups[i]);
								JobTask.daemonTask.remove(groups[i]);
							}
						}
					}
				}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void taskStarted(BuildEvent event) {
	}

	public void jobExecutionVetoed(JobExecutionContext context) {
	}

	public void jobToBeExecuted(JobExecutionContext context) {
	}

	/**
	 * Quartz calls this after each run because of the global registration. The exception argument
	 * is not used.
	 */
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException exception) {
		JobDetail job = context.getJobDetail();
		closeFinishedJobGroup(job.getGroup(), job.getName());
	}
}
