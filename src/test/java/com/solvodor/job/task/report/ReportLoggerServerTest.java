/*
 * Checks log rotation by ReportLoggerServer. The test puts its own FileAppender named rpt on
 * logger report, writing logs/report.log, and sets a default time zone where the hour is 15. It
 * points log.target.dir at an archive folder, sets the wait to 0 and starts the server as a daemon
 * thread. Once a file shows up in the archive, it checks the archived name with its hour and the
 * appender's new file. Finally it restores the zone and the appenders.
 */
package com.solvodor.job.task.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** R6: the rpt appender of logger report moves to a new file, the old one into log.target.dir. */
public class ReportLoggerServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 30000)
	public void rptAppenderIsRotatedIntoTheTargetDir() throws Exception {
		File logs = tmp.newFolder("logs");
		File archive = tmp.newFolder("archive");
		Logger report = Logger.getLogger("report");
		// The existing rpt appender is saved so finally can put it back.
		Appender old = report.getAppender("rpt");
		FileAppender fa = new FileAppender(new PatternLayout("%m%n"), new File(logs, "report.log").getPath());
		fa.setName("rpt");
		if (old != null)
			report.removeAppender(old);
		report.addAppender(fa);
		// a zone where it is now 15 o'clock, so a 12-hour archive name would show 03
		TimeZone zone = TimeZone.getDefault();
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Offset = ((15 - utc + 36) % 24 - 12) hours; utc 9 gives 42 % 24 - 12 = 6, so 15 o'clock,
		// and utc 20 gives 31 % 24 - 12 = -5, so 15 again; offsets stay within -12..+11.
		TimeZone.setDefault(new SimpleTimeZone(((15 - utc + 36) % 24 - 12) * 3600000, "T15"));
		SimpleDateFormat hour = new SimpleDateFormat("yyyyMMdd_HH");
		try {
			String before = hour.format(new Date());
			report.info("before");
			ReportTestSupport.config("log.target.dir", archive.getPath());
			ReportTestSupport.config("system.name", "rpt");
			ReportTestSupport.config("system.log.wait.time", "0");
			ReportLoggerServer server = new ReportLoggerServer();
			server.setDaemon(true);
			server.start();
			// Polls every 10 ms; only the 30 s test timeout stops it if nothing is ever archived.
			while (archive.list().length == 0)
				Thread.sleep(10);
			// back to a long period: the server sleeps after its current pass
			ReportTestSupport.config("system.log.wait.time", "30000");
			// Lets the server's current pass finish before the files are inspected.
			Thread.sleep(300);
			String name = archive.list()[0];
			// Archive name: system.name, an 8-digit date and 6 digits of time; HH, not hh, is
			// needed to show 15.
			assertTrue(name, name.matches("rpt_\\d{8}_\\d{6}\\.log"));
			assertTrue(name, name.startsWith("rpt_" + before) || name.startsWith("rpt_" + hour.format(new Date())));
			// The appender now writes a tmp<digits>.log in the same logs folder, and report.log
			// has been moved away.
			File now = new File(fa.getFile());
			assertEquals(logs, now.getParentFile());
			assertTrue(now.getName(), now.getName().matches("tmp\\d+\\.log"));
			assertFalse(new File(logs, "report.log").exists());
		} finally {
			// The zone and appenders are restored even on failure, since both are global to the
			// JVM.
			TimeZone.setDefault(zone);
			report.removeAppender(fa);
			fa.close();
			if (old != null)
				report.addAppender(old);
		}
	}
}
