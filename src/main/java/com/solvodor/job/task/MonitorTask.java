package com.solvodor.job.task;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;

/**
 * Task监视器，监视一个支持嵌套的Task ，如果该Task超时未完成，则设置一个property。
 */

public class MonitorTask extends Task implements TaskContainer{

  private int failOnTimeout=0;
  private String name="Moniter";
  
  /**
   * This is the number of seconds after the start after which the monitor stops waiting. With 0 or
   * less it waits until the tasks finish.
   */
  public void setFailOnTimeout(int failOnTimeout) {
	this.failOnTimeout = failOnTimeout;
  }

  public void setName(String name) {
	this.name = name;
  }

  /** The tasks to be watched */
  private Vector tasks = new Vector();

  /** Seconds to wait before timing out. */
  private long interval = Long.MAX_VALUE;

  /** Name of property to set on a timeout. */
  private String timeoutProperty = null;

  /** Value of property if a timeout occurs. (defaults to true) */
  private String timeoutValue = "true";

  /** The task currently being watched. */
  private Task currentTask = null;

  /** The thread in which the nested tasks are executed. */
  private Thread taskRunner = null;

  /** If true, rethrows any exception caught during the watchfor task */
  private boolean failOnError = false;

  /** task that throws exception */
  private Exception exception = null;

  /**
   * Adds a task (and dependencies) to the list of those being monitored.
   *
   * @param task the task to watch for.
   *
   * @exception BuildException never thrown.
   */
  public void addTask(Task task) throws BuildException {
    tasks.addElement(task);
  }

  /**
   * Sets the number of seconds to wait for the tasks to complete before
   * timing out.  Defaultly, there is no time out.
   *
   * @param interval the number of seconds to wait before timing out.
   */
  public void setInterval(int interval) {
    // The value is in seconds. Unset, the wait is failOnTimeout seconds (unlimited when that is 0).
    this.interval = interval;
  }

  /**
   * If set, will force watchfor to fail if a time out is reached.  Defaults to
   * no.
   *
   * @param fail boolean
   */
  public void setFailonerror(boolean fail) {
    failOnError = fail;
  }

  /**
   * Sets the property to conditionally set if a timeout occurs.  By
   * "conditionally", we mean the property will not be set unless a timeout
   * occurs.  This will typically be used to conditionally cancel a build.
   *
   * @param p The property to set if the watch task times out.  If null, no
   *      property will be set.
   */
  public void setProperty(String p) {
    this.timeoutProperty = p;
  }

  /**
   * Sets the value to which the timout property is set.
   *
   * @param v the value to set the property to in case of a timeout.
   */
  public void setValue(String v) {
    this.timeoutValue = v;
  }

  /**
   * Executes the supplied tasks, allowing only a certain amount of time for
   * the tasks to complete.
   *
   * @exception BuildException thrown if a timeout has occurred and the
   * execution failed in some way.
   */
  public void execute() throws BuildException {
    // A timeout or failure fails the build when failonerror is set (see executeForMonitor).
    executeForMonitor();
  }
  
  public void executeForMonitor() throws BuildException {
    try {
    	// Start time, used both for the elapsed seconds in log messages and for the failOnTimeout
    	// limit.
    	long start=System.currentTimeMillis();
      // executes the nested tasks in a seperate thread.
      Thread runner = new Thread() {
          public void run() {
            Enumeration e = tasks.elements();
            // The identity check ends the loop between tasks once the monitor clears taskRunner on
            // timeout. A task already running is only interrupted.
            while (e.hasMoreElements() && taskRunner == this) {
              currentTask = (Task) e.nextElement();
              try {
                currentTask.perform();
              } catch (Exception ex) {

                // With failOnError the first failure stops the remaining tasks. Otherwise later
                // tasks still run and exception keeps only the last failure.
                if (failOnError) {
                  exception = ex;
                  return;
                } else {
                  exception = ex; 
                }
              }
            }
          }
      };

      // This must be assigned before start(), or the runner's loop condition may fail on its first
      // check and no task would run.
      taskRunner = runner;
      runner.start();

      // without an interval the first wait lasts failOnTimeout seconds; 0 there means join(0), no limit
      long waitMillis = interval > Long.MAX_VALUE / 1000 ? failOnTimeout*1000L : interval*1000;

      // wait until we time out or the runner thread dies.
      runner.join(waitMillis);

      // Past the first interval it keeps waiting in interval-sized slices and logs a warning for
      // each one. With interval 60 and failOnTimeout 300, warnings appear at 60, 120, 180 and 240
      // seconds, and the loop breaks at 300.
      if (runner.isAlive()){
    	  while(runner.isAlive()){
    		  long now=System.currentTimeMillis();
    		  long elapsed=now-start;
    		  if(failOnTimeout>0&&elapsed>=failOnTimeout*1000)break;
    		  log("task ["+name+"] has run "+(elapsed/1000)+"sec!",Project.MSG_WARN);
    		  runner.join(waitMillis);
    	  }
      }
      // if the runner thread is still alive, we have a timeout.
      if (runner.isAlive()) {

        // Clearing this stops the runner from starting any further task.
        taskRunner = null;
        // stop the runner - no idea if this will actually stop it.
        runner.interrupt();

        // determine unexecuted tasks
        int index = tasks.indexOf(currentTask);
        StringBuffer not_ran = new StringBuffer();
        // Tasks after the one that was interrupted never started. For three tasks with the first
        // timing out, this gives "<b>, <c>".
        for (int i = index + 1; i < tasks.size(); i++) {
          not_ran.append('<').append(((Task) tasks.get(i)).getTaskName()).append('>');
          if (i < tasks.size() - 1) {
            not_ran.append(", ");
          }
        }

        // set the timeoutproperty
        if (timeoutProperty != null) {
          // setNewProperty leaves an already defined property unchanged.
          getProject().setNewProperty(timeoutProperty, timeoutValue);
        }

        long now=System.currentTimeMillis();
        long elapsed=now-start;
        StringBuffer msg = new StringBuffer();
        msg.append("Interrupted task <").append(currentTask.getTaskName())
            .append(">. Waited ").append(elapsed/1000).append("sec, but this task did not complete.");
        if (not_ran.length() > 0) msg.append(" The following tasks did not execute: ")
            .append(not_ran.toString()).append(".");

        // Without failOnError a timeout only logs a warning and returns normally.
        if (failOnError) throw new BuildException(msg.toString());
        else log(msg.toString(), Project.MSG_WARN);

      } else if (failOnError && exception != null) {
        throw new BuildException(exception);
      }

    } catch(Exception e) {
      // The BuildExceptions thrown above are wrapped again here, as is an InterruptedException
      // from join.
      throw new BuildException(e);
    }
  }
  
}
