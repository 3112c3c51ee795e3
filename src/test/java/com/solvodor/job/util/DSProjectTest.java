/*
 * Starts the DataStageService from stub.datastage in-process once for all tests. It serves the
 * jobs in ds-jobs.properties under project "HDC" on a free loopback port. Both tests use only the
 * URL returned by start(). One checks the job listing printed by DSProject.main; the other checks
 * that an unknown project or job throws with the service's text, and that job report and status
 * come back for a known job.
 */
package com.solvodor.job.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.datastage.DataStageService;

/** C17: DSProject against the DataStage stand-in on loopback. */
public class DSProjectTest {

	private static DataStageService service;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		Properties jobs = new Properties();
		jobs.load(DSProjectTest.class.getResourceAsStream("ds-jobs.properties"));
		service = new DataStageService(jobs, "HDC");
		// Port 0 lets the service pick a free port; the returned URL is passed to DSProject.
		url = service.start(0);
	}

	@AfterClass
	public static void stop() {
		service.stop();
	}

	@Test
	public void mainListsJobsWithTheirInfo() throws Exception {
		String out = OutputCapture.out(new OutputCapture.Body() {
			public void run() throws Exception {
				DSProject.main(new String[] { url });
			}
		});
		// A job that has run prints its times and elapsed seconds.
		String load = "LoadCustomers:Customers & accounts;id=12,status=1;starttime=2026-12-17 01:00:00;endtime=2026-12-17 01:05:10;elapsed=310";
		// A job with no run times prints null for them.
		String orders = "LoadOrders:Orders;id=13,status=3;starttime=null;endtime=null;elapsed=null";
		// Both lines must appear, LoadCustomers first.
		assertTrue(out, out.indexOf(load) >= 0 && out.indexOf(orders) > out.indexOf(load));
	}

	@Test
	public void reportStatusAndErrorReplies() throws Exception {
		DSProject ds = new DSProject();
		try {
			// An unknown project makes init throw with the service's message as its text.
			ds.init(url, "d", "u", "p", "s", "OTHER");
			fail("init must fail for an unknown project");
		} catch (Exception e) {
			assertEquals("Error: project OTHER not found", e.getMessage());
		}
		// After a successful init the same instance queries jobs in HDC.
		ds.init(url, "d", "u", "p", "s", "HDC");
		Map job = new HashMap();
		job.put("name", "LoadOrders");
		// The job report is the service's log text; status 3 is described as RUNFAILED.
		assertEquals("Fatal: table ORDERS missing", ds.getJobReport(job));
		assertEquals("RUNFAILED", ds.getJobInfo(job).get("statusdesc"));
		// The same map is reused with an unknown name; getJobInfo must throw, not return an empty
		// map.
		job.put("name", "Nope");
		try {
			ds.getJobInfo(job);
			fail("unknown job");
		} catch (Exception e) {
			assertEquals("Error: job Nope not found", e.getMessage());
		}
	}
}
