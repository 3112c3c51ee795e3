/*
 * Runs a Quartz-backed job daemon that keeps tasks as string maps in shared buffers and decides
 * once a second which of them to hand to Quartz. The constructor builds and starts a Quartz
 * instance from conf/quartz.properties and stores this object in its context under "scheduler".
 * startScheduler then obtains a Spring context, schedules the repeating buffer-sync job and
 * optionally starts the thread. run waits until SyncBufferTask.isFirstSync is false, schedules the
 * init job once, and then calls checkRunnableTask on each pass. checkRunnableTask moves tasks from
 * idle to wait by next_time, and from wait to a one-shot TaskRunner job once their dependency
 * flags appear in buf_flags.
 */
package com.solvodor.job;

import com.solvodor.job.task.SyncBufferTask;
import com.solvodor.job.util.JobHelper;
import com.solvodor.job.util.TaskRunner;

import java.io.File;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.tools.ant.Project;
import org.quartz.CronExpression;
import org.quartz.JobDetail;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Scheduler extends Thread implements ApplicationContextAware,
		InitializingBean {

	public static String TS_IDLE = "I";// 任务空闲
	public static String TS_WAIT = "W";// 检查依赖
	public static String TS_QUEUE = "Q";// 等待分配执行资源
	public static String TS_RUNNING = "R";// 任务执行中

	/**
	 * Fixed names used as buf_tasks keys and as Quartz job and trigger names, so the sync and init
	 * jobs are always found under these strings.
	 */
	public static String SyncBuf_Task = "更新任务列表";
	public static String SysInit_Task = "系统初始化作业";
	public static String DefaultGroup = "defaultGroup";

	/**
	 * Either injected by Spring through setApplicationContext or built by startScheduler from
	 * contextConfigLocation; startScheduler refuses to continue while it is null.
	 */
	public ApplicationContext application = null;

	private Logger log = Logger.getLogger("Scheduler");

	private String contextConfigLocation = null;
	/**
	 * Static, so it is shared by all instances; it is both the sync trigger's repeat interval and
	 * the look-ahead added to the current time when deciding whether an idle task is due.
	 */
	private static int checkTaskInterval = 5000;// 检测新任务的轮询间隔时间，以毫秒为单位

	/**
	 * @return the contextConfigLocation
	 */
	public String getContextConfigLocation() {
		return contextConfigLocation;
	}

	/**
	 * @param contextConfigLocation
	 *            the contextConfigLocation to set
	 */
	public void setContextConfigLocation(String contextConfigLocation) {
		this.contextConfigLocation = contextConfigLocation;
	}

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.application = applicationContext;
	}

	public void setInitJob(String init_job) {
		this.init_job = init_job;
	}

	/**
	 * As a Spring bean the scheduler starts itself and its polling thread once its properties are
	 * set.
	 */
	public void afterPropertiesSet() throws Exception {
		this.startScheduler(true);
	}

	private org.quartz.Scheduler scheduler;

	/**
	 * buf_tasks maps a key to a task map of string fields, buf_depends maps a job_id to a map of
	 * dependency flags, buf_flags holds flags already raised, and buf_parameters supplies values
	 * for variables inside those flags.
	 */
	public Hashtable buf_tasks = null;
	public Hashtable buf_depends = null;
	public Hashtable buf_parameters = null;
	public Hashtable buf_historys = null;
	public Vector buf_flags = null;

	public String init_job = null;
	/**
	 * Set before the init job is scheduled, so it is attempted at most once per instance even if
	 * scheduling throws.
	 */
	public boolean init_ok = false;

	public Scheduler() throws SchedulerException {
		Package p = Scheduler.class.getPackage();
		if (p != null && StringUtils.isNotBlank(p.getSpecificationVersion()))
			log.info("Scheduler (version " + p.getSpecificationVersion()
					+ ") start run ...");
		else
			log.info("Scheduler start run ...");

		// Logs the location of Ant's Project class, taking its resource URL up to the first "!"
		// and URL-decoding it; any failure here is only logged, so start-up goes on.
		try {
			log.info("Ant libary : "
					+ URLDecoder.decode(Project.class
							.getClassLoader()
							.getResource("org/apache/tools/ant/Project.class")
							.toString().split("!")[0], "UTF-8"));
			log.info("Ant basedir: " + JobHelper.getBaseDir(null));
		} catch (Exception e) {
			log.error(e);
		}
		// 守护进程用自己的 Quartz 实例（conf/quartz.properties），classpath 根的 quartz.properties 属于 job 任务
		StdSchedulerFactory sf = new StdSchedulerFactory("conf/quartz.properties");
		scheduler = sf.getScheduler();

		// Registering this object in the SchedulerContext makes the instance reachable from Quartz
		// jobs under the key "scheduler".
		SchedulerContext context = scheduler.getContext();

		scheduler.start();

		buf_tasks = new Hashtable();
		buf_depends = new Hashtable();
		buf_parameters = new Hashtable();
		buf_historys = new Hashtable();
		buf_flags = new Vector();

		context.put("scheduler", this);
	}

	public void startScheduler(boolean startThread) throws Exception {
		try {

			// An injected context is kept; otherwise an existing file path is loaded as a
			// filesystem XML context, and anything else is split on commas into classpath
			// locations.
			if (application == null && !StringUtils.isBlank(contextConfigLocation)) {
				log.info("Init spring bean start ...");
				if (new File(contextConfigLocation).exists()) {
					application = new FileSystemXmlApplicationContext("file:"
							+ new File(contextConfigLocation).getAbsolutePath());
				} else {
					application = new ClassPathXmlApplicationContext(
							contextConfigLocation.split(","));
				}
				log.info("Init spring bean end.");
			}
			if (application == null) {
				throw new SchedulerException(
						"applicationContext not initaliized!");
			}
			// With startThread false the caller must invoke run itself, as main does, on its own
			// thread.
			this.startUpdateTaskListJob();
			if (startThread)
				this.start();

		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			throw new SchedulerException(e);
		}
	}

	/**
	 * Loops forever with a one-second pause; an exception only ends the current pass, and no task
	 * is checked until SyncBufferTask.isFirstSync turns false.
	 */
	public void run() {
		while (true) {
			try {
				Thread.sleep(1000);

				if (!SyncBufferTask.isFirstSync)
				{
					if (!init_ok)
					{
						init_ok = true;
						runInitJob();
					}
					
					this.checkRunnableTask();
				}
			} catch (Exception e) {
				log.error("checkRunnableTask: " + e);
			}
		}
	}

	/**
	 * Uses init_job as given, or falls back to job_init.xml in the Ant base directory and returns
	 * when that file is missing. The task is put into buf_tasks before its one-shot trigger is
	 * scheduled to fire at once.
	 */
	private void runInitJob() throws SchedulerException {
		String init_job_xml = init_job;
		if (init_job_xml == null) {
			init_job_xml = JobHelper.getBaseDir(null) + "/job_init.xml";
			File file = new File(init_job_xml);
			if (!file.exists()) {
				return;
			}
		}
		Hashtable task = new Hashtable();
		task.put("task_name", SysInit_Task);
		task.put("job_id", SysInit_Task);
		task.put("task_id", SysInit_Task);
		task.put("job_content", "<ant antfile=\"" + init_job_xml
				+ "\" inheritRefs=\"true\" target=\"default\"/>");
		task.put("next_time", JobHelper.formatDate(new Date()));
		task.put("listen", "true");
		task.put("triggerName", SysInit_Task);

		buf_tasks.put(SysInit_Task, task);

		SimpleTrigger trigger = new SimpleTrigger(SysInit_Task, DefaultGroup);

		JobDetail job = new JobDetail(SysInit_Task, DefaultGroup,
				TaskRunner.class);

		scheduler.scheduleJob(job, trigger);
	}

	// 启动周期性更新任务列表的作业
	private void startUpdateTaskListJob() throws SchedulerException {
		Hashtable task = new Hashtable();
		task.put("task_name", SyncBuf_Task);
		task.put("task_id", SyncBuf_Task);
		task.put("job_content", "<syncbuffer taskName=\"" + SyncBuf_Task
				+ "\" />");
		task.put("next_time", JobHelper.formatDate(new Date()));
		task.put("triggerName", SyncBuf_Task);

		buf_tasks.put(SyncBuf_Task, task);

		// Repeats Integer.MAX_VALUE times every checkTaskInterval ms, every 5 s with the default
		// value.
		SimpleTrigger trigger = new SimpleTrigger(SyncBuf_Task, DefaultGroup,
				Integer.MAX_VALUE, checkTaskInterval);

		JobDetail job = new JobDetail(SyncBuf_Task, DefaultGroup,
				TaskRunner.class);

		scheduler.scheduleJob(job, trigger);
	}

	private void checkRunnableTask() {
		// A snapshot of the keys is iterated, so an entry removed meanwhile comes back as null and
		// is skipped.
		String[] ts = (String[]) buf_tasks.keySet().toArray(new String[0]);
		for (int i = 0; i < ts.length; i++) {
			Map task = (Map) buf_tasks.get(ts[i]);
			if (task == null || SyncBuf_Task.equals(task.get("task_name"))
					|| "true".equals(task.get("run_onec"))) {
				continue;
			}
			updateTaskNextRunTime(task);
			String task_state = (String) task.get("task_state");
			if (TS_IDLE.equals(task_state)) {
				String next_time = (String) task.get("next_time");
				String curr_time = JobHelper.formatDate(new Date(System
						.currentTimeMillis() + checkTaskInterval));
				// Milliseconds are forced to ".000" before the string comparison: with now at
				// 12:00:00.400 and 5000 ms the cutoff is 12:00:05.000, so a next_time of
				// 12:00:03.000 becomes W and one of 12:00:05.000 stays idle.
				curr_time = curr_time.substring(0, 19) + ".000";
				if (next_time != null && !"".equals(next_time)
						&& curr_time.compareTo(next_time) > 0) {
					task.put("task_state", TS_WAIT);
					task_state = TS_WAIT;
				} else {
					continue;
				}

			}
			if (TS_WAIT.equals(task_state)) {
				// The init task is scheduled only by runInitJob, never by this loop.
				if (SysInit_Task.equals(task.get("job_id"))) {
					continue;
				}
				// Dependencies come from buf_depends by job_id and are copied once into the task's
				// own "depend" map with variables filled from buf_parameters, so satisfied flags
				// are removed from the copy and buf_depends stays intact. With neither map the
				// task runs at once.
				Map m = (Map) buf_depends.get(task.get("job_id"));
				Map d = (Map) task.get("depend");
				if (d == null) {
					if (m == null) {
						// A trigger of "* * * * * ?" marks the task run_onec, so later passes skip
						// it.
						if ("* * * * * ?".equals(task.get("task_trigger"))) {
							task.put("run_onec", "true");
						}
						runTask(task);
						continue;
					}
					d = new HashMap();
					d.putAll(m);

					JobHelper
							.replaceVariants(d, buf_parameters,
									"Task run depend flag [{0}] variant [{1}] is null.");

					task.put("depend", d);
				}
				// Flags already present in buf_flags are dropped; once none remain the task runs,
				// otherwise it stays W and is rechecked on the next pass.
				Object[] keys = d.keySet().toArray();
				for (int j = 0; j < keys.length; j++) {
					String key_flag = (String) d.get(keys[j]);
					if (buf_flags.contains(key_flag)) {
						d.remove(keys[j]);
					}
				}
				if (d.isEmpty()) {
					task.remove("depend");
					if ("* * * * * ?".equals(task.get("task_trigger"))) {
						task.put("run_onec", "true");
					}
					runTask(task);
					continue;
				}
			}
		}
	}

	/**
	 * 从Cron表达式解析出最近的下次运行时间
	 */
	private void updateTaskNextRunTime(Map task) {
		String trigger = (String) task.get("task_trigger");
		if (trigger == null)
			return;
		// Recomputes next_time from the cron expression on every pass; when it changes, the old
		// value is kept as prior_time and needUpdate is set. An invalid expression is only logged
		// and next_time is left as it was.
		String next_time = (String) task.get("next_time");
		try {
			CronExpression cronExpression = new CronExpression(trigger);
			Date d = cronExpression.getNextValidTimeAfter(new Date());
			if (d != null) {
				String str = JobHelper.formatDate(d);
				if (!str.equals(next_time)) {
					task.put("prior_time", (next_time == null ? "" : next_time));
					task.put("next_time", (str == null ? "" : str));

					// mark the task as changed
					task.put("needUpdate", "yes");
				}
			}
		} catch (Exception e) {
			log.error("Parse cron expression trigger: " + trigger + ";"
					+ e.getMessage());
		}
	}

	private void runTask(Map task) {
		try {
			String taskId = (String) task.get("task_id");
			if ("yes".equals(task.get("needDelete"))) {
				return;
			}

			// A task_id starting with "-" asks for removal: the Quartz job named by the rest of
			// the id is interrupted if present, and the task is set idle and flagged needDelete
			// and needUpdate, so later calls return early.
			if (taskId.startsWith("-")) {
				if (scheduler.getJobDetail(taskId.substring(1), DefaultGroup) != null) {
					try {
						scheduler.interrupt(taskId.substring(1), DefaultGroup);
					} catch (Exception e) {
					}
				}
				task.put("task_state", TS_IDLE);
				task.put("needDelete", "yes");
				task.put("needUpdate", "yes");
				return;
			}

			// A job still registered under this id is left alone, so a task is never scheduled
			// twice at the same time.
			if (scheduler.getJobDetail(taskId, DefaultGroup) != null)
				return;

			task.put("listen", "true");
			// The millisecond suffix gives each run its own trigger name; the trigger fires once
			// at next_time.
			task.put("triggerName", taskId + "_" + System.currentTimeMillis());

			JobDetail job = new JobDetail(taskId, DefaultGroup,
					TaskRunner.class);

			SimpleTrigger trigger = new SimpleTrigger((String) task
					.get("triggerName"), DefaultGroup, JobHelper
					.parseDate((String) task.get("next_time")));

			scheduler.scheduleJob(job, trigger);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean unscheduleJob(String triggerName) {
		// A null name counts as success; a SchedulerException yields false.
		if (triggerName == null)
			return true;
		boolean rst = false;
		try {
			rst = scheduler.unscheduleJob(triggerName, DefaultGroup);
		} catch (SchedulerException e) {
		}
		return rst;
	}

	/**
	 * Arguments are the context location (default /conf/scheduler.spring.xml), then an optional
	 * init job path and an optional Ant base directory. The log4j_config property is tried as a
	 * file first and then as a classpath resource. Because run is called directly, the main thread
	 * stays in the polling loop.
	 */
	public static void main(String[] args) throws Exception {
		Scheduler instance = new Scheduler();
		if (args.length == 0)
			instance.setContextConfigLocation("/conf/scheduler.spring.xml");
		else
			instance.setContextConfigLocation(args[0]);

		if (args.length > 1)
			instance.setInitJob(args[1]);

		if (args.length > 2)
			JobHelper.setAntBaseDir(args[2]);

		String log4j_config = System.getProperty("log4j_config");
		if (null != log4j_config) {
			System.out.print(ClassLoader.getSystemResource("."));
			if (new File(log4j_config).exists()) {
				PropertyConfigurator.configure(log4j_config);
			} else if (null != ClassLoader.getSystemResource(log4j_config)) {
				PropertyConfigurator.configure(ClassLoader
						.getSystemResource(log4j_config));
			}
		}

		instance.startScheduler(false);
		instance.setPriority(Thread.MAX_PRIORITY);
		instance.run();
	}
}
