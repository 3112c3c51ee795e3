package com.solvodor.job.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** C16: CalcUtil.calc on an H2 connection, with the SQL of CalcUtil.test(). */
public class CalcUtilTest {

	static final String CONST_SQL = "select name,value from test_calc where category='CONST'";
	static final String VAR_SQL = "select name,exp,value from test_calc where category='VAR'";
	static final String EXP_SQL = "select name,exp from test_calc where category='EXP'";
	static final String INSERT_SQL = "insert into test_calc(category,name,exp,value) values('Result',?,?,?)";
	static final String FUNC_SQL = "select name,exp from test_calc where category='FUNC'";

	private Connection conn;
	private Statement stmt;

	@Before
	public void setUp() throws Exception {
		conn = DriverManager.getConnection("jdbc:h2:mem:calc");
		stmt = conn.createStatement();
		stmt.execute("create table test_calc(category varchar(10), name varchar(20), exp varchar(100), value varchar(40))");
		stmt.execute("insert into test_calc values('CONST','RATE',null,'2'),"
				+ "('FUNC','ADD','function ADD(a){return Number(a)+1;}',null),('VAR','r1','X','3'),('VAR','r2','X','10')");
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	private String results() throws Exception {
		StringBuffer sb = new StringBuffer();
		ResultSet rs = stmt.executeQuery("select name,exp,value from test_calc where category='Result' order by name,exp");
		while (rs.next()) sb.append(rs.getString(1)).append(' ').append(rs.getString(2)).append('=').append(rs.getString(3)).append(';');
		return sb.toString();
	}

	@Test
	public void insertsEveryExpressionForEachVariableRow() throws Exception {
		stmt.execute("insert into test_calc values('EXP','E1','X*RATE+ADD(X)',null),('EXP','E2','X/RATE',null)");
		CalcUtil.calc(CONST_SQL, VAR_SQL, EXP_SQL, INSERT_SQL, FUNC_SQL, conn);
		assertEquals("r1 E1=10.0;r1 E2=1.5;r2 E1=31.0;r2 E2=5.0;", results());
	}

	@Test
	public void javaStringResultIsAPlainValue() throws Exception {
		// a DATE/TIMESTAMP constant reaches the script as a Java object; a String returned by its
		// methods must come back as text, not as a script wrapper
		stmt.execute("insert into test_calc values('EXP','Y','D.toString().substring(0,4)',null)");
		CalcUtil.calc("select 'D', timestamp '2026-12-17 10:00:00'", VAR_SQL, EXP_SQL, INSERT_SQL, null, conn);
		assertEquals("r1 Y=2026;r2 Y=2026;", results());
	}

	@Test
	public void badExpressionIsReportedAndStopsTheRun() throws Exception {
		stmt.execute("insert into test_calc values('EXP','E1','X *',null)");
		String err = OutputCapture.err(new OutputCapture.Body() {
			public void run() {
				CalcUtil.calc(CONST_SQL, VAR_SQL, EXP_SQL, INSERT_SQL, FUNC_SQL, conn);
			}
		});
		assertTrue(err, err.contains("org.mozilla.javascript.EvaluatorException"));
		assertEquals("", results());
	}
}
