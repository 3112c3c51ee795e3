package com.solvodor.job.task.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.BooleanProp;
import com.cognos.developer.schemas.bibus._3.CognosReportNetPortType;
import com.cognos.developer.schemas.bibus._3.CognosReportNetServiceLocator;
import com.cognos.developer.schemas.bibus._3.ParameterValue;
import com.cognos.developer.schemas.bibus._3.Schedule;
import com.cognos.developer.schemas.bibus._3.SimpleParmValueItem;

/** Jobs R7-R11 against the Cognos stand-in; the content store needs a logon unless said otherwise. */
public class CognosJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Map props(String store) {
		Map p = new HashMap();
		p.put("store", store);
		p.put("out", tmp.getRoot().getPath());
		p.put("password", "secret");
		p.put("start", "2026-12-18 12:30:00");
		return p;
	}

	private String read(String name) throws Exception {
		return FileUtils.readFileToString(new File(tmp.getRoot(), name), "UTF-8");
	}

	/** R7: each format, with a multi-value parameter (each of its values must reach the server), and a saved view. */
	@Test
	public void cognosRendersEachFormat() throws Exception {
		String store = CognosSupport.store(tmp.getRoot(), false);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CognosSupport.ant("report", props(store));
		} finally {
			System.setOut(out);
		}
		assertFalse(printed.toString(), printed.toString().contains("secret"));
		// text output declares gb2312 and is written as GBK
		String cn = FileUtils.readFileToString(new File(tmp.getRoot(), "cn.html"), "GBK");
		assertTrue(cn, cn.contains("charset=gb2312") && cn.contains("华北"));
		assertTrue(read("orders.pdf").startsWith("%PDF-"));
		String html = read("orders.html");
		assertTrue(html, html.contains("<td>north</td><td>2024</td><td>120</td>") && html.contains("<td>south</td>"));
		assertFalse(html.contains("west") || html.contains("130"));
		assertEquals("region,year,amount\r\nnorth,2024,120\r\nsouth,2024,80\r\n", read("orders.csv"));
		assertTrue(read("orders.xls").contains("urn:schemas-microsoft-com:office:excel"));
		assertTrue(read("orders.xml").contains("<row><value>south</value><value>2024</value><value>80</value></row>"));
		BaseClass[] views = CognosSupport.query(store, CognosSupport.FOLDER + "/reportView");
		assertEquals("Orders view", views[0].getDefaultName().getValue());
	}

	/** R7 mistakes: a prompt without a value deletes the PDF; a missing report reports the server's message. */
	@Test
	public void cognosMistakesGoToTheErrorFile() throws Exception {
		CognosSupport.ant("mistakes", props(CognosSupport.store(tmp.getRoot(), false)));
		assertFalse(new File(tmp.getRoot(), "noyear.pdf").exists());
		assertTrue(read("noyear.err").contains("参数不完整"));
		assertTrue(read("none.err"), read("none.err").contains("SOAP异常:No report at " + CognosSupport.FOLDER + "/report[@name='None'].\n"));
	}

	/** R8: the reports of a folder, by name, on a store that needs the logon. */
	@Test
	public void cognosReportListLogsOnAndLists() throws Exception {
		Map p = props(CognosSupport.store(tmp.getRoot(), false));
		assertEquals(CognosSupport.FOLDER + "/report[@name='Add Color']," + CognosSupport.ORDERS,
				CognosSupport.ant("list", p).getProperty("reportList"));
		p.put("password", "wrong");
		try {
			CognosSupport.ant("list", p);
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Access denied"));
		}
	}

	/** R9: the schedule keeps a 12:30 start (24-hour clock) and each value of a multi-value parameter. */
	@Test
	public void cognosSchedulerAddsSchedule() throws Exception {
		Map p = props(CognosSupport.store(tmp.getRoot(), false));
		CognosSupport.ant("schedule", p);
		Schedule s = (Schedule) CognosSupport.query((String) p.get("store"), CognosSupport.ORDERS + "/schedule")[0];
		assertEquals("daily", s.getType().getValue());
		assertEquals(12, s.getStartDate().get(Calendar.HOUR_OF_DAY));
		assertEquals(31, s.getEndDate().get(Calendar.DAY_OF_MONTH));
		ParameterValue[] pv = s.getParameters();
		ParameterValue region = "region".equals(pv[0].getName()) ? pv[0] : pv[1];
		assertEquals("south", ((SimpleParmValueItem) region.getValue()[1]).getUse());
		p.put("start", "18.12.2026");
		try {
			CognosSupport.ant("schedule", p);
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unparseable date"));
		}
	}

	/** R10: a report's prompt names, on a store that needs the logon. */
	@Test
	public void reportParametersGivesPromptNames() throws Exception {
		Map m = new HashMap();
		m.put("url", CognosSupport.store(tmp.getRoot(), false));
		m.put("namespace", "LDAP");
		m.put("user", "admin");
		m.put("password", "secret");
		assertEquals(Arrays.asList("region", "year"), new ReportParameters(m).getReportParameters(CognosSupport.ORDERS));
	}

	/** R11: main adds a trigger schedule to its report and fires it, which saves a report view. */
	@Test
	public void eventDrivenScheduleAddsAndFires() throws Exception {
		String store = CognosSupport.store(tmp.getRoot(), true);
		System.setProperty("cognos.endpoint", store);
		try {
			EventDrivenSchedule.main(new String[0]);
		} finally {
			System.clearProperty("cognos.endpoint");
		}
		Schedule s = (Schedule) CognosSupport.query(store, CognosSupport.FOLDER + "//schedule")[0];
		assertArrayEquals(new Object[] { "trigger", "newEvent", Boolean.TRUE },
				new Object[] { s.getType().getValue(), s.getTriggerName().getValue(), Boolean.valueOf(s.getActive().isValue()) });
		assertEquals("View of Report ", CognosSupport.query(store, CognosSupport.FOLDER + "/reportView")[0].getDefaultName().getValue());
		// an inactive trigger schedule is turned on at the server before the event fires
		BooleanProp off = new BooleanProp();
		off.setValue(false);
		s.setActive(off);
		CognosReportNetPortType port = new CognosReportNetServiceLocator().getCognosReportNetPort(new java.net.URL(store));
		port.update(new BaseClass[] { s });
		System.setProperty("cognos.endpoint", store);
		try {
			new EventDrivenSchedule().triggerEvent("newEvent", CognosSupport.FOLDER + "/report[@name='Add Color']");
		} finally {
			System.clearProperty("cognos.endpoint");
		}
		s = (Schedule) CognosSupport.query(store, CognosSupport.FOLDER + "//schedule")[0];
		assertTrue(s.getActive().isValue());
	}
}
