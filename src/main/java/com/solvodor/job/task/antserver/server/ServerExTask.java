/*
 * Starts a ServerEx server as an Ant task. When portProperty is set, it also waits for startup and
 * publishes the server's port as a user property. The first instance constructed is kept
 * statically for getServerExTask. shutdown stops the server made by execute, so execute must run
 * first. Out-of-memory and bind failures end the JVM with status -1, and any other failure becomes
 * a BuildException.
 */
package com.solvodor.job.task.antserver.server;

import net.sf.antcontrib.antserver.server.ServerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class ServerExTask extends ServerTask {
	private ServerEx server;

	private int port = 0;
	private String portProperty = null;
	private boolean block = true;
	private boolean allowRestful = false;
	private String restfulResponseProperty = "responseText";

	public boolean isAllowRestful() {
		return allowRestful;
	}

	public void setAllowRestful(boolean allowRestful) {
		this.allowRestful = allowRestful;
	}

	private static ServerExTask serverExTask = null;

	public ServerExTask() {
		super();
		if (serverExTask == null) {
			serverExTask = this;
		}
	}
	
	public static ServerExTask getServerExTask(){
		return serverExTask;
	}

	@Override
	public void setPort(int port) {
		this.port = port;
	}

	public void setBlock(boolean block) {
		this.block = block;
	}
	
	public void setportProperty(String portProperty) {
		this.portProperty = portProperty;
	}

	@Override
	public void shutdown() {
		server.stop();
	}

	@Override
	public void execute() {
		try {
			// A port of 0 always runs without blocking, whatever setBlock was given.
			if (port == 0)
				block = false;
			server = new ServerEx(this, port, block);
			server.start();
			if (StringUtils.isNotBlank(portProperty)) {
				// Polls every 100 ms until the server sets initOk, with no timeout.
				while (!server.initOk) {
					Thread.sleep(100);
				}
				getProject().setUserProperty(portProperty, String.valueOf(server.port));
			}

		} catch (Throwable e) {
			// Failures are told apart by the text of toString, which holds the exception's class
			// name.
			if (e.toString().indexOf("OutOfMemoryError") != -1) {
				getProject().log("execute 内存溢出:", Project.MSG_WARN);
				log("ServerExTask execute 内存溢出", Project.MSG_WARN);
				System.exit(-1);
			} else if (e.toString().indexOf("java.net.BindException") != -1) {
				log("端口被占用", Project.MSG_WARN);
				System.exit(-1);
			}
			throw new BuildException(e);
		}
	}

	public String getRestfulResponseProperty() {
		return restfulResponseProperty;
	}

	public void setRestfulResponseProperty(String restfulResponseProperty) {
		this.restfulResponseProperty = restfulResponseProperty;
	}
	
	
}
