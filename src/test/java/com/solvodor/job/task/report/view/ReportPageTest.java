/*
 * Fills an in-memory H2 database in MySQL mode with the shipped schema. It adds three reports: 100
 * has many kinds of parameter, 200 is of type 1 with a URL, and 300 has no parameters. It also
 * adds parameter rows for reports 9999999, 8888888 and 7777777, which the assertions show apply
 * beyond their own id. ReportPromptCache and ReportPage are wired to that data through one
 * JdbcTemplate, and cache.init() runs only after the inserts. The test checks the rendered prompt
 * HTML for each kind of parameter, that a second rendering is unchanged, and the type listing.
 */
package com.solvodor.job.task.report.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvodor.job.task.report.ReportTestSupport;

import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** R12 prompt pages over sys_report / sys_rpt_parameter / sys_rpt_param_event. */
public class ReportPageTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory data after sql() closes its connection, so the data
	 * source opened later sees it.
	 */
	static final String DB = "jdbc:h2:mem:prompt;MODE=MySQL;DB_CLOSE_DELAY=-1";
	/**
	 * Column list for the first parameter batch; value tuples are appended to it.
	 */
	static final String P = "insert into sys_rpt_parameter(rpt_id,para_id,para_chname,para_name,para_defvalue,"
			+ "para_type,is_require,convert_sql,static_value,para_ref,view_order) values";

	@Test
	public void promptPagesFromTheReportTables() throws Exception {
		// From the assertions, static_value lists value@label pairs joined by '$', and para_ref
		// 'org' draws the options of the 8888888 row named org.
		ReportTestSupport.sql(DB, ReportTestSupport.schema()
				+ ";insert into sys_report(rpt_id,rpt_name,type,url_address) values"
				+ "('100','销售','0','/screen/report/prompt.jsp?rpt=100'),('200','直接','1','/reports/direct.jsp'),('300','无参数','2',null)"
				+ ";" + P + "('100','p1','地区','region','S','5','1','select * from (values(''N'',''North''),(''S'',''South''))',null,null,1)"
				// no static_value and no convert_sql: a plain text box
				+ ",('100','p2','标题','title','Q1','1',null,null,null,null,2)"
				+ ",('100','p3','确认','ok','Y','3',null,null,'Y@Yes$N@No',null,3)"
				+ ",('100','p4','部门','dept',null,'5',null,null,null,'org',4)"
				+ ",('9999999','c1','操作员','oper','${oper}','1',null,null,null,null,0)"
				+ ",('8888888','org','机构','org',null,'5',null,null,'1@A$2@B',null,0)"
				+ ",('7777777','a1','维度','dim',null,'5',null,null,'x@X',null,5)"
				+ ",('100','p7','数量','qty','10','5',null,null,'1@One$10@Ten',null,7)"
				// two inputs linked to p2 (parent_id)
				+ ";insert into sys_rpt_parameter(rpt_id,para_id,para_chname,para_name,para_type,parent_id,view_order) values"
				+ "('100','p5','从','max_from','1','p2',5),('100','p6','到','max_to','1','p2',6)"
				+ ";insert into sys_rpt_param_event values('100','p2','onchange','check(this)')");
		// A fresh pooled data source over the same named in-memory database.
		BasicDataSource ds = new BasicDataSource();
		ds.setDriverClassName("org.h2.Driver");
		ds.setUrl(DB);
		ds.setUsername("sa");
		JdbcTemplate jt = new JdbcTemplate(ds);
		// init() is called once the data exists and before any page is rendered.
		ReportPromptCache cache = new ReportPromptCache();
		cache.setJdbcTemplate(jt);
		cache.init();
		ReportPage page = new ReportPage();
		page.setJdbcTemplate(jt);
		page.setReportPromptCache(cache);
		// getReportByType binds the type code into this query.
		page.setRptTypeSql("select rpt_id, rpt_name from sys_report where type = ? order by rpt_id");

		// Report 100 with its own parameters plus the common operator row from 9999999.
		String html = page.getPromptHTML("100");
		// The result begins with the report name and '|', followed by the form HTML.
		assertTrue(html, html.startsWith("销售|"));
		assertTrue(html, html.contains("<select name=\"region\" id=\"region\"") && html.contains("<option value=\"S\" selected>South</option>"));
		assertTrue(html, html.contains("name=\"title\" id=\"title\" type=\"text\"") && html.contains("onchange=\"check(this)\"") && html.contains("value=\"Q1\""));
		assertTrue(html, html.contains("value='Y' checked>Yes") && html.contains("value='N'>No"));
		assertTrue(html, html.contains("<select name=\"dept\" id=\"dept\"") && html.contains("<option value=\"2\">B</option>"));
		// is_require '1' prefixes the label with '*', and the ${oper} default must be resolved,
		// not printed literally.
		assertTrue(html, html.contains("*地区") && html.contains("name=\"oper\"") && !html.contains("${oper}"));
		// Default "10" selects only the option with exactly that value, not "1".
		assertTrue(html, html.contains("<option value=\"1\">One</option><option value=\"10\" selected>Ten</option>"));
		// p5 and p6 follow their parent p2 with class "min"; their null default must not appear as
		// the text "null".
		assertTrue(html, html.contains("&nbsp;从<input name=\"max_from\" id=\"max_from\" type=\"text\" class=\"min\"")
				&& html.contains("&nbsp;到<input name=\"max_to\" id=\"max_to\" type=\"text\" class=\"min\"") && !html.contains("value=\"null\""));
		// The analysis prompt adds the 7777777 row's dimension options.
		String analysis = page.getAnalysisPrompt("100");
		assertTrue(analysis, analysis.contains("<option value=\"x\">X</option>"));
		// the cache is left as it was: the same page again
		assertEquals(html, page.getPromptHTML("100"));
		// A report with no rows of its own still gets the common operator field.
		String none = page.getPromptHTML("300");
		assertTrue(none, none.startsWith("无参数|") && none.contains("name=\"oper\""));
		// A type '1' report yields its url_address alone, with no prompt form.
		assertEquals("/reports/direct.jsp", page.getPromptHTML("200"));
		// Only report 100 has type '0'; H2 returns the column label in upper case, hence
		// "RPT_NAME".
		List types = page.getReportByType("0");
		assertEquals(1, types.size());
		assertEquals("销售", ((Map) types.get(0)).get("RPT_NAME"));
	}
}
