/*
 * Runs each job task as one Ant fragment through AntJobs.run in a new temporary folder, then
 * checks the returned project's properties and, through AntJobs.log, its log. Each fragment is a
 * single string, so a property set early in it is visible to the tasks after it. Several tests
 * wrap a failing task in trycatch so the failure message lands in a property and the build goes
 * on. Beyond the folder the JUnit rule recreates, the tests share no state.
 */
package com.solvodor.job.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One job each (T1-T14), run as a scheduled task's content. */
public class GeneralTasksTest {

	/**
	 * The rule creates a fresh folder before each test and deletes it afterwards, so files such as
	 * f1.txt or out.txt written by one test are never seen by another.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Passes the folder root to AntJobs.run and returns the project, so each test can read the
	 * properties its fragment set.
	 */
	private Project run(String content) throws Exception {
		return AntJobs.run(dir.getRoot(), content);
	}

	@Test
	public void calcExpressionResolvesNestedMissingAndPrefixedVariables() throws Exception {
		// c holds the expression b-1 and b is 4, so c resolves to 3. The test expects c*2+zz to
		// give 6, so the unset zz adds nothing, while errorProperty err names zz. The prefix calls
		// pair each input in inputList with each prefix (X_v=1, Y_v=5) and fill the append
		// template once per pair.
		Project p = run("<property name='b' value='4'/><property name='c' value='b-1'/>"
				+ "<calcExpression input='c*2+zz' output='r1' errorProperty='err'/>"
				+ "<property name='X_v' value='1'/><property name='Y_v' value='5'/>"
				+ "<calcExpression prefix='X_,Y_' inputList='v*2,v+1' append='@{prefix}@{input}=@{result};' output='r2'/>"
				+ "<calcExpression prefix='X_' inputList='v,v+zz2' append='@{result};' output='r3' errorProperty='err2'/>");
		assertEquals("6", p.getProperty("r1"));
		assertEquals("found null var: zz", p.getProperty("err"));
		// Input-major order: v*2 is evaluated for X_ and then Y_ (2, 10) before v+1 is (2, 6).
		assertEquals("X_v*2=2;Y_v*2=10;X_v+1=2;Y_v+1=6;", p.getProperty("r2"));
		// The second item of inputList refers to the unset zz2, so err2 names it even though the
		// first item v evaluates.
		assertEquals("found null var: zz2", p.getProperty("err2"));
	}

	@Test
	public void calcExpression2AppendsAndReportsCircularVariables() throws Exception {
		// p and q refer to each other. The first call reports the cycle in err, yet the test
		// expects it to leave r as 2. The second call's append ',@{result}' then adds ",9" to the
		// existing r.
		Project p = run("<property name='p' value='q+1'/><property name='q' value='p*2'/>"
				+ "<calcExpression2 input='p+1' output='r' errorProperty='err'/>"
				+ "<calcExpression2 input='3*3' output='r' append=',@{result}'/>");
		assertEquals("2,9", p.getProperty("r"));
		assertEquals("circle use var: p", p.getProperty("err"));
	}

	@Test
	public void mathExpressionCalc2ReadsPropertiesAndUnsetAsZero() throws Exception {
		// m is defined before x and y exist. calc2 still sees them, so it reads properties when
		// called, and the unset z counts as 0: 6/3+0 gives 2.
		Project p = run("<mathExpression id='m' input='x/y+z'/>"
				+ "<property name='x' value='6'/><property name='y' value='3'/>"
				+ "<calcExpression input=\"project.getReference('m').calc2()\" output='r'/>");
		assertEquals("2", p.getProperty("r"));
	}

	@Test
	public void forExLoopsKeepsGoingAndRunsByDependencies() throws Exception {
		// fail.b makes iteration b fail, and keepgoing lets c still run. paramIndex is 1-based
		// ("it a 1", "it c 3"). In the second loop, done.@{j} is the property each token waits on,
		// and pri.j3=9 gives j3 a priority where the others have none. The third loop runs after
		// every done.* is set. The fourth loop has no threadCount.
		Project p = run("<property name='fail.b' value='1'/><trycatch property='err'><try><forEx list='a,b,c' param='it' paramIndex='i' keepgoing='true'><sequential>"
				+ "<fail if='fail.@{it}'/><echo>it @{it} ${i}</echo></sequential></forEx></try><catch/></trycatch>"
				+ "<property name='j2' value='j1'/><property name='done.j1' value='ok'/>"
				+ "<property name='pri.j3' value='9'/><forEx list='j1,j2,j3,j4' param='j' depend='done.@{j}' threadCount='1' priority='pri.@{j}'"
				+ " retRunnings='running' retWaitCount='waiting'><sequential><echo>run @{j}</echo></sequential></forEx>"
				+ "<property name='done.j2' value='ok'/><property name='done.j3' value='ok'/><property name='done.j4' value='ok'/>"
				+ "<forEx list='j1,j2,j3,j4' param='j' depend='done.@{j}' threadCount='1' retRunnings='running2'><sequential/></forEx>"
				+ "<forEx list='k1,k2' param='k' depend='done.@{k}'><sequential><echo>free @{k}</echo></sequential></forEx>");
		String log = AntJobs.log(p);
		// b has no "it b" line because its fail runs before the echo.
		assertTrue(log, log.contains("it a 1\n") && log.contains("it c 3\n") && !log.contains("it b"));
		assertTrue(log, log.contains("Keepgoing execution: 1 of 3 iterations failed."));
		// err holds the keepgoing summary, not the bare fail's own message.
		assertEquals("Keepgoing execution: 1 of 3 iterations failed.", p.getProperty("err"));
		// j1 is done, one slot: the highest-priority ready job runs (j3 before j2 and j4)
		assertTrue(log, log.contains("run j3") && !log.contains("run j2") && !log.contains("run j4"));
		assertEquals("j3", p.getProperty("running"));
		// retWaitCount reports 2 tokens still waiting once the single slot went to j3.
		assertEquals("2", p.getProperty("waiting"));
		// all finished: the finished j3 leaves the shared table and the list is empty
		assertEquals("", p.getProperty("running2"));
		// without threadCount every ready token runs
		assertTrue(log, log.contains("free k1") && log.contains("free k2"));
	}

	@Test
	public void interceptLoggerFiltersLevelAndTimesOutWithoutInterval() throws Exception {
		// The first block has no interval, yet failOnTimeout='1' still cuts it off during the
		// three-second sleep. slow is set, the last echo is logged as not executed, and the build
		// carries on to "after". logLevel='warning' drops the info echo. The second block sets
		// failonerror, so its fail propagates to the trycatch.
		Project p = run("<interceptLogger failOnTimeout='1' property='slow' logLevel='warning'>"
				+ "<echo level='info'>hidden</echo><echo level='warning'>shown</echo><fail/><sleep seconds='3'/>"
				+ "<echo>never</echo></interceptLogger><echo>after</echo><trycatch property='err'><try>"
				+ "<interceptLogger failonerror='true'><fail message='boom'/></interceptLogger></try><catch/></trycatch><echo>end</echo>");
		String log = AntJobs.log(p);
		assertTrue(log, log.contains("shown\n") && log.contains("did not execute: <echo>") && log.contains("after") && log.contains("end"));
		assertTrue(p.getProperty("err"), p.getProperty("err").contains("boom"));
		assertFalse(log, log.contains("hidden") || log.contains("never"));
		assertEquals("true", p.getProperty("slow"));
	}

	@Test
	public void monitorSetsPropertyOnlyOnTimeout() throws Exception {
		// slow1 is set because the sleep outlasts the one-second limit. slow2 stays unset because
		// the echo finishes well within five seconds. failonerror passes "boom" on to err.
		Project p = run("<monitor failOnTimeout='1' property='slow1'><sleep seconds='3'/><echo>never</echo></monitor>"
				+ "<monitor interval='1' failOnTimeout='5' property='slow2'><echo>fast</echo></monitor>"
				+ "<trycatch property='err'><try><monitor failonerror='true'><fail message='boom'/></monitor></try><catch/></trycatch>");
		assertEquals("true", p.getProperty("slow1"));
		assertTrue(p.getProperty("err"), p.getProperty("err").contains("boom"));
		assertNull(p.getProperty("slow2"));
		assertFalse(AntJobs.log(p).contains("never"));
	}

	@Test
	public void jsonObjectBuildsAppendsAndEmbeds() throws Exception {
		// The body uses single quotes, and ${who} is expanded before parsing. arr starts as plain
		// text, and the test expects append='object' to turn it into an array of the two objects.
		// '${!o}' embeds o as a nested object, and '${!missing}' becomes an empty string. unset
		// then removes o.
		Project p = run("<property name='who' value='ann'/><jsonObject name='o'>{'a':1,'b':'${who}'}</jsonObject>"
				+ "<property name='arr' value='not json'/>"
				+ "<jsonObject name='arr' append='object'>{'x':1}</jsonObject>"
				+ "<jsonObject name='arr' append='object'>{'x':2,'o':'${!o}','m':'${!missing}'}</jsonObject>"
				+ "<jsonObject name='o' unset='true'/>");
		String arr = p.getProperty("arr");
		assertTrue(arr, arr.startsWith("[{\"x\":1},{") && arr.contains("\"o\":{\"a\":1,\"b\":\"ann\"}") && arr.contains("\"m\":\"\""));
		assertNull(p.getProperty("o"));
	}

	@Test
	public void jsonParseRunsPerElementAndKeepsGoing() throws Exception {
		// Each array element becomes e.* properties for one run of the body. bad.1 fails the first
		// element, and keepgoing lets x=2 and x=3 run. path='$total' stores the element count
		// under the prefix, and the JSON null y becomes an empty string.
		Project p = run("<property name='bad.1' value='y'/><jsonParse json=\"[{'x':1,'y':null},{'x':2},{'x':3}]\" prefix='e.' path='$total' keepgoing='true'>"
				+ "<fail if='bad.${e.x}'/><echo>x=${e.x}</echo></jsonParse>");
		String log = AntJobs.log(p);
		assertTrue(log, log.contains("x=2\nx=3\n") && !log.contains("x=1"));
		assertEquals("3", p.getProperty("e.$total"));
		assertEquals("", p.getProperty("e.y"));
	}

	@Test
	public void jarVersionReadsManifestAndTestsIt() throws Exception {
		// The expected ver and xb values follow the Ant and XMLBeans jars on the test classpath.
		// atLeast both tests the version inside condition and, with property, sets a property only
		// when the check passes.
		Project p = run("<jarVersion className='org.apache.tools.ant.Main' property='ver'/>"
				+ "<condition property='new'><jarVersion className='org.apache.tools.ant.Main' atLeast='1.8'/></condition>"
				+ "<jarVersion className='com.solvodor.job.task.JarVersion' atLeast='1.0' property='own'/>"
				+ "<jarVersion className='org.apache.xmlbeans.XmlObject' atLeast='2.3' property='xb'/>");
		assertEquals("1.8.4", p.getProperty("ver"));
		assertEquals("2.3.0", p.getProperty("xb")); // Implementation-Version 2.3.0-r540734
		assertEquals("true", p.getProperty("new"));
		// classes without a manifest version count as 0.0
		assertNull(p.getProperty("own"));
	}

	@Test
	public void mergeFileReplacesAndAddsByKey() throws Exception {
		// Records are keyed by fields 0 and 1 of each '|'-separated line.
		Project p = run("<echo file='f1.txt'>k1|a|old1&#10;k2|b|old2&#10;</echo>"
				+ "<echo file='f2.txt'>k2|b|new2&#10;k3|c|new3&#10;</echo>"
				+ "<mergeFile file1='f1.txt' file2='f2.txt' target='out.txt' keyIndexs='0,1'/>"
				+ "<loadfile property='out' srcFile='out.txt'/>"
				+ "<echo file='f3.txt'>1|23|x&#10;</echo><echo file='f4.txt'>12|3|y&#10;</echo>"
				+ "<mergeFile file1='f3.txt' file2='f4.txt' target='out2.txt' keyIndexs='0,1'/><loadfile property='out2' srcFile='out2.txt'/>"
				+ "<trycatch property='err'><try><mergeFile file1='f1.txt' file2='f2.txt' target='out3.txt' keyIndexs='0,3'/></try><catch/></trycatch>");
		// For the shared key k2|b, file1's line (old2) is kept but takes file2's position. k1,
		// found only in file1, comes last.
		assertEquals("k2|b|old2\nk3|c|new3\nk1|a|old1\n", p.getProperty("out"));
		// Keys are compared field by field: 1|23 and 12|3 would both read 123 if joined without a
		// separator, yet both lines stay.
		assertEquals("12|3|y\n1|23|x\n", p.getProperty("out2"));
		// Index 3 lies beyond the three fields of each line, so the task fails.
		assertNotNull(p.getProperty("err"));
	}

	@Test
	public void resourceCompressorMinifiesJsAndCss() throws Exception {
		// Without target, a.js is minified in place. With verbose, the repeated var x is reported.
		// s.css goes to s.min.css. A .txt file is rejected and left unchanged. A target that is an
		// existing folder fails.
		Project p = run("<echo file='a.js'>function f(first){ var x = first; var x = 2; return x; }</echo>"
				+ "<echo file='s.css'>body {  color : red ; }</echo>"
				+ "<resourceCompressor file='a.js' verbose='true'/><resourceCompressor file='s.css' target='s.min.css'/>"
				+ "<loadfile property='js' srcFile='a.js'/><loadfile property='css' srcFile='s.min.css'/>"
				+ "<echo file='t.txt'>keep</echo><trycatch property='err1'><try><resourceCompressor file='t.txt'/></try><catch/></trycatch>"
				+ "<loadfile property='txt' srcFile='t.txt'/><mkdir dir='d/sub'/>"
				+ "<trycatch property='err2'><try><resourceCompressor file='s.css' target='d'/></try><catch/></trycatch>");
		// Locals are renamed (first to b, x to a), whitespace is dropped and a ';' follows the
		// function.
		assertEquals("function f(b){var a=b;var a=2;return a};", p.getProperty("js"));
		assertEquals("body{color:red}", p.getProperty("css"));
		assertTrue(AntJobs.log(p).contains("has already been declared"));
		assertEquals("keep", p.getProperty("txt"));
		assertNotNull(p.getProperty("err1"));
		assertNotNull(p.getProperty("err2")); // the minified file cannot replace the folder d
	}

	@Test
	public void regexMatchRunsPerMatchWithGroups() throws Exception {
		Project p = run("<property name='bad.b' value='1'/><trycatch property='err'><try>"
				+ "<regexMatch text='a=1;b=22;c=3' regex='(\\w)=(\\d+)' param='m' keepgoing='true'><sequential>"
				+ "<fail if='bad.@{m1}'/><echo>@{m}|@{m1}|@{m2}</echo></sequential></regexMatch></try><catch/></trycatch>"
				+ "<regexMatch text='x1,y' regex='(\\w)(\\d)?' param='o'><sequential><echo>o:@{o1}@{o2}.</echo></sequential></regexMatch>");
		// @{m} is the whole match, and @{m1}, @{m2} are its groups. bad.b fails the b=22 iteration
		// before its echo, and keepgoing lets a and c finish.
		String log = AntJobs.log(p);
		assertTrue(log, log.contains("a=1|a|1\n") && log.contains("c=3|c|3\n") && !log.contains("b=22|"));
		assertTrue(log, log.contains("o:x1.\no:y.\n")); // the optional group of y is empty
		assertEquals("Keepgoing execution: 1 of 3 iterations failed.", p.getProperty("err"));
	}

	@Test
	public void xmlParseRunsPerRecordWithUpperCaseNames() throws Exception {
		// params names the attribute id and the child elements Name and Qty of each rows.row
		// record. The echo uses @{name} for the param listed as Name and @{Qty} as written, and
		// both resolve.
		Project p = run("<echo file='d.xml'><![CDATA[<rows><row id='1'><Name>ann</Name><Qty>3</Qty></row>"
				+ "<row id='2'><Name>bob</Name></row></rows>]]></echo>"
				+ "<xmlParse file='${basedir}/d.xml' prefix='rows.row' params='id,Name,Qty'><sequential>"
				+ "<echo>@{id}:@{name}:@{Qty}</echo></sequential></xmlParse>");
		// a record without Qty keeps the value of the record before it
		assertTrue(AntJobs.log(p), AntJobs.log(p).contains("1:ann:3\n2:bob:3\n"));
	}

	@Test
	public void xmlPropertyExReadsEchopropertiesAndPlainXml() throws Exception {
		// format='echoproperties' turns each name/value pair into a property. The plain form with
		// prefix x collects the name attributes as a comma-joined list. The missing file is not
		// wrapped in trycatch, and the build still reaches the next task.
		Project p = run("<echo file='p.xml'><![CDATA[<properties><property name='p.one' value='1'/>"
				+ "<property name='p.two' value='2'/></properties>]]></echo>"
				+ "<xmlPropertyEx file='p.xml' format='echoproperties'/><xmlPropertyEx file='p.xml' prefix='x'/>"
				+ "<xmlPropertyEx file='missing.xml' format='echoproperties'/><echo file='bad.xml'>&lt;properties></echo>"
				+ "<trycatch property='err'><try><xmlPropertyEx file='bad.xml' format='echoproperties'/></try><catch/></trycatch>");
		assertEquals("1", p.getProperty("p.one"));
		assertEquals("2", p.getProperty("p.two"));
		assertEquals("p.one,p.two", p.getProperty("x.properties.property(name)"));
		assertNotNull(p.getProperty("err")); // a file that does not parse fails the task
	}
}
