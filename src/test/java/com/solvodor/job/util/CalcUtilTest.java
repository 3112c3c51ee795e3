/*
 * Runs CalcUtil.calc against an in-memory H2 table, test_calc, whose category column separates
 * constants, variable rows, expressions, functions and results. The five SQL constants tell calc
 * where each kind is read and where results go. setUp creates RATE=2, a script function ADD, and
 * variable rows r1 (X=3) and r2 (X=10); each test adds its own expressions. results() reads the
 * Result rows back in a fixed order. Each test gets a fresh database, because closing the only
 * connection in tearDown drops it.
 */
package com.solvodor.job.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.EvaluatorException;

/** C16: CalcUtil.calc on an H2 connection, with the SQL of CalcUtil.test(). */
public class CalcUtilTest {

	/**
	 * Constants: each row gives a name and value visible to every expression.
	 */
	static final String CONST_SQL = "select name,value from test_calc where category='CONST'";
	/**
	 * Variable rows: exp holds the variable name, here X, and value its value for that row; name
	 * labels the row in the results.
	 */
	static final String VAR_SQL = "select name,exp,value from test_calc where category='VAR'";
	static final String EXP_SQL = "select name,exp from test_calc where category='EXP'";
	/**
	 * One Result row per variable row and expression: the row name, the expression name and the
	 * computed value.
	 */
	static final String INSERT_SQL = "insert into test_calc(category,name,exp,value) values('Result',?,?,?)";
	static final String FUNC_SQL = "select name,exp from test_calc where category='FUNC'";

	/**
	 * The only connection; the unnamed-delay URL means the database lives exactly as long as it
	 * does.
	 */
	private Connection conn;
	private Statement stmt;

	@Before
	public void setUp() throws Exception {
		conn = DriverManager.getConnection("jdbc:h2:mem:calc");
		stmt = conn.createStatement();
		stmt.execute("create table test_calc(category varchar(10), name varchar(20), exp varchar(100), value varchar(40))");
		// Values are stored as text, so ADD uses Number(a), since "3"+1 in script concatenates
		// instead of adding.
		stmt.execute("insert into test_calc values('CONST','RATE',null,'2'),"
				+ "('FUNC','ADD','function ADD(a){return Number(a)+1;}',null),('VAR','r1','X','3'),('VAR','r2','X','10')");
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	private String results() throws Exception {
		StringBuffer sb = new StringBuffer();
		// Ordering by name and exp makes the joined string deterministic, for example "r1
		// E1=10.0;r1 E2=1.5;".
		ResultSet rs = stmt.executeQuery("select name,exp,value from test_calc where category='Result' order by name,exp");
		while (rs.next()) sb.append(rs.getString(1)).append(' ').append(rs.getString(2)).append('=').append(rs.getString(3)).append(';');
		return sb.toString();
	}

	@Test
	public void insertsEveryExpressionForEachVariableRow() throws Exception {
		stmt.execute("insert into test_calc values('EXP','E1','X*RATE+ADD(X)',null),('EXP','E2','X/RATE',null)");
		final List<Statement> prepared = new ArrayList<Statement>();
		// Proxy over the real connection that passes every call through and keeps each
		// PreparedStatement returned, so the test can check they are closed.
		Connection recording = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { Connection.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						Object r = m.invoke(conn, args);
						if (r instanceof PreparedStatement)
							prepared.add((Statement) r);
						return r;
					}
				});
		CalcUtil.calc(CONST_SQL, VAR_SQL, EXP_SQL, INSERT_SQL, FUNC_SQL, recording);
		// r1: 3*2+ADD(3)=6+4=10.0 and 3/2=1.5; r2: 10*2+11=31.0 and 10/2=5.0.
		assertEquals("r1 E1=10.0;r1 E2=1.5;r2 E1=31.0;r2 E2=5.0;", results());
		// Two variable rows times two expressions gives four inserts, each through its own
		// statement.
		assertEquals(4, prepared.size());
		for (Statement s : prepared)
			assertTrue("each insert statement is closed", s.isClosed());
	}

	@Test
	public void javaStringResultIsAPlainValue() throws Exception {
		// a DATE/TIMESTAMP constant reaches the script as a Java object; a String returned by its
		// methods must come back as text, not as a script wrapper
		stmt.execute("insert into test_calc values('EXP','Y','D.toString().substring(0,4)',null)");
		// The constant query yields one row, with name 'D' and a timestamp, and a null function
		// query means no functions are loaded; the expression takes the first four characters, the
		// year.
		CalcUtil.calc("select 'D', timestamp '2026-12-17 10:00:00'", VAR_SQL, EXP_SQL, INSERT_SQL, null, conn);
		assertEquals("r1 Y=2026;r2 Y=2026;", results());
	}

	@Test
	public void badExpressionIsReportedAndStopsTheRun() throws Exception {
		stmt.execute("insert into test_calc values('EXP','E1','X *',null)");
		final Exception[] thrown = new Exception[1];
		// Captures standard error while calc runs; the exception is also kept so the test can
		// check it was rethrown.
		String err = OutputCapture.err(new OutputCapture.Body() {
			public void run() {
				try {
					CalcUtil.calc(CONST_SQL, VAR_SQL, EXP_SQL, INSERT_SQL, FUNC_SQL, conn);
				} catch (Exception e) {
					thrown[0] = e;
				}
			}
		});
		assertTrue(err, err.contains("org.mozilla.javascript.EvaluatorException"));
		assertTrue("the error reaches the caller", thrown[0] instanceof EvaluatorException);
		// The failing expression stops the run with no Result row left in the table.
		assertEquals("", results());
	}
}
