/*
 * Tests of the report engine, both through engine.xml and called directly. Class setup fills
 * rpt_sales with two N rows and one S row and copies the designs. It also sets the imgPath and
 * image.director that html images rely on. Every direct test uses the one instance from
 * ReportEngine.getInstacne(), so settings made on it persist between tests. The pool test
 * therefore puts the data source back to null in finally. The tests check rendered formats, the
 * cached .rptdocument name and its closing, separate caching of multi-value parameters, and the
 * return of pooled connections after batchBuild.
 */
package com.solvodor.job.task.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvodor.job.util.MD5Self;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** R1 reportEngine, R2 reportBuilder, and the engine's document and connection handling. */
public class ReportEngineJobTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps this in-memory database alive for the whole JVM, so AntServerJobTest
	 * and the pools reach the same data.
	 */
	static final String DB = "jdbc:h2:mem:rpt;DB_CLOSE_DELAY=-1";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File dir;

	@BeforeClass
	public static void data() throws Exception {
		// The delete clears rows left by another class in the same JVM, so region N gives exactly
		// apple and pear.
		ReportTestSupport.sql(DB, "create table if not exists rpt_sales(region varchar(10), name varchar(20), amount int);"
				+ "delete from rpt_sales;"
				+ "insert into rpt_sales values('N','apple',3),('N','pear',5),('S','fig',7)");
		dir = tmp.getRoot();
		ReportTestSupport.design(dir, "sales.rptdesign");
		ReportTestSupport.design(dir, "stock.rptdesign");
		// images are written under the engine's imgPath and picked up from image.director
		ReportEngine.getInstacne().setImgPath(dir.getPath() + "/");
		ReportTestSupport.config("image.director", dir.getPath() + "/./images");
	}

	@Test
	public void engineAndBuilderRenderPdfHtmlXls() throws Exception {
		Project p = ReportTestSupport.project("engine.xml", Collections.singletonMap("dir", dir.getPath()));
		p.executeTarget("build");
		// engine.xml must register its engine under the reference reportEngine.
		assertTrue(p.getReference("reportEngine") instanceof ReportEngine);
		File out = new File(dir, "out");
		assertTrue(new String(Files.readAllBytes(new File(out, "sales.pdf").toPath()), "ISO-8859-1").startsWith("%PDF"));
		String html = new String(Files.readAllBytes(new File(out, "sales.html").toPath()), "UTF-8");
		assertTrue(html, html.contains("Sales N Q1") && html.contains("apple") && html.contains("pear") && !html.contains("fig"));
		String img = html.replaceAll("(?s).*<img[^>]*src=\"\\./images/([^\"]+)\".*", "$1");
		assertTrue("image beside the html: " + img, new File(out, "images/" + img).isFile());
		String xls = new String(Files.readAllBytes(new File(out, "stock.xls").toPath()), "UTF-8");
		assertTrue(xls.contains("item2"));
		try {
			// The noEngine target is expected to fail with the engine's not-initialised message.
			p.executeTarget("noEngine");
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage().contains("Report Engine not init."));
		}
	}

	@Test
	public void cachedDocumentIsWrittenInsideTheTempDir() throws Exception {
		String design = new File(dir, "sales.rptdesign").getPath();
		Map params = new HashMap();
		// A fresh value on each run makes a new cache key, so the document cannot be left over
		// from before.
		params.put("region", "S" + System.nanoTime());
		// Rebuilds the expected cache name: MD5 of design + parameter name + value + design,
		// stored as <md5>.rptdocument in java.io.tmpdir.
		String sid = MD5Self.instance().getMD5ofStr(design + "region" + params.get("region") + design);
		File doc = new File(System.getProperty("java.io.tmpdir"), sid + ".rptdocument");
		ReportEngine.getInstacne().build(design, new ByteArrayOutputStream(), "pdf", params, "0");
		assertTrue(doc.getPath(), doc.isFile());
		// the rendered document is closed again
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(doc.getPath(), doc.getPath().equals(fd.getCanonicalPath()));
		doc.delete();
	}

	@Test
	public void multiValuesThatConcatenateAlikeGetTheirOwnDocument() throws Exception {
		String design = new File(dir, "sales.rptdesign").getPath();
		String x = "x" + System.nanoTime();
		ByteArrayOutputStream first = new ByteArrayOutputStream(), second = new ByteArrayOutputStream();
		// Values {N, x} and the single value N+x join to the same text; only the first matches
		// region N, so the two must not share a cached document.
		ReportEngine.getInstacne().build(design, first, "html", new HashMap(Collections.singletonMap("region", new Object[] { "N", x })), "0");
		ReportEngine.getInstacne().build(design, second, "html", new HashMap(Collections.singletonMap("region", new Object[] { "N" + x })), "0");
		assertTrue(first.toString("UTF-8").contains("apple"));
		assertFalse(second.toString("UTF-8").contains("apple"));
	}

	@Test(timeout = 60000)
	public void batchBuildsReturnTheirConnectionsToThePool() throws Exception {
		// Two connections at most, with a 2 s wait: from the third build on, a connection leaked
		// by an earlier batchBuild would be missing, and getting one would wait and then fail.
		BasicDataSource ds = new BasicDataSource();
		ds.setDriverClassName("org.h2.Driver");
		ds.setUrl(DB);
		ds.setUsername("sa");
		ds.setMaxActive(2);
		ds.setMaxWait(2000);
		ReportEngine engine = ReportEngine.getInstacne();
		// The shared engine gets this pool; finally sets it back to null before closing, so later
		// tests do not reach a closed pool.
		engine.setDataSource(ds);
		try {
			for (int i = 0; i < 3; i++) {
				List designs = new ArrayList();
				// a design whose data set does not use the connection: BIRT never closes it
				designs.add(Collections.singletonMap(new File(dir, "stock.rptdesign").getPath(),
						dir.getPath() + "/batch" + i + "/b/stock.pdf"));
				// Each pass uses its own output folder and zip, so every zip checked is new.
				engine.batchBuild(designs, dir.getPath() + "/batch" + i + "/b.zip", "pdf", new HashMap());
				assertTrue(new File(dir, "batch" + i + "/b.zip").isFile());
			}
			// No borrowed connection may remain active after the three builds.
			assertEquals(0, ds.getNumActive());
		} finally {
			engine.setDataSource(null);
			ds.close();
		}
	}
}
