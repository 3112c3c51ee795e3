package com.solvodor.job.task.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import org.junit.Assume;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * R5 report queue started by R6c ReportServerFactory.startServices, with R6b the network
 * watchdog running on the stubs/cmd stand-in (in a child JVM: the watchdog exits its JVM).
 */
public class ReportQueueTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static int child(File dir, boolean stub, String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = QueueRun.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, args[0] + ".log"));
		String stubs = new File(System.getProperty("basedir", "."), "stubs").getAbsolutePath();
		pb.environment().put("PATH", stub ? stubs + File.pathSeparator + System.getenv("PATH") : "/usr/bin:/bin");
		pb.environment().put("IPCONFIG_GATEWAY", "127.0.0.1");
		return pb.start().waitFor();
	}

	@Test(timeout = 120000)
	public void queueTurnsWaitingRowsIntoZips() throws Exception {
		// stubs/cmd runs the real ping (Debian package iputils-ping)
		Assume.assumeTrue("ping is not installed", new File("/usr/bin/ping").canExecute() || new File("/bin/ping").canExecute());
		File dir = tmp.getRoot();
		String d = dir.getPath();
		ReportTestSupport.design(dir, "sales.rptdesign");
		ReportTestSupport.design(dir, "stock.rptdesign");
		String db = "jdbc:h2:" + d + "/queue;MODE=MySQL";
		ReportTestSupport.sql(db, ReportTestSupport.schema()
				+ ";create table rpt_sales(region varchar(10), name varchar(20), amount int)"
				+ ";insert into rpt_sales values('N','apple',3)"
				+ ";insert into fuws_report_new values('R1','u1','" + d + "/sales.rptdesign'),('R2','u1','" + d
				+ "/stock.rptdesign'),('R3','u1','" + d + "/missing.rptdesign')"
				+ ";insert into fuws_report_file_new values"
				+ "('F1','R1','" + d + "/out/F1.zip','region=N&title=Q','" + d + "/out/F1/sales.pdf','W'),"
				+ "('F1','R2','" + d + "/out/F1.zip','','" + d + "/out/F1/stock.xls','W'),"
				+ "('F2','R3','" + d + "/out/F2.zip','','" + d + "/out/F2/m.pdf','W'),"
				+ "('F3','R2','" + d + "/out/F3.zip',null,'" + d + "/out/F3/stock.pdf','R')");
		assertEquals(0, child(dir, true, "queue", db));
		Map<String, String> states = new TreeMap<String, String>();
		Connection c = DriverManager.getConnection(db, "sa", "");
		try {
			ResultSet rs = c.createStatement().executeQuery("select target_file_name, state from fuws_report_file_new");
			while (rs.next())
				states.put(new File(rs.getString(1)).getName(), rs.getString(2));
		} finally {
			c.close();
		}
		assertEquals("{m.pdf=A, sales.pdf=S, stock.pdf=S, stock.xls=S}", states.toString());
		ZipFile zip = new ZipFile(d + "/out/F1.zip");
		assertTrue(zip.getEntry("sales.pdf") != null && zip.getEntry("stock.xls") != null);
		zip.close();
		assertTrue(new File(d, "out/F3.zip").isFile());
	}

	@Test(timeout = 120000)
	public void executeCommandFreesItsSlotWhenTheCommandFails() throws Exception {
		Assume.assumeTrue("ping is not installed", new File("/usr/bin/ping").canExecute() || new File("/bin/ping").canExecute());
		File dir = tmp.newFolder("command");
		ReportTestSupport.design(dir, "sales.rptdesign");
		String db = "jdbc:h2:" + dir.getPath() + "/cmd;MODE=MySQL";
		ReportTestSupport.sql(db, ReportTestSupport.schema()
				+ ";create table rpt_sales(region varchar(10), name varchar(20), amount int)");
		assertEquals(0, child(dir, true, "command", db, dir.getPath()));
		assertTrue(new File(dir, "out/c.pdf").isFile());
	}

	@Test
	public void watchdogExitsWithoutWindowsShell() throws Exception {
		assertEquals(255, child(tmp.getRoot(), false, "watchdog"));
	}
}
