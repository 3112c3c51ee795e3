/*
 * Tests of the report queue and its dispatcher. Tests that need the watchdog run QueueRun in a
 * child JVM started by child(), sharing a file-based H2 database with this JVM and judging the
 * result by exit code and the files written. The other tests run in this JVM: RunReport with a
 * ClientTask that throws, a ReportDispatch whose state updates fail (reached by reflection), and
 * both IReportState implementations read twice into one cache. The state() helper builds the fake
 * store used by the in-process tests.
 */
package com.solvodor.job.task.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvodor.job.task.antserver.client.ClientTask;
import com.solvodor.job.task.report.base.IReportState;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import org.apache.commons.dbcp.BasicDataSource;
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

	/**
	 * Returns the child's exit code; from QueueRun, 0 means done, 3 means rows still waiting after
	 * 90 s, and 4 or 5 come from command mode.
	 */
	static int child(File dir, boolean stub, String... args) throws Exception {
		// Four fixed entries (java, -cp, the class path, the main class) come before the
		// arguments.
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = QueueRun.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Output and errors go to <mode>.log in dir, named after the first argument.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, args[0] + ".log"));
		// The stubs folder is taken from the basedir property, or else from the working directory.
		String stubs = new File(System.getProperty("basedir", "."), "stubs").getAbsolutePath();
		// With stub, the stubs folder is searched first on PATH; without it, PATH has only
		// /usr/bin and /bin.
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
		// A file database, not an in-memory one, so the child JVM and this test see the same rows.
		String db = "jdbc:h2:" + d + "/queue;MODE=MySQL";
		// F1 has two designs and F2 a missing design, both waiting (W); F3 is already running (R)
		// and is still expected to produce its zip.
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
		// Exit 0 means no W or R row remained and at least 20 s had passed.
		assertEquals(0, child(dir, true, "queue", db));
		Map<String, String> states = new TreeMap<String, String>();
		Connection c = DriverManager.getConnection(db, "sa", "");
		try {
			// Rows are keyed by output file name; the TreeMap sorts them so toString can be
			// compared exactly.
			ResultSet rs = c.createStatement().executeQuery("select target_file_name, state from fuws_report_file_new");
			while (rs.next())
				states.put(new File(rs.getString(1)).getName(), rs.getString(2));
		} finally {
			c.close();
		}
		// Only the missing design ends in A; every other output ends in S.
		assertEquals("{m.pdf=A, sales.pdf=S, stock.pdf=S, stock.xls=S}", states.toString());
		ZipFile zip = new ZipFile(d + "/out/F1.zip");
		assertTrue(zip.getEntry("sales.pdf") != null && zip.getEntry("stock.xls") != null);
		zip.close();
		assertTrue(new File(d, "out/F3.zip").isFile());
	}

	@Test(timeout = 120000)
	public void executeCommandFreesItsSlotWhenTheCommandFails() throws Exception {
		Assume.assumeTrue("ping is not installed", new File("/usr/bin/ping").canExecute() || new File("/bin/ping").canExecute());
		// A subfolder of its own, since the class rule's folder is shared with the queue test.
		File dir = tmp.newFolder("command");
		ReportTestSupport.design(dir, "sales.rptdesign");
		String db = "jdbc:h2:" + dir.getPath() + "/cmd;MODE=MySQL";
		ReportTestSupport.sql(db, ReportTestSupport.schema()
				+ ";create table rpt_sales(region varchar(10), name varchar(20), amount int)");
		// Three failing commands and then one that renders; exit 0 and c.pdf show that the
		// failures did not keep the slots.
		assertEquals(0, child(dir, true, "command", db, dir.getPath()));
		assertTrue(new File(dir, "out/c.pdf").isFile());
	}

	@Test
	public void watchdogExitsWithoutWindowsShell() throws Exception {
		// QueueRun's watchdog mode would exit 0 after 8 s, so 255 has to come from the watchdog
		// ending the JVM itself.
		assertEquals(255, child(tmp.getRoot(), false, "watchdog"));
	}

	/** A state store that records its updates, or fails them (a database that went away). */
	static IReportState state(final List<Map> updates, final boolean fail) {
		// getWatingReport adds F9 only to an empty cache; updateReportState throws when fail is
		// set, otherwise records the map and returns true.
		return new IReportState() {
			public List getRuningReport() {
				return null;
			}

			public void getWatingReport(List cache) {
				if (cache.isEmpty())
					cache.add(Collections.singletonMap("id", "F9"));
			}

			public boolean updateReportState(Map map) {
				if (fail)
					throw new IllegalStateException("database down");
				return updates.add(map);
			}
		};
	}

	@Test
	public void runReportGivesStateAForAnErrorWithoutMessage() {
		List<Map> updates = new ArrayList<Map>();
		// One slot p in state R; RunReport gets the same name mapped to the failing client.
		Map slot = new HashMap(Collections.singletonMap("state", "R"));
		Map servers = new HashMap(Collections.singletonMap("p", slot));
		Map report = new HashMap(Collections.singletonMap("id", "F9"));
		report.put("target", "F9.zip");
		ClientTask failing = new ClientTask() {
			public void execute() {
				// An exception with a null message; the state must still become A.
				throw new IllegalStateException();	// no message, as a NullPointerException on Java 8
			}
		};
		new RunReport(state(updates, false), Collections.singletonMap("p", failing), servers, report).run();
		// The first update marks the report A, and the slot goes back to W.
		assertEquals("A", updates.get(0).get("state"));
		assertEquals("W", slot.get("state"));
	}

	@Test
	public void dispatcherFreesTheSlotWhenTheStateUpdateFails() throws Exception {
		// updates can be null here, since updateReportState throws before touching it.
		ReportDispatch d = new ReportDispatch(state(null, true));
		// The two private methods are called by reflection, initTaskDispatch first and then
		// checkRunReport.
		for (String m : new String[] { "initTaskDispatch", "checkRunReport" }) {
			Method x = ReportDispatch.class.getDeclaredMethod(m);
			x.setAccessible(true);
			x.invoke(d);
		}
		// Every slot in the private reportServer map must be back at W after the failed update.
		Field f = ReportDispatch.class.getDeclaredField("reportServer");
		f.setAccessible(true);
		for (Object slot : ((Map) f.get(d)).values())
			assertEquals("W", ((Map) slot).get("state"));
	}

	/** R5, R13: a report still waiting (a multi-value parameter) is cached once when the rows are read again. */
	@Test
	public void waitingReportsAreCachedOnce() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps this in-memory database alive between the pool's connections.
		String db = "jdbc:h2:mem:wait;MODE=MySQL;DB_CLOSE_DELAY=-1";
		ReportTestSupport.sql(db, ReportTestSupport.schema() + ";insert into fuws_report_new values('R1','u1','a.rptdesign')"
				+ ";insert into fuws_report_file_new values('F1','R1','F1.zip','region=N,S','F1/a.pdf','W')");
		BasicDataSource ds = new BasicDataSource();
		ds.setDriverClassName("org.h2.Driver");
		ds.setUrl(db);
		ds.setUsername("sa");
		ImplXLRState queue = new ImplXLRState();
		queue.setDataSource(ds);
		XLSReportImpl xls = new XLSReportImpl();
		xls.setDataSource(ds);
		// Each implementation reads into a fresh list twice; the row must be cached only once.
		for (IReportState s : new IReportState[] { queue, xls }) {
			List cache = new ArrayList();
			s.getWatingReport(cache);
			s.getWatingReport(cache);
			assertEquals(1, cache.size());
		}
		ds.close();
	}
}
