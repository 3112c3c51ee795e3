package com.solvodor.job.task.scheduler;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * <p> ant 任务调度Job </p>
 * 
 */
public class AntJob implements Job, BuildListener, InterruptableJob {
	
	// 执行build文件的ant项目
	private Project project = null;
	// 项目执行线程
	private Thread projectRunner = null;
	// 当前的任务（主要是用在超时之后中断任务用）
	private Task currentTask = null;
	// 执行线程中任务抛出的异常
	private Exception runTaskException = null;
    // 执行时间限制（秒）
    private int timeout = 0;
    
    private String antFile;
    private String baseDir;
    private String target;
     
    private static String appBaseDir;
	/** log */
	private Logger log = Logger.getLogger(AntJob.class);
    
    /**
     * The base directory comes from the static cache in getBaseDir. The target is never blank, so
     * execute runs a target literally named "default" rather than the build file's default target.
     */
    public AntJob() {
		this.baseDir = getBaseDir(); // ant的根目录 (用来保存临时文件或者配置文件)
		this.target = "default";  //这里没有实现target的传递功能
	}
    
    /**
	 * 执行ant任务.
	 * 
	 * @param antFile ant的运行文件(build文件)
	 * @param target ant任务的目标
	 * @param paraList 参数列表
	 * @param timeout 执行时间限制（秒）
	 * @param deleteBuildFile 是否删除临时Ant Build文件
	 * @return 执行完成返回true
	 * @throws Exception
	 */
	private boolean execute(String antFile, String target, Map paraList,
			int timeout, boolean deleteBuildFile) throws Exception {

		String buildFileName = antFile;
		this.timeout = timeout;

		File buildFile = null;

		try {
			buildFile = new File(buildFileName);

			// 新建Ant项目
			Project project = new Project();
			// The listener is registered before init and parsing so that their messages also reach
			// messageLogged and log4j.
			project.addBuildListener(this);
			project.init();

			// Set as a user property so the build file can refer to its own absolute path and
			// property tasks inside it cannot override it.
			project.setUserProperty("ant.file", buildFile.getAbsolutePath());

			// 设置ant项目执行的根目录
			project.setBasedir(baseDir);

			// 设置参数
			setPropertys(project, paraList);
			project.initProperties();

			// 解析build.xml文件里面的任务
			ProjectHelper.configureProject(project, buildFile);

			// 执行build文件
			if (timeout > 0) // 如果任务执行有超时限制
			{
				// The runner thread reads the field rather than this local, so the field must be
				// set before executeForLimit starts it.
				this.project = project;
				executeForLimit(target);
			} else {
				if(StringUtils.isBlank(target)){  //如果target未传，就执行默认（default）的target
					project.executeTarget(project.getDefaultTarget());
				} else {  //如果指定了target，就执行这个target
					project.executeTarget(target);
				}
			}

		} finally {
			// The Quartz path always passes false, so build files are never deleted there.
			if (buildFile != null && deleteBuildFile) {
				buildFile.delete();
			}
		}

		return true;
	}
	
	/**
	 * ant任务执行
	 * <p>
	 *  针对有时间执行限制的方法
	 * </p>
	 * 
	 * @param target ant任务的目标
	 * @throws Exception
	 */
	private void executeForLimit(String target) throws Exception {
		// A final copy is needed because the anonymous thread class below captures it.
		final String targetName = target;

		// 开启一个新的线程执行ant项目任务
		Thread runner = new Thread() {
			public void run() {
				Target t;
				if(StringUtils.isBlank(targetName)){  //如果target未传，就执行默认（default）的target
					// Only the target's own tasks are performed, so its depends are not run,
					// unlike executeTarget in the untimed branch.
					t = (Target) project.getTargets().get(
							project.getDefaultTarget());
				} else {           //如果指定了target，就执行这个target
					t = (Target) project.getTargets().get(
							targetName);
				}
				if (t == null) { // 目标不存在时按失败处理，同不限时的executeTarget
					runTaskException = new BuildException("Target \"" + targetName + "\" does not exist in the project");
					return;
				}
				Task[] ts = t.getTasks();
				// The loop stops as soon as projectRunner no longer points at this thread. On
				// timeout the field is cleared, so no further task starts even if the current one
				// ignores the interrupt.
				for (int i = 0; i < ts.length && projectRunner == this; i++) {
					currentTask = ts[i];

					try {
						currentTask.perform();
					} catch (Exception ex) {
						// The exception is kept for the calling thread to rethrow after join, and
						// the remaining tasks are skipped.
						runTaskException = ex;
						return;
					}
				}
			}
		};

		projectRunner = runner;
		// After start the caller waits timeout seconds converted to milliseconds, so 30 becomes
		// 30000. Timeout is always above zero on this path.
		runner.start();

		// 超时判断
		runner.join(timeout * 1000);

		// 超时处理
		if (runner.isAlive()) {
			// Cleared before interrupting so the runner's loop condition fails once the current
			// task returns.
			projectRunner = null;
			runner.interrupt();
			throw new BuildException("Execute timeout: " + timeout
					+ "s, interrupted task: " + currentTask.getTaskName());
		}

		// 处理异常
		if (runTaskException != null) {
			// Wrapping makes a task failure in the runner surface from execute as a build failure.
			throw new BuildException(runTaskException);
		}
	}
	/**
	 * 为build文件设置参数
	 * 
	 * @param project
	 * @param paraList 由于这里传的是map参数，所以以  name:value 的形式传入参数 
	 */
	private void setPropertys(Project project, Map paraList) {
		// Every key of the map becomes a user property, including job.file and timeout. Keys must
		// be Strings, and values must be Strings or Maps holding a String under para_value.
		for (Iterator p = paraList.keySet().iterator(); p.hasNext();) {
			String name = (String) p.next();
			Object obj = paraList.get(name);
			
			String value = null;
			
			if(obj instanceof Map){  //参数值是map时，取其中的para_value
				Map para = (Map) paraList.get(name);
				value = (String) para.get("para_value");
			} else {
				value = (String) obj;
			}
			
			//如果是空值，就设置value值为空串
			value = value == null ? "" : value;
			
			project.setUserProperty(name, value);
		}
	}
	public void buildStarted(BuildEvent event) {
		
	}

	public void buildFinished(BuildEvent event) {
		
	}

	public void targetStarted(BuildEvent event) {
		
	}

	public void targetFinished(BuildEvent event) {
		
	}

	public void taskStarted(BuildEvent event) {
		
	}

	public void taskFinished(BuildEvent event) {
		
	}

	public void messageLogged(BuildEvent event) {
		// Falls back from task to target to project, so the prefix names the most specific source
		// of the message.
		Object categoryObject = event.getTask();// Returns the task for task level events; null otherwise
		if (categoryObject == null) {
			categoryObject = event.getTarget(); // Returns the target for target level events; null for project level events
			if (categoryObject == null) {
				categoryObject = event.getProject(); // Returns the project that fired the event
			}
		}
		String name = categoryObject.getClass().getName(); // 返回的是事件执行时依赖类的名字
		// For example "org.apache.tools.ant.taskdefs.Echo" becomes "Echo". A name without a dot is
		// kept whole because lastIndexOf returns -1.
		name = name.substring(name.lastIndexOf(".") + 1); // 去掉包名，只保留类名
		switch (event.getPriority()) {  // the log message's priority (between Project.MSG_DEBUG and Project.MSG_ERR inclusive)
			case Project.MSG_ERR : {
				log.error("[" + name + "] " + event.getMessage());  // a general error message

				break;
			}
				
			case Project.MSG_WARN : {
				log.warn("[" + name + "] " + event.getMessage());  // a general warning message

				break;
			}
				
			case Project.MSG_INFO : {
				log.info("[" + name + "] " + event.getMessage());  // a general informational message

				break;
			}
				
			// Verbose and debug messages both go to log4j debug.
			case Project.MSG_VERBOSE : {  //a more verbose informational message
				log.debug(
					"[" + name + "] " + event.getMessage());  

				break;
			}
				
			case Project.MSG_DEBUG : {  //A debug message (only getMessage() is guaranteed to return a non-null value)
				log.debug("[" + name + "] " + event.getMessage());

				break;
			}
				
			// Unknown priorities are logged as errors so they are not lost.
			default : {
				log.error("[" + name + "] " + event.getMessage());

				break;
			}
		}
	}

	/**
	 * This only logs. A running Ant task is not stopped.
	 */
	public void interrupt() throws UnableToInterruptJobException {
		log.warn("Job be interrupt.");
	}

	// 真正Job执行体
	public void execute(JobExecutionContext context) throws JobExecutionException {
		Map parameters = context.getJobDetail().getJobDataMap();
	        
		antFile = (String) parameters.get("job.file"); //ant的运行文件(build文件)
		
		try {
			// A missing value or one that is not a number falls back to 0, which means no time limit.
			timeout = Integer.valueOf(String.valueOf(parameters.get("timeout")));
		} catch (NumberFormatException e) {
			timeout = 0;  // 执行时间限制（秒）
		} 
		
		// The path is tried as given first, then relative to baseDir. If neither exists the
		// original path is kept and parsing it fails later.
		if (antFile == null) {  //如果未指定build文件，就使用默认的配置文件
			antFile = baseDir + "/defaultTask.xml";
		} else {
			File file = new File(antFile);
			if(!file.exists()){
				file = new File(baseDir + "/" + antFile);
				if(file.exists()){
					antFile = baseDir + "/" + antFile;
				}
			} 
		}
		
		try {
			//返回一个是否执行成功的通知
			if(execute(antFile, target, parameters, timeout, false)){
				context.setResult("success execute.");
			};
		} catch (Exception e) {
			throw new JobExecutionException(e);
		}
		
	
	}
	
	/**
	 * 获取部署目录.
	 * @return
	 */
	public static String getBaseDir() {
		
		// The value is computed once and then served from the static field.
		if(appBaseDir != null){
			return appBaseDir;
		}
		
		String str = "";    //初始化为空串
		try {
			URL url = AntJob.class.getResource(""); //根据类的相对路径获取它的资源位置
			str = url.toString();
			str = URLDecoder.decode(str, "UTF-8");
			// Strips the URL scheme, e.g. "file:/D:/app/WEB-INF/classes/com/solvodor/..." becomes
			// "D:/app/WEB-INF/classes/scheduling" after the split below; a Unix path keeps its leading "/".
			str = str.replaceAll("file:/([A-Za-z]:)", "$1");
			str = str.replaceAll("file:", "");
			str = str.replaceAll("jar:/([A-Za-z]:)", "$1");
			str = str.replaceAll("jar:", "");
			if (str.indexOf("classes") > 0) {
				str = str.split("/classes")[0] + "/classes/scheduling"; //classes目录下的配置目录地址
			}
			else if (str.indexOf("/WEB-INF") > 0) {
				str = str.split("/WEB-INF")[0] + "/WEB-INF/classes/scheduling";  //WEB-INF下的配置目录地址
			}
			else {
				str += "webapp/WEB-INF/classes/scheduling";  //如果获取不到项目的classes目录地址，就设置一个默认的路径
			}
			
			// Converted to the local separator before the existence check.
			str = str.replace("/", File.separator);
			File file = new File(str);
						
			// A missing directory falls back to java.io.tmpdir, which is also used on any
			// exception.
			if (!file.exists()) {
				str = System.getProperty("java.io.tmpdir"); //如果目录不存在，就把str设为系统临时目录
			}
					
		} catch (Exception e) {
			e.printStackTrace();
			str = System.getProperty("java.io.tmpdir");
		}
		
		appBaseDir = str;
		
		System.out.println("Ant base dir: " + str);
		
		return str;
	}
	

}
