/*
 * Tests that drive a report server from the client side. Class setup fills rpt_sales in the
 * in-memory database shared with ReportEngineJobTest and copies two designs into one class-wide
 * temp folder. It then runs the start target of server.xml and stores the folder and the port that
 * target sets in props. Each test sends BuildReportCommand or BatchBuildReportCommand through a
 * ClientTask, either from client.xml or built by hand, and checks the files, bytes or parameters
 * that come back. Two tests run commands directly, with no server, and stopServer shuts down every
 * ServerExTask of the start target.
 */
package com.solvodor.job.task.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvodor.job.task.antserver.client.ClientTask;
import com.solvodor.job.task.antserver.server.ServerExTask;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import net.sf.antcontrib.antserver.Command;
import net.sf.antcontrib.antserver.commands.PropertyContainer;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** N13 serverEx and N14 client: R3 buildReport, R4 batchBuildReport, downloadFile, syncProperties. */
public class AntServerJobTest {
	/**
	 * A class rule makes one folder for all tests; it is deleted only after stopServer has run.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Root of the temp folder, set in startServer; it holds the designs and every output path the
	 * tests check.
	 */
	static File dir;
	/**
	 * Kept so that stopServer can find the ServerExTask instances that the start target launched.
	 */
	static Project server;
	/**
	 * Holds only dir and server.port; these go to client.xml as properties, and the hand-built
	 * clients parse the port from here.
	 */
	static Map<String, String> props = new HashMap<String, String>();

	@BeforeClass
	public static void startServer() throws Exception {
		// "if not exists" plus a delete, because the table may survive from ReportEngineJobTest on
		// the same DB; the two rows mean region N matches only apple.
		ReportTestSupport.sql(ReportEngineJobTest.DB, "create table if not exists rpt_sales(region varchar(10), name varchar(20), amount int);"
				+ "delete from rpt_sales; insert into rpt_sales values('N','apple',3),('S','fig',7)");
		dir = tmp.getRoot();
		ReportTestSupport.design(dir, "sales.rptdesign");
		ReportTestSupport.design(dir, "stock.rptdesign");
		// Pointing db.url at the same in-memory URL lets the server's data source read the rows
		// inserted above.
		server = ReportTestSupport.project("server.xml", Collections.singletonMap("db.url", ReportEngineJobTest.DB));
		// server.port is read only after start has run, since the tests connect to whatever port
		// that target set.
		server.executeTarget("start");
		props.put("dir", dir.getPath());
		props.put("server.port", server.getProperty("server.port"));
	}

	@AfterClass
	public static void stopServer() {
		// Walks the tasks of the start target and calls shutdown on each ServerExTask found there.
		for (Task t : ((Target) server.getTargets().get("start")).getTasks())
			if (t instanceof ServerExTask)
				((ServerExTask) t).shutdown();
	}

	@Test
	public void clientCommandsAgainstServerEx() throws Exception {
		// The build target is expected to write out/n.html and download/stock.pdf under dir.
		Project p = ReportTestSupport.project("client.xml", props);
		p.executeTarget("build");
		String html = new String(Files.readAllBytes(new File(dir, "out/n.html").toPath()), "UTF-8");
		// Region N must include apple and exclude fig, which is S's row.
		assertTrue(html, html.contains("Sales N Remote") && html.contains("apple") && !html.contains("fig"));
		// Keeps only the file name from an img src starting with ./images/; with no such tag the
		// whole html stays, and the isFile check below fails.
		String img = html.replaceAll("(?s).*<img[^>]*src=\"\\./images/([^\"]+)\".*", "$1");
		assertTrue("image beside the html: " + img, new File(dir, "out/images/" + img).isFile());
		// ISO-8859-1 maps each byte to one char, so the PDF magic can be compared as text.
		assertTrue(new String(Files.readAllBytes(new File(dir, "download/stock.pdf").toPath()), "ISO-8859-1").startsWith("%PDF"));
		assertEquals("hello", p.getProperty("shared.greeting"));
		try {
			// missing must fail, and its message must name both the command and missing.rptdesign.
			p.executeTarget("missing");
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("BuildReportCommand failed") && e.getMessage().contains("missing.rptdesign"));
		}
	}

	/**
	 * Gives each call a fresh, initialised Project and a ClientTask aimed at localhost:port; the
	 * caller adds commands and then calls execute.
	 */
	ClientTask client(int port) {
		Project p = new Project();
		p.init();
		ClientTask c = new ClientTask();
		c.setProject(p);
		c.setMachine("localhost");
		c.setPort(port);
		return c;
	}

	@Test
	public void buildReportReturnsBytesAndParameters() throws Exception {
		int port = Integer.parseInt(props.get("server.port"));
		BuildReportCommand run = new BuildReportCommand();
		run.setTemplate(new File(dir, "sales.rptdesign").getPath());
		run.setFormat("pdf");
		run.setParameter("region=S");
		run.setReportEngineRef("report.engine");
		// The trailing slash is kept as given, since the image path is passed as a directory
		// prefix.
		run.setImgPath(dir.getPath() + "/");
		// The second command uses the same design with analysis on, and is checked through
		// getParameters instead of output bytes.
		BuildReportCommand analysis = new BuildReportCommand();
		analysis.setTemplate(run.getTemplate());
		analysis.setReportEngineRef("report.engine");
		analysis.setAnalysis(true);
		ClientTask c = client(port);
		c.addConfiguredBuildReport(run);
		c.addConfiguredBuildReport(analysis);
		c.execute();
		assertEquals("true", run.getResult().getResultFlag());
		assertTrue(new String(run.getResult().getResultOs(), "ISO-8859-1").startsWith("%PDF"));
		// Expected: report is the design's base name, region maps to TRUE and title to FALSE.
		assertEquals("sales", analysis.getParameters().get("report"));
		assertEquals(Boolean.TRUE, analysis.getParameters().get("region"));
		assertEquals(Boolean.FALSE, analysis.getParameters().get("title"));
		int closed;
		// Port 0 lets the OS pick a free port; closing it at once leaves nothing listening, so
		// connecting gives Connection refused.
		ServerSocket s = new ServerSocket(0);
		closed = s.getLocalPort();
		s.close();
		try {
			// The client has no commands; the failure comes from connecting alone.
			client(closed).execute();
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));
		}
	}

	@Test
	public void batchBuildReportZipsSeveralDesigns() throws Exception {
		// out has no extension: the zip is out + ".zip" and the per-design files go under out,
		// which must be gone afterwards.
		String out = dir.getPath() + "/batch/job1";
		// One single-entry map per design, from design path to output path.
		List templates = new ArrayList();
		templates.add(Collections.singletonMap(new File(dir, "sales.rptdesign").getPath(), out + "/sales.pdf"));
		templates.add(Collections.singletonMap(new File(dir, "stock.rptdesign").getPath(), out + "/stock.xls"));
		Map params = new HashMap();
		// Parameters are keyed by output path, so only sales.pdf gets region N; the HashMap copy
		// leaves the inner map mutable.
		params.put(out + "/sales.pdf", new HashMap(Collections.singletonMap("region", "N")));
		BatchBuildReportCommand cmd = new BatchBuildReportCommand();
		cmd.setFormat("xls");
		cmd.setTemplate(templates);
		cmd.setParameters(params);
		cmd.setTarget(out + ".zip");
		cmd.setReportEngineRef("report.engine");
		cmd.setDataSourceRef("report.dataSource");
		ClientTask c = client(Integer.parseInt(props.get("server.port")));
		c.addConfiguredBatchBuildReport(cmd);
		c.execute();
		assertEquals("true", cmd.getResult().getResultFlag());
		// The zip is closed in finally, so it is released even when an assertion fails.
		ZipFile zip = new ZipFile(out + ".zip");
		try {
			assertTrue(zip.getEntry("sales.pdf") != null && zip.getEntry("stock.xls") != null);
		} finally {
			zip.close();
		}
		assertTrue(!new File(out).exists());
	}

	/** Paged html: each value of a multi-value parameter goes into the links, escaped for the script and the markup. */
	@Test
	public void pagedHtmlLinksCarryEachValueEscaped() throws Exception {
		// Removes earlier M rows, then adds 120 rows (m1..m120, amounts 1..120) through H2's
		// system_range, enough for the html output to be split into pages.
		ReportTestSupport.sql(ReportEngineJobTest.DB, "delete from rpt_sales where region='M';"
				+ "insert into rpt_sales select 'M', 'm' || x, x from system_range(1, 120)");
		BuildReportCommand run = new BuildReportCommand();
		run.setTemplate(new File(dir, "sales.rptdesign").getPath());
		run.setFormat("html");
		// x carries two values, 1 and 2; y carries markup and a single quote.
		run.setParameter("region=M&x=1,2&y=<b>'");
		run.setReportEngineRef("report.engine");
		run.setImgPath(dir.getPath() + "/");
		ClientTask c = client(Integer.parseInt(props.get("server.port")));
		c.addConfiguredBuildReport(run);
		c.execute();
		String html = new String(run.getResult().getResultOs(), "UTF-8");
		// Takes the text from the last centred div to the end; without that div, lastIndexOf gives
		// -1 and substring throws.
		String nav = html.substring(html.lastIndexOf("<div style=\"text-align:center"));
		assertTrue(nav, nav.contains("x=1&amp;x=2") && nav.contains("y=&lt;b&gt;\\'") && !nav.contains("<b>") && nav.endsWith("</div>"));
	}

	/** An unreachable database fails the command after one reset of the pool instead of probing for ever. */
	@Test(timeout = 30000)
	public void commandsGiveUpOnAnUnreachableDatabase() throws Throwable {
		// A bare project with no server: the commands resolve "down" and "engine" from here.
		Project p = new Project();
		p.init();
		BasicDataSource ds = new BasicDataSource();
		ds.setDriverClassName("org.h2.Driver");
		// An H2 TCP address where no server is expected to listen, so every connection attempt
		// fails.
		ds.setUrl("jdbc:h2:tcp://127.0.0.1:1/none");
		p.addReference("down", ds);
		p.addReference("engine", ReportEngine.getInstacne());
		BuildReportCommandAgent agent = QueueRun.agent(new File(dir, "sales.rptdesign").getPath(), dir.getPath() + "/down.pdf");
		agent.setReportEngineRef("engine");
		agent.setDataSourceRef("down");
		BatchBuildReportCommand batch = new BatchBuildReportCommand();
		batch.setReportEngineRef("engine");
		batch.setDataSourceRef("down");
		// Each command is run straight through execute(p, 0, null); each must throw a
		// BuildException mentioning Connection within the test timeout.
		for (Command cmd : new Command[] { agent, batch }) {
			try {
				cmd.execute(p, 0, null);
				fail();
			} catch (BuildException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Connection"));
			}
		}
	}

	/** A name given three times keeps its three values in one array. */
	@Test
	public void repeatedPropertiesCollectInOneArray() {
		// The same PropertyContainer is added to both commands on each pass, three times with the
		// same name k.
		BatchBuildReportCommand batch = new BatchBuildReportCommand();
		BuildReportCommandAgent agent = new BuildReportCommandAgent();
		for (String v : new String[] { "a", "b", "c" }) {
			PropertyContainer pc = new PropertyContainer();
			pc.setName("k");
			pc.setValue(v);
			batch.addConfiguredProperty(pc);
			agent.addConfiguredProperty(pc);
		}
		// The three values must come back as one Object[] in the order they were added.
		assertArrayEquals(new Object[] { "a", "b", "c" }, (Object[]) batch.getParameters().get("k"));
		assertArrayEquals(new Object[] { "a", "b", "c" }, (Object[]) agent.getParameters().get("k"));
	}
}
