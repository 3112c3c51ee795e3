package com.solvodor.job.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One job each (T1-T14), run as a scheduled task's content. */
public class GeneralTasksTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private Project run(String content) throws Exception {
		return AntJobs.run(dir.getRoot(), content);
	}

	@Test
	public void calcExpressionResolvesNestedMissingAndPrefixedVariables() throws Exception {
		Project p = run("<property name='b' value='4'/><property name='c' value='b-1'/>"
				+ "<calcExpression input='c*2+zz' output='r1' errorProperty='err'/>"
				+ "<property name='X_v' value='1'/><property name='Y_v' value='5'/>"
				+ "<calcExpression prefix='X_,Y_' inputList='v*2,v+1' append='@{prefix}@{input}=@{result};' output='r2'/>");
		assertEquals("6", p.getProperty("r1"));
		assertEquals("found null var: zz", p.getProperty("err"));
		assertEquals("X_v*2=2;Y_v*2=10;X_v+1=2;Y_v+1=6;", p.getProperty("r2"));
	}

	@Test
	public void calcExpression2AppendsAndReportsCircularVariables() throws Exception {
		Project p = run("<property name='p' value='q+1'/><property name='q' value='p*2'/>"
				+ "<calcExpression2 input='p+1' output='r' errorProperty='err'/>"
				+ "<calcExpression2 input='3*3' output='r' append=',@{result}'/>");
		assertEquals("2,9", p.getProperty("r"));
		assertEquals("circle use var: p", p.getProperty("err"));
	}

	@Test
	public void mathExpressionCalc2ReadsPropertiesAndUnsetAsZero() throws Exception {
		Project p = run("<mathExpression id='m' input='x/y+z'/>"
				+ "<property name='x' value='6'/><property name='y' value='3'/>"
				+ "<calcExpression input=\"project.getReference('m').calc2()\" output='r'/>");
		assertEquals("2", p.getProperty("r"));
	}

	@Test
	public void forExLoopsKeepsGoingAndRunsByDependencies() throws Exception {
		Project p = run("<property name='fail.b' value='1'/><forEx list='a,b,c' param='it' paramIndex='i' keepgoing='true'><sequential>"
				+ "<fail if='fail.@{it}'/><echo>it @{it} ${i}</echo></sequential></forEx>"
				+ "<property name='j2' value='j1'/><property name='done.j1' value='ok'/>"
				+ "<property name='pri.j3' value='9'/><forEx list='j1,j2,j3,j4' param='j' depend='done.@{j}' threadCount='1' priority='pri.@{j}'"
				+ " retRunnings='running' retWaitCount='waiting'><sequential><echo>run @{j}</echo></sequential></forEx>");
		String log = AntJobs.log(p);
		assertTrue(log, log.contains("it a 1\n") && log.contains("it c 3\n") && !log.contains("it b"));
		assertTrue(log, log.contains("Keepgoing execution: 1 of 3 iterations failed."));
		// j1 is done, one slot: the highest-priority ready job runs (j3 before j2 and j4)
		assertTrue(log, log.contains("run j3") && !log.contains("run j2") && !log.contains("run j4"));
		assertEquals("j3", p.getProperty("running"));
		assertEquals("2", p.getProperty("waiting"));
	}
}
