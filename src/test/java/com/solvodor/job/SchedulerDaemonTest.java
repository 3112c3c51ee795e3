/*
 * Starts the scheduler daemon once for the class against an in-memory H2 database built from
 * conf/schema.sql. It waits until SyncBufferTask.isFirstSync is false. It then stores parameters,
 * job definitions, schedules and a dependency through the daemon's ConfigHelper bean. Each test
 * polls the log capture, the job tables or the daemon's buffers until the expected effect appears,
 * so all tests share one daemon and one database. The daemon object is found through the Quartz
 * scheduler registered as Scheduler, under its context entry "scheduler".
 */
package com.solvodor.job;

import static org.junit.Assert.*;

import com.solvodor.job.task.SyncBufferTask;
import com.solvodor.job.task.scheduler.JobTask;
import com.solvodor.job.util.ConfigHelper;
import com.solvodor.job.util.JobHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.impl.SchedulerRepository;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * C1-C8 through the daemon's own entry point (Scheduler.main with an absolute Spring file), rows
 * added through its ConfigHelper bean, as the console does.
 */
public class SchedulerDaemonTest {

	/**
	 * Messages of the log4j logger named Scheduler; the builds' echo output and the daemon's own
	 * lines are expected there.
	 */
	static TestSupport.LogCapture log;
	static Scheduler daemon;
	static ConfigHelper config;
	static JdbcTemplate jt;

	@BeforeClass
	public static void startDaemon() throws Exception {
		// The URL must be set before the daemon starts; DB_CLOSE_DELAY=-1 keeps the in-memory
		// database alive between connections, and INIT runs the schema script whenever a
		// connection opens.
		System.setProperty("jdbc.url", "jdbc:h2:mem:daemon_test;MODE=MySQL;DB_CLOSE_DELAY=-1;"
				+ "INIT=RUNSCRIPT FROM 'classpath:conf/schema.sql'");
		log = new TestSupport.LogCapture("Scheduler");
		final String springXml = new File(SchedulerDaemonTest.class.getResource("/conf/scheduler.spring.xml").toURI())
				.getAbsolutePath();
		// main runs on its own daemon thread, so this method goes on to poll, and the thread
		// cannot keep the JVM alive after the tests.
		Thread t = new Thread() {
			public void run() {
				try {
					Scheduler.main(new String[] { springXml });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.setDaemon(true);
		t.start();
		// daemon is assigned inside the check, so it holds the found object once the wait returns.
		TestSupport.waitFor("daemon start", 60000, new TestSupport.Check() {
			public boolean ok() throws Exception {
				org.quartz.Scheduler quartz = SchedulerRepository.getInstance().lookup("Scheduler");
				daemon = quartz == null ? null : (Scheduler) quartz.getContext().get("scheduler");
				return daemon != null && daemon.application != null && !SyncBufferTask.isFirstSync;
			}
		});
		config = (ConfigHelper) daemon.application.getBean("configHelper");
		jt = new JdbcTemplate((DataSource) daemon.application.getBean("ds"));

		// Every flag and echo expected below is built from etl_dd=20261217; for example,
		// hello[${etl_dd}] becomes hello[20261217].
		param("sys", "etl_dd", "20261217", "N");
		param("key_flag", "hello_done", "hello[${etl_dd}]", "N");
		param("key_flag", "late_done", "late[${etl_dd}]", "N");
		// The value goes under $para_value, not para_value as in param; the tests expect it stored
		// differently from s3cr3t and passed to the build as s3cr3t.
		Map secret = map("$action", "add", "para_category", "sys", "para_id", "secret", "para_type", "E");
		secret.put("$para_value", "s3cr3t");
		config.saveJobParameter(secret);
		// hello fires every 2 s with result flag hello_done. bad fails every 5 s. waiter depends
		// on late_done, which no task has until dependentJobWaitsForItsFlag adds late. sleepy
		// stays busy 30 s. inner declares its own nested job.
		task("hello", "<echo message=\"hello ${etl_dd} ${secret}\"/>", "hello_done", "0/2 * * * * ?");
		task("bad", "<fail message=\"bad content here\"/>", null, "0/5 * * * * ?");
		task("waiter", "<echo message=\"waiter ran\"/>", null, "0/2 * * * * ?");
		config.saveJobDepend(map("job_id", "waiter", "depend", "late_done"));
		task("sleepy", "<sleep seconds=\"30\"/>", null, "0/2 * * * * ?");
		task("inner", "<job name=\"inner\" cron=\"0/1 * * * * ?\"><echo message=\"inner job ran\"/></job>", null,
				"* * * * * ?");
	}

	@AfterClass
	public static void stopDaemon() throws Exception {
		// Removes the nested job of the inner task from the separate JobTaskScheduler, then
		// empties the daemon's task buffer before shutting down its Quartz scheduler.
		org.quartz.Scheduler js = SchedulerRepository.getInstance().lookup("JobTaskScheduler");
		if (js != null)
			js.deleteJob("job-inner", "default");
		if (daemon != null) {
			daemon.buf_tasks.clear();
			SchedulerRepository.getInstance().lookup("Scheduler").shutdown();
		}
	}

	/**
	 * Builds a raw map from alternating keys and values; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static Map map(String... kv) {
		Map m = new HashMap();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	static void param(String category, String id, String value, String type) throws Exception {
		config.saveJobParameter(map("$action", "add", "para_category", category, "para_id", id, "para_name", id,
				"para_value", value, "para_type", type));
	}

	static void task(String job, String content, String flag, String cron) throws Exception {
		config.saveJobDefine(map("$action", "add", "job_id", job, "job_name", job, "job_content", content,
				"job_result_flag", flag));
		config.saveJobSchedule(map("$action", "add", "task_id", job + "-task", "job_id", job, "task_name", job,
				"task_trigger", cron, "task_timeout", "60", "start_time", "2020-01-01 00:00:00.000",
				"end_time", "2099-12-31 00:00:00.000", "task_state", "I", "task_category", "N"));
	}

	static List rows(String sql, Object... args) {
		return JobHelper.queryForList(jt, sql, args);
	}

	/**
	 * Returns the first job_schedule row with the id, or null when there is none; the cancel test
	 * relies on the null.
	 */
	static Map taskRow(String taskId) {
		List l = rows("select * from job_schedule where task_id=?", taskId);
		return l.isEmpty() ? null : (Map) l.get(0);
	}

	@Test
	public void taskRunsOnCronAndWritesResultsBack() throws Exception {
		// the 'E' parameter is stored encrypted and reaches the build decrypted
		TestSupport.waitFor("hello echo", 30000, new TestSupport.Check() {
			public boolean ok() {
				return log.contains("hello 20261217 s3cr3t");
			}
		});
		// history rows are still written by later syncs, after the first ones were read back
		TestSupport.waitFor("history from two syncs", 30000, new TestSupport.Check() {
			public boolean ok() {
				return rows("select distinct register_time from job_history where task_id='hello-task'"
						+ " and result_flag='hello[20261217]' and result_state='S'").size() >= 2;
			}
		});
		Map row = taskRow("hello-task");
		// The times are compared as strings, which orders them only while both use the same
		// fixed-width format beginning with the year.
		assertTrue(((String) row.get("prior_time")).startsWith("20"));
		assertTrue(((String) row.get("next_time")).compareTo((String) row.get("prior_time")) > 0);
		assertFalse("*_last_modify acknowledged", ((String) row.get("task_last_modify")).contains("T"));
	}

	@Test
	public void badContentFailsWithItsMessage() throws Exception {
		TestSupport.waitFor("prior_result of bad", 30000, new TestSupport.Check() {
			public boolean ok() {
				return "bad content here".equals(taskRow("bad-task").get("prior_result"));
			}
		});
	}

	@Test
	public void initJobRunsAtStart() throws Exception {
		TestSupport.waitFor("init job", 20000, new TestSupport.Check() {
			public boolean ok() {
				return log.contains("scheduler init job done");
			}
		});
	}

	@Test
	public void dependentJobWaitsForItsFlag() throws Exception {
		// the waiting state reaches the database, as the console lists it
		TestSupport.waitFor("waiter in W", 30000, new TestSupport.Check() {
			public boolean ok() {
				return "W".equals(taskRow("waiter-task").get("task_state"));
			}
		});
		// This is checked right after W is seen and before late exists, so waiter must not have
		// run yet.
		assertFalse(log.contains("waiter ran"));
		// Adding late gives the dependency a producer of late[20261217]; waiter then has up to 40
		// s to run.
		task("late", "<echo message=\"late ran\"/>", "late_done", "0/2 * * * * ?");
		TestSupport.waitFor("waiter run", 40000, new TestSupport.Check() {
			public boolean ok() {
				return log.contains("waiter ran");
			}
		});
		assertTrue(log.contains("late ran"));
		// The daemon keeps the produced flag value in buf_flags, not the key late_done.
		assertTrue(daemon.buf_flags.contains("late[20261217]"));
	}

	@Test
	public void stopRunCancelsRunningTask() throws Exception {
		TestSupport.waitFor("sleepy running", 30000, new TestSupport.Check() {
			public boolean ok() {
				return "R".equals(taskRow("sleepy-task").get("task_state"));
			}
		});
		// a row edited while its task runs is read back without resetting the running task to idle
		config.saveJobSchedule(map("$action", "update", "task_id", "sleepy-task", "task_timeout", "60"));
		TestSupport.waitFor("edit read back", 20000, new TestSupport.Check() {
			public boolean ok() {
				return !((String) taskRow("sleepy-task").get("task_last_modify")).contains("T");
			}
		});
		assertEquals("R", ((Map) daemon.buf_tasks.get("sleepy-task")).get("task_state"));
		// Both ids are passed. The stopped build then logs "job has been interrupted." after the
		// job name in brackets.
		assertTrue(config.stopRun(map("task_id", "sleepy-task", "job_id", "sleepy")));
		TestSupport.waitFor("interrupted", 30000, new TestSupport.Check() {
			public boolean ok() {
				return log.contains("[sleepy] throw exception: job has been interrupted.");
			}
		});
		TestSupport.waitFor("cancel row removed", 20000, new TestSupport.Check() {
			public boolean ok() {
				// The cancel appears as a row whose task_id is the running id with a leading dash;
				// the row's disappearance marks the end of the cancel.
				return taskRow("-sleepy-task") == null;
			}
		});
	}

	@Test
	public void configHelperServesTheConsole() throws Exception {
		// The listing masks the E parameter as ******, while the table holds a different value of
		// at most 255 characters.
		List params = config.listJobParameter(map("para_category", "sys"));
		for (Object o : params) {
			Map p = (Map) o;
			if ("secret".equals(p.get("para_id")))
				assertEquals("******", p.get("para_value"));
		}
		String stored = (String) ((Map) rows("select para_value from job_parameter where para_id='secret'").get(0))
				.get("para_value");
		assertNotEquals("s3cr3t", stored);
		assertTrue(stored.length() <= 255);

		assertTrue(config.checkCronExpr(map("cronExpr", "0/5 * * * * ?")));
		try {
			// An invalid expression must throw with a message starting 表达式错误 rather than return
			// false.
			config.checkCronExpr(map("cronExpr", "not a cron"));
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("表达式错误"));
		}

		// a row in state Q (outside its time window, so the daemon leaves it alone)
		config.saveJobSchedule(map("$action", "add", "task_id", "queued", "job_id", "hello", "task_name", "queued",
				"task_state", "Q", "start_time", "2098-01-01 00:00:00.000", "end_time", "2099-01-01 00:00:00.000"));
		boolean seen = false;
		for (Object o : config.listJobSchedule(new HashMap())) {
			Map m = (Map) o;
			if ("queued".equals(m.get("task_id"))) {
				assertEquals("排队", m.get("task_state_name"));
				seen = true;
			}
		}
		assertTrue(seen);

		// The expected log line joins the job_id, the etl_dd in brackets and the job_name.
		assertTrue(config.rerunJob(map("etl_dd", "20261217", "job_id", "hello", "job_name", "hello job")));
		TestSupport.waitFor("rerun job", 30000, new TestSupport.Check() {
			public boolean ok() {
				return log.contains("rerun hello [20261217] hello job");
			}
		});
		try { // the given task_id names the definition to run, not the built-in one
			config.rerunJob(map("etl_dd", "20261217", "job_id", "hello", "task_id", "no_such_define"));
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no_such_define"));
		}
		// Here etl_dd carries the category sys and job_id carries the parameter id; the reset
		// shows up as para_type W.
		assertTrue(config.resetJobStatus(map("etl_dd", "sys", "job_id", "etl_dd")));
		assertEquals("W", ((Map) rows("select para_type from job_parameter where para_id='etl_dd'").get(0))
				.get("para_type"));
	}

	@Test
	public void jobTaskInsideATaskKeepsItsOwnQuartz() throws Exception {
		TestSupport.waitFor("inner job", 30000, new TestSupport.Check() {
			public boolean ok() {
				return log.contains("inner job ran");
			}
		});
		org.quartz.Scheduler quartz = SchedulerRepository.getInstance().lookup("Scheduler");
		// The nested job must be absent from the daemon's Quartz scheduler and present in
		// JobTaskScheduler, while the daemon's context entry stays the same object.
		assertNull(quartz.getJobDetail("job-inner", "default"));
		assertNotNull(SchedulerRepository.getInstance().lookup("JobTaskScheduler").getJobDetail("job-inner", "default"));
		assertSame(daemon, quartz.getContext().get("scheduler"));
		assertTrue(JobTask.getSchedulerInstance() != null);
	}
}
