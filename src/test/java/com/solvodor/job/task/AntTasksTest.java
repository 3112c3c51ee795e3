/*
 * Exercises the project's Ant tasks and its Java entry points. Four tests run a target of the
 * classpath build file tasks.xml through TestSupport.ant and check its logged messages. The rest
 * call VariablesTask, SchedulerTask, AntRunner and AntJob directly; AntJob runs both under a
 * hand-made Quartz execution context and through a real one-thread Quartz scheduler. Tests that
 * change JVM-wide state (the time zone, a system property, a static field, a named scheduler) undo
 * it in finally blocks.
 */
package com.solvodor.job.task;

import static org.junit.Assert.*;

import com.solvodor.job.SchedulerTask;
import com.solvodor.job.TestSupport;
import com.solvodor.job.task.scheduler.AntJob;
import com.solvodor.job.task.variable.VariablesTask;
import com.solvodor.job.util.AntRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.spi.TriggerFiredBundle;

/** C8-C13: the project's tasks through a build file that loads taskdefs.xml, and the Java entry points. */
public class AntTasksTest {

	static File build() throws Exception {
		return new File(AntTasksTest.class.getResource("/com/solvodor/job/tasks.xml").toURI());
	}

	@Test
	public void varIsMutableAndHandlesWork() throws Exception {
		// List.contains needs whole messages, so the maxMemory key is searched in the joined list
		// text instead.
		List<String> m = TestSupport.ant(build(), "var");
		assertTrue(m.contains("v=two"));
		assertTrue(m.contains("b=aGVsbG8="));
		assertTrue(m.contains("rs={")); // runtimeStatus: JSON, one line per echo message
		assertTrue(m.toString().contains("\"maxMemory\": "));
	}

	@Test
	public void elapsedTimeIsADuration() {
		TimeZone tz = TimeZone.getDefault();
		// A half-hour offset would show up in the minutes if the difference were formatted as a
		// local time of day, so this zone exposes any zone leaking into the duration.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // a half-hour offset
		try {
			VariablesTask v = new VariablesTask();
			// 10:00:00 to 11:01:05 is 1 h 1 min 5 s, written as 1:01:05.000.
			assertEquals("1:01:05.000", v.getElapsedTime("2026-01-01 10:00:00~2026-01-01 11:01:05"));
			// a length of none of the three formats counts as now, like a string that does not parse
			assertTrue(v.getElapsedTime("2026-01-01 10:00:00.5").startsWith("00:00.0"));
		} finally {
			TimeZone.setDefault(tz);
		}
	}

	@Test
	public void runTargetRunsTargetAndInlineFragment() throws Exception {
		List<String> m = TestSupport.ant(build(), "runTarget");
		assertTrue(m.contains("inner target ran"));
		assertTrue(m.contains("inline fragment ran"));
	}

	@Test
	public void jobRunsOnCronAndAfterItsFlag() throws Exception {
		File joblog = File.createTempFile("job", ".log");
		joblog.deleteOnExit();
		List<String> m = TestSupport.ant(build(), "job", "joblog=" + joblog.getAbsolutePath());
		assertTrue(m.contains("tick ran"));
		// The order of messages proves the dependency: no "after ran" may come before "flag next",
		// and at least one must come after it.
		int flag = m.indexOf("flag next");
		assertTrue(flag >= 0);
		assertTrue("dependent job waits for addFlag", m.lastIndexOf("after ran") > flag);
		assertFalse(m.subList(0, flag).contains("after ran"));
		int unset = m.indexOf("tick unset");
		// If "tick unset" is missing, indexOf gives -1 and the whole list is searched, so any
		// "tick ran" fails the check.
		assertFalse("unset stops the cron job", m.subList(unset + 1, m.size()).contains("tick ran"));
		int open = 0;
		// Counts this process's open descriptors on the log file through Linux /proc/self/fd,
		// where each entry links to its opened file.
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().equals(joblog.getCanonicalPath()))
				open++;
		assertTrue("each run closes the log stream of the run before: " + open, open <= 1);
	}

	@Test
	public void antRunUnpacksAndRunsTheGivenTarget() throws Exception {
		File zip = File.createTempFile("antrun", ".jar");
		zip.deleteOnExit();
		// The jar holds conf/t/called.xml with targets a, b and c; the antRun target is expected
		// to unpack it and call b, not the default a.
		ZipOutputStream zs = new ZipOutputStream(new FileOutputStream(zip));
		zs.putNextEntry(new ZipEntry("conf/t/called.xml"));
		zs.write(("<project default=\"a\"><target name=\"a\"><echo message=\"called a\"/></target>"
				+ "<target name=\"b\"><echo message=\"called b\"/></target>"
				+ "<target name=\"c\"><echo message=\"c sees ${mine}\"/></target></project>").getBytes("UTF-8"));
		zs.close();
		List<String> m = TestSupport.ant(build(), "antRun", "zip=" + zip.getAbsolutePath());
		assertTrue(m.contains("called b"));
		assertFalse(m.contains("called a"));
		assertTrue("inheritAll=false keeps the caller's properties out", m.contains("c sees ${mine}"));
	}

	@Test
	public void schedulerTaskCopiesAPropertySetInTheBuild() throws Exception {
		Project p = new Project();
		p.init();
		p.setProperty("scheduler.test.prop", "v"); // not a user property
		SchedulerTask t = new SchedulerTask();
		t.setProject(p);
		t.setProperties("scheduler.test.prop");
		t.setConfig("no/such/scheduler.spring.xml"); // the start fails after the properties are copied
		try {
			t.execute();
			fail();
		} catch (BuildException e) {
			assertEquals("v", System.getProperty("scheduler.test.prop"));
		} finally {
			System.clearProperty("scheduler.test.prop");
			// Any scheduler registered as Scheduler is shut down so it does not outlive this test.
			org.quartz.Scheduler s = SchedulerRepository.getInstance().lookup("Scheduler");
			if (s != null)
				s.shutdown();
		}
	}

	@Test
	public void antRunnerRunsContentWithParametersAndReportsFailure() throws Exception {
		TestSupport.LogCapture log = new TestSupport.LogCapture(AntRunner.class.getName());
		// Parameters are name=value pairs joined by &; ${missing} has no value, yet the run must
		// not throw.
		AntRunner.run("<echo message=\"${greet} runner\"/>", "greet=hi&other=${missing}", 10);
		assertTrue(log.contains("hi runner"));
		try {
			AntRunner.run("<fail message=\"boom\"/>", "", 10);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("boom"));
		}
		assertTrue(AntRunner.execute3("", "", 0)); // build read from a stream by ProjectHelperImpl2
		File f = File.createTempFile("runner", ".xml");
		f.deleteOnExit();
		FileUtils.writeStringToFile(f, "<project default=\"a\"><target name=\"a\"><echo message=\"a ${who}\"/></target>"
				+ "<target name=\"b\"><echo message=\"b ${who}\"/></target></project>", "UTF-8");
		AntRunner.run(f.getPath(), "b", "who=bob", 0, false); // the given target, not the default one
		AntRunner.run(f.getPath(), "b", "who=ann", 10, false); // the same with a timeout
		AntRunner.run(f.getPath(), "", "who=cy", 0, false);
		assertTrue(log.contains("b bob") && log.contains("b ann") && log.contains("a cy"));
		assertFalse(log.contains("a bob") || log.contains("a ann"));
		try {
			AntRunner.run(f.getPath(), "nosuch", "", 10, false); // a missing target fails with a timeout too
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("\"nosuch\" does not exist"));
		}
	}

	@Test
	public void antJobWithoutTimeoutAndWithoutTargetDefault() throws Exception {
		TestSupport.LogCapture log = new TestSupport.LogCapture(AntJob.class.getName());
		// The execution context is built by hand with no scheduler. The data map supplies the
		// build file, the who property and, in the second run, a timeout.
		JobDetail jd = new JobDetail("aj2", "g", AntJob.class);
		jd.getJobDataMap().put("job.file", build().getAbsolutePath());
		jd.getJobDataMap().put("who", "untimed");
		TriggerFiredBundle fired = new TriggerFiredBundle(jd, new SimpleTrigger("aj2", "g"), null, false, null, null,
				null, null);
		new AntJob().execute(new JobExecutionContext(null, fired, null)); // no timeout entry: no time limit
		assertTrue(log.contains("antjob untimed"));
		File f = File.createTempFile("nodefault", ".xml");
		f.deleteOnExit();
		// The project's default is a, but it has no target named default; the expected message
		// shows the job asks for a target of that name.
		FileUtils.writeStringToFile(f, "<project default=\"a\"><target name=\"a\"/></project>", "UTF-8");
		jd.getJobDataMap().put("job.file", f.getPath());
		jd.getJobDataMap().put("timeout", "10");
		try {
			new AntJob().execute(new JobExecutionContext(null, fired, null));
			fail("a missing target fails the job");
		} catch (JobExecutionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("\"default\" does not exist"));
		}
	}

	@Test
	public void antJobBaseDirKeepsTheLeadingSlash() throws Exception {
		// appBaseDir is a static cache; it is cleared by reflection before and after, so
		// getBaseDir computes the path afresh and later tests do not see this one.
		Field cached = AntJob.class.getDeclaredField("appBaseDir");
		cached.setAccessible(true);
		// The directory is created relative to the working directory; on Unix its absolute path
		// starts with a slash, which the result must keep.
		File dir = new File("target/classes/scheduling");
		dir.mkdirs();
		try {
			cached.set(null, null);
			assertEquals(dir.getAbsolutePath(), AntJob.getBaseDir());
		} finally {
			cached.set(null, null);
			dir.delete();
		}
	}

	@Test
	public void antJobRunsBuildFileFromQuartz() throws Exception {
		TestSupport.LogCapture log = new TestSupport.LogCapture(AntJob.class.getName());
		Properties p = new Properties();
		// This scheduler has its own instance name and one worker thread, so it does not clash
		// with the Scheduler name that other tests look up.
		p.put("org.quartz.scheduler.instanceName", "AntJobTest");
		p.put("org.quartz.scheduler.skipUpdateCheck", "true");
		p.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		p.put("org.quartz.threadPool.threadCount", "1");
		Scheduler s = new StdSchedulerFactory(p).getScheduler();
		try {
			JobDetail jd = new JobDetail("aj", "g", AntJob.class);
			jd.getJobDataMap().put("job.file", build().getAbsolutePath());
			jd.getJobDataMap().put("timeout", "10");
			jd.getJobDataMap().put("who", "quartz");
			// A SimpleTrigger without repeat settings fires once, right after start.
			s.scheduleJob(jd, new SimpleTrigger("aj", "g"));
			s.start();
			TestSupport.waitFor("AntJob", 10000, new TestSupport.Check() {
				public boolean ok() {
					return log.contains("antjob quartz");
				}
			});
		} finally {
			s.shutdown();
		}
	}
}
