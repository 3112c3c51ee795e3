package com.solvodor.job.task.scheduler;

import com.solvodor.job.task.variable.VariablesTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;
import org.apache.tools.ant.taskdefs.CallTarget;
import org.apache.tools.ant.types.LogLevel;
import org.quartz.CronExpression;
import org.quartz.SchedulerException;
import org.slf4j.MDC;

/**
 * <p>
 * 调度任务节点：可包含子任务、runTargets和callTargets，交给调度器按cron表达式执行
 * </p>
 */
public class JobTask extends Task implements TaskContainer, BuildLogger {
	
	 //常驻后台的任务，按分组记录
	  public static Hashtable<String, JobTask> daemonTask = new Hashtable<String, JobTask>();
	  
	  //单例的调度器
	  private static Scheduler schedulerInstance; 
	  
	  //子任务容器
	  private Vector nestedTasks = new Vector();
	  
	  //cron表达式对象
	  private CronExpression  cron_  = null;
	  
	  //任务名字
	  private String name;
	  
	  
	  //任务分组
	  private String group = "default";
	  
	  //执行的targets，逗号分隔
	  private String runTargets = "";
	  
	  //通过antcall调用的targets，逗号分隔
	  private String callTargets = "";
	  
	  //start_Time 处理
	  private String startTime;
	  private Date startTime_ = null;
	  
	  //end_Time 处理
	  private String endTime;
	  private Date endTime_ = null;
	  
	  //时间格式
	  private String dateFormat = "yyyy-MM-dd HH:mm:ss";
	  
	  //log日志记录格式
	  private SimpleDateFormat logsdf = null;
	  
	  //任务依赖
	  private Set depends = new HashSet();
	  
	  //错误处理，继续执行？ 默认 false
	  private boolean keepgoing = false;
	  
	  //是否反注册（删除）  默认为false ，即是注册操作
	  private boolean unset = false;
	  
	  //后台运行的标识  默认是否  
	  private boolean isDaemon = false;
	  
	  /**
	   * Incremented once per executeFactTask, even when the run fails.
	   */
	  private int runTimes = 0;
	  
	  
	  /**
	   * log 相关变量
	   */
	  private String logFile = null;
	  private boolean append =false;
	  private PrintStream logFileOutput=null;
	  protected int logLevel = Project.MSG_INFO;
	  protected String[] logLevelValues;
	  
	  /**
	   * The daemon wait in execute ends when state is any substring of "SAF", such as "S", "A",
	   * "F" or "SA".
	   */
	  private String state = "W";
	  
	  public static Scheduler getSchedulerInstance(){
		  return schedulerInstance;
	  }

	  //ant标签中执行的方法
	  public void execute() throws BuildException {
		  //获取单例的调度器，并启动它
		try {
			// Created once, with the project of the first JobTask to run, and shared by all later
			// ones.
			if(schedulerInstance == null){
			   schedulerInstance = new Scheduler(getProject());
		       schedulerInstance.start();
			}
				//把调度器加到项目的监听中
				getProject().addBuildListener(schedulerInstance);
				// When there is nothing to run (and nothing to unset) the scheduler is still
				// started, but nothing is scheduled.
				if(this.nestedTasks.size() == 0 && "".equals(runTargets) && "".equals(callTargets) && !isDaemon && !this.unset) {
					return ;
				}
		} catch (SchedulerException e1) {
			e1.printStackTrace();
			log(e1.getMessage());
		}
		   
		   //日期格式解析
		   try {
				// A new formatter is created on each call. Both times must match dateFormat, or
				// the build fails.
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
				if(StringUtils.isNotBlank(startTime)){
					startTime_ = sdf.parse(startTime);
				}
				if(StringUtils.isNotBlank(endTime)){
					endTime_ = sdf.parse(endTime);
				}
			} catch (ParseException e) {
				throw new BuildException(e);
			}
		  
		  try {
			  //如果在jobTask的属性中，设置为注销模式，则反注册该任务
			  if(this.unset){
				  schedulerInstance.unScheduleJob(this);
			  }
			  else{
				schedulerInstance.scheduleJob(this);
				//设置是后台运行的模式
				if(isDaemon) {
					// Keyed by group, so a later daemon in the same group replaces the earlier
					// entry.
					daemonTask.put(group, this);
				
    				// Blocks the Ant thread and polls every 500 ms until setState gives an ending
    				// value. Interrupts do not end the wait.
    				while(!"SAF".contains(state)) {  //等待状态变为S、A或F之一再返回
    					try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
        			}
					return ;
				}
			}
		} catch (SchedulerException e) {
			e.printStackTrace();
			log(e.getMessage());
		}
	  }

	  //执行任务  该方法供 DoTaskJob类调用
	  public void executeFactTask() throws Exception {
		try {
			if(StringUtils.isNotBlank(this.logFile)){
				
				try{
		        // Registered only when logFile is set, so messageLogged writes nothing otherwise.
		        getProject().addBuildListener(this);
		        logLevelValues = new LogLevel().getValues();
		        logsdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		        // With append false the file is truncated at the start of each run. The stream of the
		        // previous run is closed first.
		        if (logFileOutput != null) logFileOutput.close();
		        logFileOutput = new PrintStream(new FileOutputStream(logFile,append));
		    }
		    catch(IOException ioe){
		        log("Problems opening file using a recorder entry",Project.MSG_WARN);
		    }
			}
			
			// The order is fixed: nested tasks, then runTargets, then callTargets.
			for (Iterator i = getTaskList().iterator(); i.hasNext();) {
				try {
					Task task = (Task)i.next();
					task.perform();
					} catch(Exception err) {
					// With keepgoing the error is logged and the loop moves on. Otherwise
					// rethrowing skips everything that is left.
					if(this.getKeepgoing()) {
						getProject().log(err.getMessage(), Project.MSG_ERR);
					}else {
						throw err;
					}
				}
			}
			
		   //通过在同一个Ant文件中的不同的Target来完成各自的任务
		    Hashtable ts = getProject().getTargets();
		    // Splitting "" gives [""], which the empty check skips. Names are not trimmed, so "a,
		    // b" looks for " b".
		    String[] targetNames = getRunTargets().split(",");
		    for(int j = 0; j < targetNames.length; j++) {
		    	// Names the project does not define are skipped without a message.
		    	if(ts.containsKey(targetNames[j]) && !"".equals(targetNames[j])) {
		    		try {
		    			getProject().executeTarget(targetNames[j]);
		    		} catch(Exception err) {
						if(this.getKeepgoing()) {
							log(err.getMessage(), Project.MSG_ERR);
						}else {
							throw err;
						}
					}
		    	}
		    }
		    
		    //通过antcall调用Target
		    targetNames = getCallTargets().split(",");
		    for(int j = 0; j < targetNames.length; j++) {
		    	if(ts.containsKey(targetNames[j]) && !"".equals(targetNames[j])) {
		    		// antcall runs the target in a new project that inherits properties, while
		    		// executeTarget above runs it in this project.
		    		CallTarget callTarget = (CallTarget)getProject().createTask("antcall");
		    		callTarget.setTarget(targetNames[j]);
		    		
		    		try {
		    			callTarget.perform();
		    		} catch(Exception err) {
						if(this.getKeepgoing()) {
							log(err.getMessage(), Project.MSG_ERR);
						}else {
							throw err;
						}
					}
		    	}
		    }
	} finally {
		//记录任务的执行次数
		addRunTimes(1);
	}
}
	
	//实现TaskContainer的addTask，把所有的子Task添加到本类的任务子容器里面
	public void addTask(Task task) {		
		  this.nestedTasks.add(task);
	  }
	
	//返回当前时刻
	public Date getNewlyTime(){
		Calendar cal = Calendar.getInstance();
		return cal.getTime();
	}
	/**
	 * 依赖–一个任务可以依赖其他的任务；同样也会有其他的任务依赖他。
	 * 
	 * @param depends
	 * 设置本Task 依赖的其他Task名称，逗号分隔
	 */
	public void setDepends(String depends) {
		// A blank value leaves the set unchanged. Empty entries are skipped and entries are not
		// trimmed.
		if(StringUtils.isBlank(depends)){
			return ;
		}
		String[] ps = depends.split(",");
			for(int i=0;i<ps.length;i++){
				if(StringUtils.isBlank(ps[i])){
					continue;
				}
				this.depends.add(ps[i]);
			}
	}
	
	public Set getDepends(){
		return this.depends;
	}

	public Vector getTaskList() {
		return nestedTasks;
	}

	public void setCron(String cron) {
		try {
			// A blank value or "* * * * * ?" leaves cron_ as it was, and a null cron makes
			// DoTaskJob treat the task as one-shot.
			if(StringUtils.isNotBlank(cron) && !"* * * * * ?".equals(cron)){
				cron_ = new CronExpression(cron);
			}
		} catch (ParseException e) {
			throw new BuildException("Parse cron expression error: "+e.getMessage());
		}
	}
	
	public CronExpression getCron(){
		return this.cron_;
	}
	/**
	 * @return 如果depends已经满足，则调度本任务并返回true
	 * 去掉分组中已有标识的依赖，依赖全部满足后才调度本任务。
	 */
	public boolean checkDepends(){
		// Iterates over a copy so that removing entries from depends does not break the iteration.
		Object[] ps = this.depends.toArray();
		
		for(int i=0;i<ps.length;i++){
			HashSet<String> flags = VariablesTask.flagSet.get(this.group);
			if(flags != null && flags.contains(ps[i].toString())){
				// Satisfied dependencies are removed for good, so once the set is empty every
				// later call schedules again.
				this.depends.remove(ps[i]);
			}
		}
		if(this.depends.isEmpty()){
			try {
				schedulerInstance.scheduleJob(this);
			} catch (SchedulerException e) {
				log(e.getMessage());
			}
			return true;
		}
		return false;
	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		// Without a name, the identity-based hash gives something like "job-12345", which is
		// stable for this object.
		return this.name == null? "job-"+this.hashCode():this.name;
	}

	/**
	 * @return the group
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * @param group the group to set
	 */
	public void setGroup(String group) {
		this.group = group;
	}

	public void setRunTargets(String targets){
		this.runTargets = targets;
	}
	
	public String getRunTargets(){
		return this.runTargets;
	}
	
	/**
	 * @param callTargets the callTargets to set
	 */
	public void setCallTargets(String callTargets) {
		this.callTargets = callTargets;
	}

	/**
	 * @return the callTargets
	 */
	public String getCallTargets() {
		return callTargets;
	}

	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the parsed startTime
	 */
	public Date getStartTime() {
		return startTime_;
	}

	/**
	 * @param endTime the endTime to set
	 */
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/**
	 * @return the parsed endTime
	 */
	public Date getEndTime() {
		return endTime_;
	}

	/**
	 * @param dateFormat
	 * the dateFormat to set
	 */
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * @param keepgoing the keepgoing to set
	 */
	public void setKeepgoing(boolean keepgoing) {
		this.keepgoing = keepgoing;
	}

	/**
	 * @return the keepgoing
	 */
	public boolean getKeepgoing() {
		return this.keepgoing;
	}

	/**
	 * @param unset the unset to set
	 */
	public void setUnset(boolean unset) {
		this.unset = unset;
	}

	public boolean isDaemon() {
		return isDaemon;
	}

	public void setDaemon(boolean isDaemon) {
		this.isDaemon = isDaemon;
	}
	
	public int getRunTimes() {
		return runTimes;
	}

	public void addRunTimes(int runTimes) {
		this.runTimes += runTimes;
	}
	
	private int misfire = 2;   //misfire处理策略，取值0~2
	public int getMisfire() {
		return misfire;
	}

	public void setMisfire(int misfire) {
		// Values outside 0 to 2 are ignored and the previous value, 2 by default, is kept.
		if(misfire >= 0 && misfire <= 2) this.misfire = misfire;
	}
	
	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}
	
	public String getState() {
		return state;
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel.getLevel();
	}
	
	public void buildStarted(BuildEvent event)
    {
    }

    public void buildFinished(BuildEvent event)
    {
       // The last run's file stream is closed when the build finishes.
       if (logFileOutput != null)
       {
           logFileOutput.close();
       }
    }

    public void targetStarted(BuildEvent event)
    {
    }

    public void targetFinished(BuildEvent event)
    {
    }

    public void taskStarted(BuildEvent event)
    {
    }

    public void taskFinished(BuildEvent event)
    {
    }

    /**
     * Fired whenever a message is logged. Messages whose priority is higher
     * than the current level are ignored.
     *
     * @param event An event with any relevant extra information. Must not be
     *              <code>null</code>. <code>getMessage()</code> could be an
     *              empty string, but not <code>null</code>.
     */
    public void messageLogged(BuildEvent event)
    {
        if (logFileOutput == null)
        {
            return;
        }

        // Ant priorities grow as importance falls, from MSG_ERR 0 to MSG_DEBUG 4, so the default
        // MSG_INFO keeps error, warn and info lines.
        if (event.getPriority() > logLevel)
        {
            return;
        }

        int level = event.getPriority();

        // INFO lines are written with the WARN label.
        if (level == Project.MSG_INFO)
        {
            level = Project.MSG_WARN;
        }
        
        StringBuffer message = new StringBuffer();
        // A jobName in the MDC replaces the task-name prefix, with no separator before the
        // message.
        String jobName = MDC.get("jobName");
        if(jobName == null){
        	message.append("[").append(getTaskName()).append("]");
        } else{
        	message.append(jobName);
        }
        message.append(event.getMessage());
        // Each line is a timestamp, a tab, the upper-cased level label, a tab, then the prefix and
        // message.
        logFileOutput.println(logsdf.format(new java.util.Date()) + "\t"
            + logLevelValues[level].toUpperCase() + "\t"
            + message.toString());
    }

    /**
     * Ignored.
     *
     * @param level the logging level
     */
    public void setMessageOutputLevel(int level)
    {
    }

    /**
     * Ignored.
     *
     * @param output The output stream.
     */
    public void setOutputPrintStream(PrintStream output)
    {
    }


    /**
     * Ignored.
     *
     * @param err The error stream.
     */
    public void setErrorPrintStream(PrintStream err)
    {
    }

    /**
     * In the current implementation this is ignored.
     *
     * @param emacsMode in which we are running?
     */
    public void setEmacsMode(boolean emacsMode)
    {
    }
}
