/*
 * Runs webSocketServer with onOpen and onData handler targets. It is started once from a Loop
 * build and once as the job content of a task executed through TaskRunner, with a Scheduler
 * supplying the parameters and the task table. A Loop.Ws client sends texts and takes replies from
 * its queue. Each test ends the server found under refId ws with Loop.stopWs.
 */
package com.solvodor.job.task.loopback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Hashtable;

import org.apache.tools.ant.Project;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.context.support.StaticApplicationContext;

import com.solvodor.job.Scheduler;
import com.solvodor.job.util.TaskRunner;

/** N12 webSocketServer with a Java-WebSocket client, from a build file and as a scheduled task. */
public class WebSocketJobsTest {
	/**
	 * A handler replies through a property named return@ plus its target name. onData fails when
	 * bad is set, and for "quiet" the condition leaves that property unset.
	 */
	static final String TARGETS =
		"<target name='onOpen'><property name='return@onOpen' value='hello'/></target>\n"
		+ "<target name='onData'><fail if='bad' message='bad ${data}'/>"
		+ "<condition property='return@onData' value='got ${data}'><not><equals arg1='${data}' arg2='quiet'/></not></condition></target>\n";

	@Test
	public void clientTalksToServerFromBuildFile() throws Exception {
		Loop l = new Loop(TARGETS + "<target name='start'><webSocketServer port='${port}' refId='ws'"
				+ " onOpen='onOpen' onData='onData'/></target>\n"
				+ "<target name='tell'><webSocketServer refId='ws' broadcast='to all'/></target>");
		int port = Loop.freePort();
		l.project.setUserProperty("port", String.valueOf(port));
		// executeTarget returns with the server still listening, so no background thread is
		// needed.
		l.project.executeTarget("start");
		Loop.Ws c = new Loop.Ws(port);
		// The onOpen reply is the first text the client receives.
		assertEquals("hello", c.next());
		c.send("a");
		assertEquals("got a", c.next());
		c.send("b");
		assertEquals("got b", c.next());
		// a handler that sets no reply sends nothing
		c.send("quiet");
		// a handler that fails is logged and the connection stays open
		l.project.setUserProperty("bad", "yes");
		c.send("c");
		assertTrue(l.log.toString(), l.logged("bad c"));
		// A second task with the same refId reaches the running server and sends to every
		// connected client.
		l.project.executeTarget("tell");
		// The next text received is the broadcast, which shows that neither "quiet" nor "c"
		// produced a reply.
		assertEquals("to all", c.next());
		c.closeBlocking();
		Loop.stopWs((WebSocketServer) l.project.getReference("ws"));
	}

	/** The scheduler parses jobs from memory: handlers still run, also after the run ended. */
	@Test
	public void handlersRunInScheduledTask() throws Exception {
		int port = Loop.freePort();
		// The task table key "904" must match the JobDetail name below, and buf_parameters
		// supplies ${port} to the job.
		Scheduler s = new Scheduler();
		s.application = new StaticApplicationContext();
		s.buf_parameters.put("port", String.valueOf(port));
		Hashtable<String, String> task = new Hashtable<String, String>();
		task.put("task_name", "wsJob");
		task.put("job_content", "<taskdef resource='com/solvodor/job/task/taskdefs.xml'/>\n" + TARGETS
				+ "<target name='default'><webSocketServer port='${port}' refId='ws' onData='onData'/></target>");
		s.buf_tasks.put("904", task);
		// The properties path is relative to the working directory; the scheduler is never
		// started, it only backs the context built by hand.
		org.quartz.Scheduler qs = new StdSchedulerFactory("conf/quartz.properties").getScheduler();
		TaskRunner runner = new TaskRunner();
		JobDetail jd = new JobDetail("904", "g", TaskRunner.class);
		runner.execute(new JobExecutionContext(qs, new TriggerFiredBundle(jd, new SimpleTrigger("t", "g"), null,
				false, new Date(), new Date(), null, null), runner));
		// An empty prior_result after the run.
		assertEquals("", task.get("prior_result"));
		// The server keeps listening after execute has returned.
		Loop.Ws c = new Loop.Ws(port);
		c.send("x");
		assertEquals("got x", c.next());
		c.send("y");
		assertEquals("got y", c.next());
		c.closeBlocking();
		// The runner keeps its Project in a private field; reading it is the way to reach the ws
		// reference.
		Field f = TaskRunner.class.getDeclaredField("project");
		f.setAccessible(true);
		Loop.stopWs((WebSocketServer) ((Project) f.get(runner)).getReference("ws"));
		qs.shutdown();
		// Removes job_904.xml from the temp directory; the file is named after the task key.
		new File(System.getProperty("java.io.tmpdir"), "job_904.xml").delete();
	}
}
