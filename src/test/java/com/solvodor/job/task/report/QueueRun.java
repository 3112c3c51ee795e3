package com.solvodor.job.task.report;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.Project;

/**
 * Child JVM of ReportQueueTest: "queue DBURL" starts a report server (engine, data source,
 * serverEx) and ReportServerFactory.startServices, and exits 0 once no row is waiting or running
 * and the network watchdog has had time to ping; "command DBURL DIR" sends commands through a
 * started ReportDispatch; "watchdog" runs ListenerInternet alone for 8 s.
 */
public class QueueRun {
	public static void main(String[] args) throws Exception {
		if ("watchdog".equals(args[0])) {
			new ListenerInternet().start();
			Thread.sleep(8000);
			System.exit(0);
		}
		String db = args[1];
		ReportTestSupport.config("report.db.url", db);
		Project server = ReportTestSupport.project("server.xml", Collections.singletonMap("db.url", db));
		server.executeTarget("start");
		ReportTestSupport.config("report.server", "localhost");
		ReportTestSupport.config("report.port", server.getProperty("server.port"));
		if ("command".equals(args[0]))
			command(args[2]);
		long start = System.currentTimeMillis();
		ReportServerFactory.startServices();
		while (System.currentTimeMillis() - start < 90000) {
			Thread.sleep(500);
			Connection c = DriverManager.getConnection(db, "sa", "");
			try {
				ResultSet rs = c.createStatement().executeQuery(
						"select count(*) from fuws_report_file_new where state in ('W','R')");
				rs.next();
				if (rs.getInt(1) == 0 && System.currentTimeMillis() - start > 20000)
					System.exit(0);
			} finally {
				c.close();
			}
		}
		System.exit(3);
	}

	/** R13: three failing BuildReportCommandAgents on two slots, then one that renders. */
	static void command(final String dir) throws Exception {
		final ReportDispatch dispatch = new ReportDispatch(new ImplXLRState());
		dispatch.start();
		Thread.sleep(7000); // the slots are set up on the dispatcher's first pass
		Thread t = new Thread() {
			public void run() {
				for (int i = 0; i < 3; i++) {
					try {
						dispatch.executeCommand(agent(dir + "/missing.rptdesign", dir + "/out/m.pdf"));
						System.exit(4);
					} catch (Exception expected) {
					}
				}
				try {
					dispatch.executeCommand(agent(dir + "/sales.rptdesign", dir + "/out/c.pdf"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.setDaemon(true);
		t.start();
		t.join(60000);
		System.exit(t.isAlive() ? 5 : 0);
	}

	static BuildReportCommandAgent agent(String design, String target) {
		BuildReportCommandAgent a = new BuildReportCommandAgent();
		Map<String, String> d = new HashMap<String, String>();
		d.put("xlssrc", design);
		d.put("target_file_name", target);
		a.setReportDesign(d);
		a.setFormat("pdf");
		a.setReportEngineRef("report.engine");
		a.setDataSourceRef("report.dataSource");
		return a;
	}
}
