package com.solvodor.job.task;

import static org.junit.Assert.*;

import com.solvodor.job.TestSupport;
import com.solvodor.job.task.scheduler.AntJob;
import com.solvodor.job.util.AntRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

/** C8-C13: the project's tasks through a build file that loads taskdefs.xml, and the Java entry points. */
public class AntTasksTest {

	static File build() throws Exception {
		return new File(AntTasksTest.class.getResource("/com/solvodor/job/tasks.xml").toURI());
	}

	@Test
	public void varIsMutableAndHandlesWork() throws Exception {
		List<String> m = TestSupport.ant(build(), "var");
		assertTrue(m.contains("v=two"));
		assertTrue(m.contains("b=aGVsbG8="));
		assertTrue(m.contains("rs={")); // runtimeStatus: JSON, one line per echo message
		assertTrue(m.toString().contains("\"maxMemory\": "));
	}

	@Test
	public void runTargetRunsTargetAndInlineFragment() throws Exception {
		List<String> m = TestSupport.ant(build(), "runTarget");
		assertTrue(m.contains("inner target ran"));
		assertTrue(m.contains("inline fragment ran"));
	}

	@Test
	public void jobRunsOnCronAndAfterItsFlag() throws Exception {
		List<String> m = TestSupport.ant(build(), "job");
		assertTrue(m.contains("tick ran"));
		int flag = m.indexOf("flag next");
		assertTrue(flag >= 0);
		assertTrue("dependent job waits for addFlag", m.lastIndexOf("after ran") > flag);
		assertFalse(m.subList(0, flag).contains("after ran"));
		int unset = m.indexOf("tick unset");
		assertFalse("unset stops the cron job", m.subList(unset + 1, m.size()).contains("tick ran"));
	}

	@Test
	public void antRunUnpacksAndRunsTheGivenTarget() throws Exception {
		File zip = File.createTempFile("antrun", ".jar");
		zip.deleteOnExit();
		ZipOutputStream zs = new ZipOutputStream(new FileOutputStream(zip));
		zs.putNextEntry(new ZipEntry("conf/t/called.xml"));
		zs.write(("<project default=\"a\"><target name=\"a\"><echo message=\"called a\"/></target>"
				+ "<target name=\"b\"><echo message=\"called b\"/></target></project>").getBytes("UTF-8"));
		zs.close();
		List<String> m = TestSupport.ant(build(), "antRun", "zip=" + zip.getAbsolutePath());
		assertTrue(m.contains("called b"));
		assertFalse(m.contains("called a"));
	}

	@Test
	public void antRunnerRunsContentWithParametersAndReportsFailure() throws Exception {
		TestSupport.LogCapture log = new TestSupport.LogCapture(AntRunner.class.getName());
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
	}

	@Test
	public void antJobRunsBuildFileFromQuartz() throws Exception {
		TestSupport.LogCapture log = new TestSupport.LogCapture(AntJob.class.getName());
		Properties p = new Properties();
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
