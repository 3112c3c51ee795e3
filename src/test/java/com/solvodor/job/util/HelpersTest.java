/*
 * Exercises DAOHelper against H2 with the shipped schema and sqlMapConfig.xml, as well as its
 * lazily created singleton. JobHelper variable substitution, base directory, build-file text and
 * byte-limited cutting are covered too. The last test covers JavaScriptEngine, the XMLUtils round
 * trip through a temporary file, and DataLoaderBufferedReader's delimiter reads. Each test calls
 * its helper through a public entry point and needs no shared state, except the DAOHelper
 * singleton, which is saved and restored.
 */
package com.solvodor.job.util;

import static org.junit.Assert.*;

import com.solvodor.job.TestSupport;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

/** C14 DAOHelper and the C15 helpers, each from its own entry point. */
public class HelpersTest {

	/**
	 * Raw map from alternating keys and values; values may be nested maps.
	 */
	static Map map(Object... kv) {
		Map m = new HashMap();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void daoHelperRunsMappedStatements() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		// Opening a connection runs schema.sql, and DB_CLOSE_DELAY=-1 keeps the data between
		// connections.
		ds.setURL("jdbc:h2:mem:dao_test;MODE=MySQL;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:conf/schema.sql'");
		DAOHelper dao = new DAOHelper("config/sqlMapConfig.xml");
		dao.setDataSource(ds);
		Map h = map("task_id", "t1", "run_start_time", "2026-01-01 10:00:00.000", "run_used_time", Long.valueOf(5),
				"result_state", "S", "result_flag", "f1", "will_update_time", "2026-01-01 10:00:01.000");
		// Both inserts fall inside the query window below, so two rows come back.
		assertEquals(1, dao.executeSql("insertHistory", h));
		List rows = new ArrayList();
		rows.add(new HashMap(h));
		((Map) rows.get(0)).put("task_id", "t2");
		// A batch of one row reports one inserted row.
		assertEquals(1, dao.batchInsert("insertHistory", rows));
		List l = dao.queryForList("queryJobHistory",
				map("last_update_time", "2026-01-01 00:00:00.000", "will_update_time", "2026-01-02 00:00:00.000"));
		assertEquals(2, l.size());
		// A second insert with task_id t1 hits the key and is reported as -1 rather than thrown.
		assertEquals(-1, dao.executeSql("insertHistory", h)); // duplicate key: rolled back, -1
		assertTrue(dao.getSql("deleteTask").contains("delete from job_schedule"));
		// An unknown statement id must throw instead of returning an empty list.
		try { // failures reach the caller instead of an empty result
			dao.queryForList("noSuchStatement", null);
			fail();
		} catch (RuntimeException e) {
		}
		try {
			// An insert statement used as a key/value query must raise SQLException.
			dao.queryForKeyValue("insertHistory", h);
			fail();
		} catch (SQLException e) {
		}
	}

	@Test
	public void daoHelperInstanceIsPublishedOnlyWhenInitialised() throws Exception {
		// Clears the static singleton so getInstance must load it anew; the finally block puts the
		// saved instance back for other tests.
		final Field f = DAOHelper.class.getDeclaredField("daoHelperInstance");
		f.setAccessible(true);
		Object saved = f.get(null);
		f.set(null, null);
		try {
			Thread first = new Thread() {
				public void run() {
					try {
						DAOHelper.getInstance();
					} catch (Exception e) {
					}
				}
			};
			first.start();
			// Spins until the first thread has published an instance or has died.
			while (f.get(null) == null && first.isAlive())
				;
			// Fails if the instance seen by a second caller is published before it is fully set
			// up, because getSession would not work.
			DAOHelper.getInstance().getSession().close(); // a second caller while the first one loads
			first.join();
		} finally {
			f.set(null, saved);
		}
	}

	@Test
	public void replaceVariantsWarnsForMissingParameter() {
		// Collects JobHelper's log output so the warning for a missing variable can be checked.
		TestSupport.LogCapture log = new TestSupport.LogCapture(JobHelper.class.getName());
		Map params = map("etl_dd", map("para_value", "20261217"));
		Map vars = map("a", "x${etl_dd}", "b", "[${nothere}]");
		params.put("dir", map("para_value", "C:\\jobs"));
		vars.put("c", "${dir}");
		// {0} is the variable's key and {1} the missing name; a missing value becomes an empty
		// string and logs a warning.
		JobHelper.replaceVariants(vars, params, "flag [{0}] variant [{1}] is null.");
		assertEquals("x20261217", vars.get("a"));
		// A value containing a backslash is copied unchanged.
		assertEquals("C:\\jobs", vars.get("c"));
		assertEquals("[]", vars.get("b"));
		assertTrue(log.contains("flag [b] variant [nothere] is null."));
		// Splits the query into a map and substitutes variables in its values.
		Map url = JobHelper.parseUrl2Map("p=1&q=${etl_dd}", params, "{0}{1}");
		assertEquals("20261217", url.get("q"));
	}

	@Test
	public void baseDirIsTheClassesJobsDirectory() throws Exception {
		// With no Ant base directory set, getBaseDir falls back to a path ending in /classes/jobs.
		JobHelper.setAntBaseDir(null);
		assertTrue(JobHelper.getBaseDir(null), JobHelper.getBaseDir(null).endsWith("/classes/jobs"));
		// With job_result_flag "no_flag", result_flag becomes the task name followed by
		// "[${etl_dd}]".
		String build = JobHelper.saveTask2BuildFile2(map("task_name", "t", "job_content", "<echo/>",
				"job_result_flag", "no_flag"));
		assertTrue(build.contains("<property name=\"result_flag\" value=\"t[${etl_dd}]\"/>"));
		assertTrue(build.contains("<taskdef resource=\"com/solvodor/job/task/taskdefs.xml\"/>"));
		// Six Chinese characters take more than 10 bytes in a multibyte default encoding, so the
		// cut is measured in bytes.
		String cut = JobHelper.getStringForSize("中文中文中文", 10); // fewer characters than bytes
		assertTrue(cut, cut.getBytes().length <= 10);
	}

	@Test
	public void javaScriptXmlAndReaderHelpers() throws Exception {
		JavaScriptEngine js = new JavaScriptEngine();
		try {
			// A query-style string defines script variables, here a=2 and b=3.
			js.setVariants("a=2&b=3");
			js.addStatment("f", "function mul(x, y) { return x * y; }");
			assertEquals("6", js.eval("mul(a, b)"));
			// evalQuietly returns null for a failing call instead of throwing.
			assertNull(js.evalQuietly("no_such_fn()"));
		} finally {
			js.close();
		}
		assertEquals("v", XMLUtils.elementText("k", XMLUtils.parseXmlContent("<r><k>v</k></r>")));
		File x = File.createTempFile("xml", ".xml");
		x.deleteOnExit();
		List items = new ArrayList();
		items.add(map("id", "1"));
		// A list at the top level becomes the root element, whose map keys become attributes.
		XMLUtils.collectionToXml(Collections.singletonList(map("items", items)), x); // a list at the top
		assertEquals("1", XMLUtils.parseXml(x.getPath()).getRootElement().attributeValue("id"));
		// A plain value at the top level becomes the root element's text.
		XMLUtils.collectionToXml(Collections.singletonList(map("count", "3")), x); // a value at the top
		assertEquals("3", XMLUtils.parseXml(x.getPath()).getRootElement().getText());
		// Reads up to each "||"; the last piece has no delimiter after it.
		DataLoaderBufferedReader r = new DataLoaderBufferedReader(new StringReader("a||b||c"));
		assertEquals("a", r.readUnitlDelimeter("||"));
		assertEquals("b", r.readUnitlDelimeter("||"));
		assertEquals("c", r.readUnitlDelimeter("||"));
		// null marks the end of input.
		assertNull(r.readUnitlDelimeter("||"));
	}
}
