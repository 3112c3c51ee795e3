/*
 * Runs nested tasks one after another on a worker thread, while the calling thread waits in
 * interval-second rounds. Each round logs a warning with the elapsed time, and waiting stops after
 * failOnTimeout seconds when that is positive. While it runs, the project's listeners are
 * detached, and this task relays to them only events whose priority number is at or below
 * logLevel. On timeout the worker is told to stop and is interrupted, the timeout property is set,
 * and the message is thrown or logged according to failonerror.
 */
package com.solvodor.job.task;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;
import org.apache.tools.ant.taskdefs.Echo;

public class InterceptLoggerTask extends Task implements TaskContainer, BuildListener {
	private Vector tasks = new Vector();
	/**
	 * Seconds between progress checks; Long.MAX_VALUE marks it as unset.
	 */
	private long interval = Long.MAX_VALUE;
	private String timeoutProperty = null;
	private String timeoutValue = "true";
	/**
	 * Shared with the worker thread: taskRunner tells it whether to keep going, currentTask names
	 * the task it is in, and exception holds the latest task failure.
	 */
	private Task currentTask = null;
	private Thread taskRunner = null;
	private boolean failOnError = false;
	private Exception exception = null;
   /**
    * Seconds after which waiting stops; 0 waits until the tasks finish.
    */
   private int failOnTimeout = 0;
   /**
    * Events with a priority number above this are not relayed; the default MSG_DEBUG relays every
    * level Ant defines.
    */
   private int logLevel = Project.MSG_DEBUG;
   private String name = "Moniter";
   /**
    * Listeners detached by execute, which are the targets of every relayed event; null until
    * execute runs.
    */
   private Vector buildListeners = null;
   
   public void setFailOnTimeout(int failOnTimeout){
   	this.failOnTimeout = failOnTimeout;
   }
   public void setName(String name){
   	this.name = name;
   }
   /**
    * Takes an Ant level name such as error or info.
    */
   public void setLogLevel(Echo.EchoLevel echoLevel){
   	logLevel = echoLevel.getLevel();
   	
   }
	public void addTask(Task task) throws BuildException {
		tasks.addElement(task);
	}
	
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	public void setFailonerror(boolean fail) {
		failOnError = fail;
	}
	
	public void setProperty(String p) {
		timeoutProperty = p;
	}
	
	public void setValue(String v) {
		timeoutValue = v;
	}
	
	/**
	 * The original listeners are detached, and this task forwards to them. They are reattached
	 * also when executeForMonitor fails (failonerror), and the failure then leaves this method.
	 */
	public void execute() throws BuildException {
		buildListeners = getProject().getBuildListeners();
		for(int i=0;i<buildListeners.size();i++){
			BuildListener b = (BuildListener)buildListeners.get(i);
			getProject().removeBuildListener(b);
		}
		getProject().addBuildListener(this);
		try{
			executeForMonitor();
		}finally{
			getProject().removeBuildListener(this); 
			for(int i=0;i<buildListeners.size();i++){
				BuildListener b = (BuildListener)buildListeners.get(i);
				getProject().addBuildListener(b);
			}
		}
	}
	public void executeForMonitor() throws BuildException {
		try{
			final long start=System.currentTimeMillis();	
			final Thread runner = new Thread() {
				public void run() {
					Enumeration e = tasks.elements();
					// The taskRunner check lets the waiting thread stop the loop between tasks
					// after a timeout.
					while (e.hasMoreElements() && taskRunner == this) {
						currentTask = (Task)e.nextElement();
						try {
							currentTask.perform();
						} catch (Exception ex) {
							if (failOnError) {
								exception = ex;
								break;
							} else {
								exception = ex;
							}
						}
					}
				}
			};
			
			// without an interval the first wait lasts failOnTimeout seconds (0: until the tasks finish)
			long waitMillis = interval > Long.MAX_VALUE / 1000L ? failOnTimeout * 1000L : interval * 1000L;
			
			taskRunner = runner;
			runner.start();
			// join(0) waits until the worker ends, so with neither interval nor failOnTimeout set
			// there is no round loop.
			runner.join(waitMillis);
			
			if (runner.isAlive()) {
				// With interval 60 and failOnTimeout 300, warnings come at about 60, 120, 180 and
				// 240 seconds, and waiting stops once 300 have passed; with failOnTimeout 0 the
				// rounds go on until the worker ends.
				while(runner.isAlive()){
					long now=System.currentTimeMillis();
					long elapsed=now-start;
					if(failOnTimeout>0 && elapsed>=(failOnTimeout*1000)){
						break;
					}
					log("task [" + name+ "] has run "+(elapsed/1000)+"sec!",Project.MSG_WARN);
					runner.join(waitMillis);
				}
			} 
			
			if(runner.isAlive()){
				taskRunner = null;
				// Interrupting ends the current task only if it reacts to interruption; the
				// cleared taskRunner keeps the worker from starting further tasks.
				runner.interrupt();
				// Tasks after the current one are listed as not run: with A, B, C and B current,
				// the list is <C>.
				int index = tasks.indexOf(currentTask);
				StringBuffer not_ran = new StringBuffer();
				for (int i = index + 1; i < tasks.size(); i++) {
					not_ran.append('<').append(((Task)tasks.get(i)).getTaskName()).append('>');
					if (i<tasks.size()-1) not_ran.append(", ");
				}
				if (timeoutProperty != null) {
					// setNewProperty leaves an already existing property unchanged.
					getProject().setNewProperty(timeoutProperty, timeoutValue);
				}
				long now=System.currentTimeMillis();
				
				long elapsed=now-start;
				StringBuffer msg = new StringBuffer();
				msg.append("Interrupted task <")
				   .append(currentTask.getTaskName()).append(">. Waited ")
				   .append(elapsed/1000)
				   .append("sec, but this task did not complete.")
				   .append((not_ran.length()>0) ? " The following tasks did not execute: "+not_ran.toString()+"." :"");
				
				if (failOnError) {
					throw new BuildException(msg.toString()); 
				}else{
					log(msg.toString(),Project.MSG_WARN);
				}
			} else if (failOnError && exception != null){
				throw new BuildException(exception);
			}			
			
			
		}catch(Exception e){
			throw new BuildException(e);
		}
	}
	
	/**
	 * Events above logLevel are dropped, and each listener's exceptions are swallowed so that one
	 * failing listener does not stop the rest; the other event methods below do the same.
	 */
	public void buildFinished(BuildEvent event) {
		if(event.getPriority()>logLevel) return;
		for(int i=0;i<buildListeners.size();i++){
			BuildListener b = (BuildListener)buildListeners.get(i);
			try{
				b.buildFinished(event);
			}catch(Exception e){}
		}		
	}
	public void buildStarted(BuildEvent event) {
		if(event.getPriority()>logLevel) return;
		for(int i=0;i<buildListeners.size();i++){
			BuildListener b = (BuildListener)buildListeners.get(i);
			try{
				b.buildStarted(event);
			}catch(Exception e){}
		}		
	}
	/**
	 * Messages from the nested tasks, including the warnings logged by executeForMonitor, reach
	 * the detached listeners only through here.
	 */
	public void messageLogged(BuildEvent event) {
		if(event.getPriority()>logLevel) return;
		for(int i=0;i<buildListeners.size();i++){
			BuildListener b = (BuildListener)buildListeners.get(i);
			try{
				b.messageLogged(event);
			}catch(Exception e){}
		}		
	}
	public void targetFinished(BuildEvent event) {
		if(event.getPriority()>logLevel) return;
		for(int i=0;i<buildListeners.size();i++){
			BuildListener b = (BuildListener)buildListeners.get(i);
			try{
				b.targetFinished(event);
			}catch(Exception e){}
		}		
	}
	public void targetStarted(BuildEvent event) {
		if(event.getPriority()>logLevel) return;
		for(int i=0;i<buildListeners.size();i++){
			BuildListener b = (BuildListener)buildListeners.get(i);
			try{
				b.targetStarted(event);
			}catch(Exception e){}
		}		
	}
	public void taskFinished(BuildEvent event) {
		if(event.getPriority()>logLevel) return;
		for(int i=0;i<buildListeners.size();i++){
			BuildListener b = (BuildListener)buildListeners.get(i);
			try{
				b.taskFinished(event);
			}catch(Exception e){}
		}		
	}
	public void taskStarted(BuildEvent event) {
		if(event.getPriority()>logLevel) return;
		for(int i=0;i<buildListeners.size();i++){
			BuildListener b = (BuildListener)buildListeners.get(i);
			try{
				b.taskStarted(event);
			}catch(Exception e){}
		}		
	}



}
