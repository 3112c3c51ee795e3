package com.solvodor.job.task.report;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;

import org.apache.tools.ant.Project;

/**
 * Child JVM of ReportQueueTest: "queue DBURL" starts a report server (engine, data source,
 * serverEx) and ReportServerFactory.startServices, and exits 0 once no row is waiting or running
 * and the network watchdog has had time to ping; "watchdog" runs ListenerInternet alone for 8 s.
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
}
