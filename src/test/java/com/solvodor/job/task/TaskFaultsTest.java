/*
 * Covers edge cases of the expression and XML tasks in the same way as the job tests: one Ant
 * fragment per run through AntJobs.run in a fresh temporary folder, then asserts on project
 * properties. The cases are whole-name variable substitution, missing-variable reports with
 * warnings hidden, function definitions in task bodies, calcExpression2 as a condition, and the
 * esb path mode of xmlParse.
 */
package com.solvodor.job.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The faults of the general tasks not already covered by the job tests (those cover mathExpression
 * reading &lt;property&gt;, xmlParse upper-case params and the watchdog timeout without interval).
 */
public class TaskFaultsTest {

	/**
	 * The rule creates a new folder for each test, so the files written by
	 * xmlParseEsbPathDropsClosedNames start from an empty directory.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Same helper as in the job tests: runs the fragment under the folder root and returns the
	 * project for property checks.
	 */
	private Project run(String content) throws Exception {
		return AntJobs.run(dir.getRoot(), content);
	}

	@Test
	public void variablesAreSubstitutedByWholeName() throws Exception {
		// a=2 and ab=10. a+ab gives 12 only if a is not replaced inside ab. c (a*ab) resolves to
		// 20. With x_a=40, a+x_a gives 42, so an underscore-joined name is matched whole too.
		Project p = run("<property name='a' value='2'/><property name='ab' value='10'/><property name='c' value='a*ab'/>"
				+ "<property name='x_a' value='40'/>"
				+ "<calcExpression input='a+ab' output='r1'/><calcExpression input='c' output='r2'/>"
				+ "<calcExpression2 input='a+ab' output='r3'/><calcExpression2 input='c' output='r4'/>"
				+ "<calcExpression input='a+x_a' output='r5'/><calcExpression2 input='a+x_a' output='r6'/>");
		assertEquals("12", p.getProperty("r1"));
		assertEquals("20", p.getProperty("r2"));
		assertEquals("12", p.getProperty("r3"));
		assertEquals("20", p.getProperty("r4"));
		assertEquals("42", p.getProperty("r5"));
		assertEquals("42", p.getProperty("r6"));
	}

	@Test
	public void missingVariablesAreReportedEvenWithWarningsHidden() throws Exception {
		// The prefix call fails on its second item only, and e1 still names zz. With hideWarnInfo
		// and ignoreNullVar='false', failonerror raises an error whose message still contains the
		// missing name, and r2 is never set.
		Project p = run("<calcExpression prefix='X_' inputList='1,zz+1' append='@{result};' output='r1' errorProperty='e1'/>"
				+ "<trycatch property='e2'><try><calcExpression input='zz+1' output='r2' hideWarnInfo='true' ignoreNullVar='false' failonerror='true'/>"
				+ "</try><catch/></trycatch><trycatch property='e3'><try>"
				+ "<calcExpression2 input='zz+1' output='r3' hideWarnInfo='true' ignoreNullVar='false' failonerror='true'/></try><catch/></trycatch>");
		assertEquals("found null var: zz", p.getProperty("e1"));
		assertTrue(p.getProperty("e2"), p.getProperty("e2").contains("found null var: zz"));
		assertTrue(p.getProperty("e3"), p.getProperty("e3").contains("found null var: zz"));
		assertNull(p.getProperty("r2"));
	}

	@Test
	public void eachTaskBodyReachesTheSharedEngine() throws Exception {
		// Each body defines a function that the same task's input calls: one(1) gives 2, two(1)
		// gives 3. m3's three(1) gives 4 when calc2 is called later from calcExpression. The
		// bodyless calls before them show both forms working in one project.
		Project p = run("<calcExpression input='1' output='x1'/><calcExpression2 input='1' output='x2'/>"
				+ "<mathExpression id='m0' input='1'/>"
				+ "<calcExpression input='one(1)' output='r1'>function one(x){return x+1;}</calcExpression>"
				+ "<calcExpression2 input='two(1)' output='r2'>function two(x){return x+2;}</calcExpression2>"
				+ "<mathExpression id='m3' input='three(1)'>function three(x){return x+3;}</mathExpression>"
				+ "<calcExpression input=\"project.getReference('m3').calc2()\" output='r3'/>");
		assertEquals("2", p.getProperty("r1"));
		assertEquals("3", p.getProperty("r2"));
		assertEquals("4", p.getProperty("r3"));
	}

	@Test
	public void calcExpression2WorksAsCondition() throws Exception {
		// As a condition, b-a = 8 counts as true and sets pos. a-b = -8 does not, so neg stays
		// unset.
		Project p = run("<property name='a' value='2'/><property name='b' value='10'/>"
				+ "<condition property='pos'><calcExpression2 input='b-a' output='c1'/></condition>"
				+ "<condition property='neg'><calcExpression2 input='a-b' output='c2'/></condition>");
		assertEquals("true", p.getProperty("pos"));
		assertNull(p.getProperty("neg"));
	}

	@Test
	public void xmlParseEsbPathDropsClosedNames() throws Exception {
		// In esb mode, an element's name attribute becomes a path segment. Once head closes, its H
		// is dropped, so body's fields land under B and not H.B.
		Project p = run("<echo file='m.xml'><![CDATA[<msg><head name='H'><field name='id'>7</field></head>"
				+ "<body name='B'><field name='amt'>12.5</field><field name='cur'>EUR</field></body></msg>]]></echo>"
				+ "<xmlParse file='${basedir}/m.xml' type='esb'/>");
		assertEquals("7", p.getProperty("H.id"));
		assertEquals("12.5", p.getProperty("B.amt"));
		assertEquals("EUR", p.getProperty("B.cur"));
		assertNull(p.getProperty("H.B.amt"));
		// indentation is no value, as in the compact form; encoding='...' is read too
		p = run("<echo file='i.xml'><![CDATA[<msg>\n  <body name='B'>\n    <field name='amt'>1</field>\n  </body>\n</msg>]]></echo>"
				+ "<xmlParse file='${basedir}/i.xml' type='esb'/><xmlParse xml=\"&lt;?xml version='1.0' encoding='GBK'?>&lt;a>中&lt;/a>\"/>");
		// The whitespace-only text around the nested elements is not taken as a value, so B itself
		// is empty and B.amt is 1. The inline xml declares GBK, and the test expects its text to
		// come back as the same character.
		assertEquals("1", p.getProperty("B.amt"));
		assertEquals("", p.getProperty("B"));
		assertEquals("中", p.getProperty("a"));
	}
}
