/*
 * Ant task that starts the scheduler daemon inside a build. It copies the listed properties into
 * system properties, configures a Scheduler from its attributes and the same log4j setup as
 * Scheduler.main, and wraps any failure in a BuildException.
 */
package com.solvodor.job;

import com.solvodor.job.util.JobHelper;

import java.io.File;

import org.apache.log4j.PropertyConfigurator;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.quartz.SchedulerException;

public class SchedulerTask extends Task {

	private String config = null;
	private String properties = null;
	private File initJob = null;
	private File baseDir = null;

	public void setConfig(String config) {
		this.config = config;
	}
	
	public void setProperties(String properties) {
		this.properties = properties;
	}

	public void setInitJob(File initJob) {
		this.initJob = initJob;
	}

	public void setBaseDir(File baseDir) {
		this.baseDir = baseDir;
	}

	@Override
	public void execute() throws BuildException {
		try {
			
			// properties is a comma-separated list of property names.
			if (properties != null) {
				for(String p : properties.split(",")) {
					String v = getProject().getUserProperty(p);
					// A user property that is not set, or whose value equals its own name, is
					// replaced by the project property value.
					if (v != null && !v.equals(p))
						System.setProperty(p, v);
					else {
						v = getProject().getProperty(p);
						System.setProperty(p, v);
					}
				}
			}
			
			Scheduler instance = new Scheduler();
			instance.setContextConfigLocation(config);

			// The init job and base directory are applied only when they exist; missing ones are
			// ignored.
			if (initJob != null && initJob.exists())
				instance.setInitJob(initJob.getPath());
			
			if (baseDir != null && baseDir.exists())
				JobHelper.setAntBaseDir(baseDir.getPath());

			String log4j_config = System.getProperty("log4j_config");
			if (null != log4j_config) {
				System.out.print(ClassLoader.getSystemResource("."));
				File f = new File(log4j_config);
				if (f.exists()) {
					PropertyConfigurator.configure(log4j_config);
				} else if (null != ClassLoader.getSystemResource(log4j_config)) {
					PropertyConfigurator.configure(ClassLoader
							.getSystemResource(log4j_config));
				}
			}

			// run's loop has no exit, so execute blocks here for as long as the scheduler lives.
			instance.startScheduler(false);
			instance.setPriority(Thread.MAX_PRIORITY);
			instance.run();
		} catch (SchedulerException e) {
			e.printStackTrace();
			throw new BuildException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new BuildException(e.getMessage());
		}
	}
}
