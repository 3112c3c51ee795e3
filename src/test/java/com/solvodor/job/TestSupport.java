package com.solvodor.job;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/** Shared test helpers: log capture, waiting, running a build file through Ant. */
public class TestSupport {

	/** Collects the messages of a log4j logger. */
	public static class LogCapture extends AppenderSkeleton {
		public final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

		public LogCapture(String logger) {
			Logger.getLogger(logger).addAppender(this);
		}

		protected void append(LoggingEvent e) {
			messages.add(String.valueOf(e.getMessage()));
		}

		public boolean contains(String part) {
			synchronized (messages) {
				for (String m : messages)
					if (m.contains(part))
						return true;
			}
			return false;
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	/** Polls until the check holds; fails with the message after the timeout. */
	public static void waitFor(String what, long timeoutMs, Check c) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			if (c.ok())
				return;
			Thread.sleep(200);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Runs target (or the default) of a build file with "name=value" user properties; returns its messages. */
	public static List<String> ant(File buildFile, String target, String... props) {
		final List<String> msgs = Collections.synchronizedList(new ArrayList<String>());
		Project p = new Project();
		p.addBuildListener(new DefaultLogger() {
			public void messageLogged(BuildEvent e) {
				msgs.add(e.getMessage());
			}
		});
		p.init();
		for (String kv : props)
			p.setUserProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		ProjectHelper.configureProject(p, buildFile);
		p.executeTarget(target == null ? p.getDefaultTarget() : target);
		return msgs;
	}
}
