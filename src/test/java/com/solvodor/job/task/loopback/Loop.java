package com.solvodor.job.task.loopback;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.UnknownElement;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Shared helpers of the loopback tests: an Ant build from text (with the project's taskdefs), free
 * ports, servers started in the background and stopped again.
 */
public class Loop {
	public final Project project = new Project();
	public final StringBuffer log = new StringBuffer();
	public final File dir;

	/** Parses a build file made of body inside a project that declares taskdefs.xml. */
	public Loop(String body) throws Exception {
		dir = File.createTempFile("loop", "");
		dir.delete();
		dir.mkdirs();
		FileUtils.forceDeleteOnExit(dir);
		File build = new File(dir, "build.xml");
		FileUtils.writeStringToFile(build, "<project name=\"loop\">\n"
				+ "<taskdef resource=\"com/solvodor/job/task/taskdefs.xml\"/>\n" + body + "\n</project>", "UTF-8");
		project.addBuildListener(new DefaultLogger() {
			public void messageLogged(BuildEvent e) {
				if (e.getPriority() <= Project.MSG_INFO) log.append(e.getMessage()).append('\n');
			}
		});
		project.init();
		project.setUserProperty("ant.file", build.getAbsolutePath());
		ProjectHelper.configureProject(project, build);
	}

	/** Target server on busy's port must fail with the port in use; then target client connects to busy. */
	public Socket serverFailsThenClientConnects(ServerSocket busy) throws Exception {
		project.setUserProperty("port", String.valueOf(busy.getLocalPort()));
		try {
			project.executeTarget("server");
			throw new AssertionError("server started on a port in use");
		} catch (BuildException e) {
			if (!e.getMessage().contains("in use")) throw new AssertionError(e.getMessage());
		}
		background("client");
		Socket s = busy.accept();
		s.setSoTimeout(5000);
		return s;
	}

	public String prop(String name) {
		return project.getProperty(name);
	}

	/** Waits (up to 10 s) until the log holds text. */
	public boolean logged(String text) throws InterruptedException {
		for (int i = 0; i < 200 && log.indexOf(text) < 0; i++) Thread.sleep(50);
		return log.indexOf(text) >= 0;
	}

	/** Runs a target on a daemon thread (for servers that block). */
	public Thread background(final String target) {
		Thread t = new Thread() {
			public void run() {
				try {
					project.executeTarget(target);
				} catch (Throwable e) {
					log.append("background: ").append(e).append('\n');
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** The configured task of the first element of a target, once it ran. */
	public Object task(String target) {
		return ((UnknownElement) ((Target) project.getTargets().get(target)).getTasks()[0]).getRealThing();
	}

	/** Stops a blocking server task (its field "server" has stop()) and waits for its thread. */
	public void stop(String target, Thread t) throws Exception {
		Object task = task(target);
		Field f = task.getClass().getDeclaredField("server");
		f.setAccessible(true);
		Object server = f.get(task);
		Method m = server.getClass().getMethod("stop");
		m.setAccessible(true);
		m.invoke(server);
		t.join(5000);
	}

	/** Java-WebSocket 1.3.0's stop() can deadlock with its selector thread: stop from a daemon thread, wait 5 s. */
	public static void stopWs(final org.java_websocket.server.WebSocketServer server) throws Exception {
		Thread t = new Thread() {
			public void run() {
				try {
					server.stop();
				} catch (Exception e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		t.join(5000);
	}

	public static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** Waits (up to 10 s) until something listens on the port. */
	public static void waitPort(int port) throws Exception {
		for (int i = 0; i < 200; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("nothing listens on " + port);
	}

	/** A Java-WebSocket client whose received texts go to a queue. */
	public static class Ws extends WebSocketClient {
		public final BlockingQueue<String> got = new LinkedBlockingQueue<String>();

		public Ws(int port) throws Exception {
			super(new URI("ws://127.0.0.1:" + port), new Draft_17());
			waitPort(port);
			if (!connectBlocking()) throw new IllegalStateException("no websocket on " + port);
		}

		/** The next text received (waits up to 10 s). */
		public String next() throws InterruptedException {
			return got.poll(10, TimeUnit.SECONDS);
		}

		public void onMessage(String message) {
			got.add(message);
		}

		public void onOpen(ServerHandshake h) {
		}

		public void onClose(int code, String reason, boolean remote) {
		}

		public void onError(Exception ex) {
		}
	}
}
