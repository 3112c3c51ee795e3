/*
 * Runs Ant builds in process, from either a build file or a snippet of build text, and forwards
 * every Ant log message to log4j by acting as the build listener. A snippet is first written to a
 * temporary build file, which is deleted after the run. User properties come from paramUrl, parsed
 * by JobHelper.parseUrl2Map, before the build file is configured. With a positive timeout, the
 * default target's tasks run one by one on a worker thread that the caller waits on. A run that
 * outlives the limit is interrupted and reported as a BuildException.
 */
package com.solvodor.job.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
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

public class AntRunner implements BuildListener {
	/**
	 * project, projectRunner, currentTask and runTaskException are shared between executeForLimit
	 * and its worker thread; project is set only on the timed path.
	 */
	private Project  project = null;
	private Thread projectRunner = null;
	private Task currentTask = null;
	private Exception runTaskException = null;
	/**
	 * In seconds; zero or less means no limit.
	 */
	private int timeout = 0;
	private Logger log = Logger.getLogger(AntRunner.class);

	public static void run(String content) throws Exception {
		AntRunner antRunner = new AntRunner();
		// Runs with an empty parameter string and no time limit.
		antRunner.execute(content, "", 0);
	}
	public static void run(String content, String paramUrl, int timeout) throws Exception {
		AntRunner antRunner = new AntRunner();
		antRunner.execute(content, paramUrl, timeout);
	}

	public static void run(String antFile, String target, String paramUrl, int timeout, boolean deleteBuildFile) throws Exception {
		AntRunner antRunner = new AntRunner();
		antRunner.execute(antFile, target, paramUrl, timeout, deleteBuildFile);
	}
	
	private boolean execute(String content, String paramUrl, int timeout) throws Exception {
		String fileName = System.getProperty("java.io.tmpdir");
		if(!fileName.endsWith(File.separator)){
			fileName += File.separator;
		}
		// The name comes from JobHelper.getUniqueId() and sits in the system temp directory; a
		// separator is added when the temp path lacks a trailing one.
		fileName += JobHelper.getUniqueId() + ".xml";
		FileOutputStream os = new FileOutputStream(fileName);
		// Content takes one of three shapes. Text with an XML declaration is written as a whole
		// build file. Text with no <target is wrapped in a target named default inside a project
		// that also loads the task definitions. Any other text is taken as targets and only
		// wrapped in a project whose default target is default.
		if(content.indexOf("<?xml")>=0){
			os.write(content.getBytes("UTF-8"));
		}else if(content.indexOf("<target")<0){
			os.write(("<?xml version=\"1.0\"?>\n").getBytes());
			os.write(("<project name=\"ant_build\" default=\"default\">\n").getBytes("UTF-8"));
			os.write(("<taskdef resource=\"com/solvodor/job/task/taskdefs.xml\"/>\n").getBytes("UTF-8"));
			os.write(("<target name=\"default\">\n").getBytes("UTF-8"));
			os.write(content.getBytes("UTF-8"));
			os.write(("\n</target>\n").getBytes());
			os.write(("</project>\n").getBytes());
		}else{
			os.write(("<?xml version=\"1.0\"?>\n").getBytes());
			os.write(("<project name=\"ant_build\" default=\"default\">\n").getBytes("UTF-8"));
			os.write(content.getBytes("UTF-8"));
			os.write(("</project>\n").getBytes());
		}
		os.flush();
		os.close();
	
		// Passing true deletes the temporary file once the run ends; the empty target keeps the
		// project's own default target.
		return execute(fileName, "", paramUrl, timeout, true);
	}
	
	/**
	 * Ignores its arguments and runs a fixed sample build through the snippet path with timeout
	 * 10000, which executeForLimit treats as seconds.
	 */
	public static boolean execute4(String content, String paramUrl, int timeout) throws Exception {
		String content2="<?xml version=\"1.0\" encoding=\"utf-8\"?><project default=\"default\"><taskdef resource=\"com/solvodor/job/task/taskdefs.xml\"/><target name=\"default\"><echo>Hello!${basedir}</echo><echoproperties/></target></project>";
		AntRunner ant = new AntRunner();
		ant.execute(content2, "", 10000);
		return true;
	}
	
	/**
	 * Ignores its arguments and parses the fixed sample from memory with ProjectHelperImpl2. It
	 * then runs the default target with no time limit and no temporary file.
	 */
	public static boolean execute3(String content, String paramUrl, int timeout) throws Exception {
		String content2="<?xml version=\"1.0\" encoding=\"utf-8\"?><project default=\"default\"><taskdef resource=\"com/solvodor/job/task/taskdefs.xml\"/><target name=\"default\"><echo>Hello!${basedir}</echo><echoproperties/></target></project>";
		AntRunner ant = new AntRunner();
		ProjectHelperImpl2 helper = new ProjectHelperImpl2();
		Project project = new Project();
		project.addBuildListener(ant);
		project.init();
		ByteArrayInputStream is  = new ByteArrayInputStream(content2.getBytes());
		helper.parse(project, is);
		project.executeTarget("default");
		return true;
	}

	/**
	 * Works as execute3 does, but parses with ProjectHelper3.
	 */
	public static boolean execute2(String content, String paramUrl, int timeout) throws Exception {
		String content2="<?xml version=\"1.0\" encoding=\"utf-8\"?><project default=\"default\"><taskdef resource=\"com/solvodor/job/task/taskdefs.xml\"/><target name=\"default\"><echo>Hello!${basedir}</echo><echoproperties/></target></project>";
		AntRunner ant = new AntRunner();
		Project project = new Project();
		project.addBuildListener(ant);
		project.init();
		ByteArrayInputStream is  = new ByteArrayInputStream(content2.getBytes());
		ProjectHelper3 helper = new ProjectHelper3();
		helper.parse(project, is);
		project.executeTarget("default");
		return true;
	}

	private boolean execute(String antFile, String target, String paramUrl, int timeout, boolean deleteBuildFile) throws Exception {
		String buildFileName = antFile;
		this.timeout = timeout;
		File buildFile = null;
		try{
			buildFile = new File(buildFileName);
			Project project = new Project();
			
			// The listener is registered before init, so messages logged during initialisation
			// also reach log4j.
			project.addBuildListener(this);
			project.init();
			project.setUserProperty("ant.file", buildFile.getAbsolutePath());
			project.setBasedir(JobHelper.getBaseDir(null));
			Map map = new HashMap();
			map = JobHelper.parseUrl2Map(paramUrl, map, "Task run parameter [{0}] variant [{1}] is null.");
			// Parameters are set as user properties before initProperties and configureProject,
			// and Ant does not let properties in the build file override user properties.
			setPropertys(project, map);
			project.initProperties();
			
			ProjectHelper.configureProject(project, buildFile);
			if(StringUtils.isNotBlank(target)){
				project.setDefault(target);	//指定的目标优先，为空时用构建文件的默认目标
			}
			if(timeout>0){
				// The worker thread reads the project from this field, so the field is set only
				// here.
				this.project = project;
				executeForLimit();
			}else{
				project.executeTarget(project.getDefaultTarget());
			}
		}finally{
			// Removes the build file even when the build throws.
			if(buildFile!=null && deleteBuildFile){
				buildFile.delete();
			}
		}
		return true;
	}
	/**
	 * Runs only the tasks of the default target, in order. Unlike executeTarget, it does not first
	 * run the targets that target depends on.
	 */
	public void executeForLimit() throws Exception {
		Thread runner = new Thread(){
			public void run(){
				Target t = (Target) project.getTargets().get(project.getDefaultTarget());
				if(t==null){ // 目标不存在时按失败处理，同不限时的executeTarget
					runTaskException = new BuildException("Target \""+project.getDefaultTarget()+"\" does not exist in the project");
					return;
				}
				Task[] ts = t.getTasks();
				for(int i = 0;i<ts.length;i++){
					// stop once this runner has been abandoned after a timeout
					if(projectRunner!=this)break;
					currentTask = ts[i];
					try {
						currentTask.perform();
					}catch (Exception ex) {
						// The first failing task ends the run; the caller rethrows its exception
						// after join returns.
						runTaskException = ex;
						return;
					}
				}
			}
		};
		this.projectRunner = runner; 
		runner.start();
		// timeout is in seconds, so a value of 30 gives a join of 30000 ms.
		runner.join(timeout*1000);
		if(runner.isAlive()){
			// Clearing projectRunner lets the worker's loop check see that it was abandoned. The
			// task already running keeps going unless it reacts to the interrupt.
			projectRunner = null;
			runner.interrupt();
			throw new BuildException("Execute timeout: "+ this.timeout +"s, interrupted task: "+ this.currentTask.getTaskName());
		}else if(this.runTaskException!=null){
			throw new BuildException(this.runTaskException);
		}
	}
	/**
	 * Each value is either a String or a Map whose para_value entry holds the string, and null
	 * becomes the empty string. For example, env mapped to a Map with para_value prod sets user
	 * property env to prod.
	 */
	private void setPropertys(Project project,Map paraList){
		Iterator p = paraList.keySet().iterator();
		while(p.hasNext()){
			String name = (String)p.next();
			Object obj = paraList.get(name);
			String value = null;
			if(obj instanceof Map){
				Map para = (Map)paraList.get(name);
				value = (String)para.get("para_value");
			}else{
				value = (String)obj;
			}
			value = value==null?"":value;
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

	/**
	 * Tags each message with the simple class name of the task that logged it, else the target,
	 * else the project; a class named a.b.Echo gives [Echo]. Verbose maps to debug, and unknown
	 * priorities map to error.
	 */
	public void messageLogged(BuildEvent event) {
		Object categoryObject = event.getTask();
		if(categoryObject==null){
			categoryObject = event.getTarget();
			if(categoryObject==null){
				categoryObject = event.getProject();
			}
		}
		String name = categoryObject.getClass().getName();
		name = name.substring(name.lastIndexOf(".") + 1);
		switch(event.getPriority()){
		case Project.MSG_DEBUG:
			log.debug("["+ name +"] "+ event.getMessage());
			break;
		case Project.MSG_ERR:
			log.error("["+ name +"] "+ event.getMessage());
			break;
		case Project.MSG_INFO:
			log.info("["+ name +"] "+ event.getMessage());
			break;
		case Project.MSG_VERBOSE:
			log.debug("["+ name +"] "+ event.getMessage());
			break;
		case Project.MSG_WARN:
			log.warn("["+ name +"] "+ event.getMessage());
			break;
		default:
			log.error("["+ name +"] "+ event.getMessage());
		}
	}

	/**
	 * Runs the three sample runners in turn and prints each one's duration in milliseconds.
	 */
	public static void main(String[] args) throws Exception {
		long start = System.currentTimeMillis();
		AntRunner.execute3("", "", 100);
		long execute3End = System.currentTimeMillis();
		System.out.println("*****************"+ (execute3End-start));
		AntRunner.execute2("", "", 100);
		long execute2End = System.currentTimeMillis();
		System.out.println("*****************"+ (execute2End-execute3End));
		AntRunner.execute4("", "", 100);
		long execute4End = System.currentTimeMillis();
		System.out.println("*****************"+ (execute4End-execute2End));
	}
}
