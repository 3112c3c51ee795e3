/*
 * Extracts XML resources matching a pattern from a jar into a temporary directory, then runs one
 * extracted file as a sub-build of the current Ant project. execute first copies nested property
 * values into user properties. It then checks a project property whose name comes from MD5Self
 * applied to res; only when that property is missing does it extract and record the directory, so
 * later calls with the same res reuse the extracted files. The jar defaults to the one holding
 * this class, and the sub-build directory defaults to the project base dir.
 */
package com.solvodor.job.task.scheduler;

import com.solvodor.job.util.MD5Self;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Ant;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.types.PatternSet;

/**
 * <p>
 * 把jar包中的ant资源文件解压到临时目录，并调用其中的xml文件执行
 * </p>
 */
public class AntRunTask extends Task {
	private String target = null;
	private String antFile = "/conf/default/job_daemon.xml"; // 需要调用执行的xml文件，相对于资源解压目录，结构同普通ant文件相同
	private String res = "conf/**/*.xml"; // 需要从jar包中解压的ant资源文件
	private String jar = null; // 包含ant资源文件的jar包路径，未设置时取本类所在的jar包
	private String dir = null; // 当前ant项目的路径，未设置时从project中获取
	private String output = null;
	private boolean inheritAll = true;
	private boolean inheritRefs = true;
	private boolean useNativeBasedir = false;

	/**
	 * 在当前project中调用资源目录中的另一个ant文件.
	 * 资源只在第一次调用时解压，之后通过环境变量中的标识判断是否已解压
	 */
	public void execute() throws BuildException {
		// 把子节点中定义的参数设置到当前project中
		for (final Enumeration e = properties.elements(); e.hasMoreElements();) {
			// Nested property values are set as user properties before the sub-build is created,
			// so the called file can read them.
			Property p = (Property) e.nextElement();
			getProject().setUserProperty(p.getName(), p.getValue());
		}

		// 运行时的临时ant文件存放路径
		String xmlFileDir = getProject().getProperty("java.io.tmpdir") + "/ant-scheduler";
		
		// 是否已经解压自定义ant资源 并且把该唯一id和路径放入到环境变量
		String id = "antrun-"+MD5Self.instance().getMD5ofStr(res);  //同一资源只解压一次，按资源生成唯一的id
		// A missing property means this res pattern has not yet been extracted in this project.
		// setProperty below records the extraction directory under the same id.
		if (getProject().getProperty(id) == null) {
			// 解压jar包中的ant资源到指定目录下 【这部分工作是调用Expand这个Task来完成的】
			unzip(xmlFileDir);
			getProject().setProperty(id, xmlFileDir);
		}

		// 调用资源目录中的xml
		Ant ant = new Ant();
		ant.setProject(getProject());
		if (StringUtils.isBlank(dir)) {
			// The filled-in base dir stays in the field, so later runs of this same task instance
			// keep using it.
			dir = getProject().getBaseDir().getPath();
		}
		ant.setDir(new File(dir));
		// setAntFile always gives antFile a leading "/", and the default has one, so the default
		// path becomes tmpdir + "/ant-scheduler/conf/default/job_daemon.xml".
		ant.setAntfile(xmlFileDir + antFile);
		ant.setInheritAll(inheritAll);
		ant.setInheritRefs(inheritRefs);
		ant.setUseNativeBasedir(useNativeBasedir);
		if (StringUtils.isNotBlank(output)) {
			ant.setOutput(output);
		}
		if (StringUtils.isNotBlank(target)) {
			ant.setTarget(target);
		}
		ant.perform();
	}
	
	/**
	 * Filled by createProperty while Ant parses nested property elements, and read in execute.
	 */
	private Vector<Property> properties = new Vector<Property>();

	/**
	 * Parameter passing to the ant file
	 */
	public Property createProperty() {
		// Ant sets the returned Property's attributes after this returns, so its values are read
		// only later, in execute.
		Property p = new Property();
		properties.addElement(p);
		return p;
	}

	

	private String getJarFile() {
		if (jar == null) {
			// 通过本类class文件所在路径得到jar包所在路径
			URL jarUrl = AntRunTask.class.getResource("/com/solvodor/job/task/scheduler/AntRunTask.class");
			// For "jar:file:/x/lib/a.jar!/com/..." getFile yields "file:/x/lib/a.jar!/com/...",
			// which the steps below reduce to "/x/lib/a.jar", with URL escapes such as %20 decoded.
			// The result stays in the jar field.
			jar = jarUrl.getFile();
			jar = jar.replace("file:", "");
			jar = jar.replace("/./", "/");
			jar = jar.split("!")[0];
			jar = URI.create(jar).getPath();
		}

		return jar;
	}

	/**
	 * Unzip the ant resource from jar file to destination path.
	 * 解压ant资源到指定目录，已存在的文件会被覆盖
	 * 
	 * @param xmlFileDir
	 * 
	 * @throws BuildException
	 */
	private void unzip(String xmlFileDir) throws BuildException {
		try {
			File file = new File(xmlFileDir);
			if (!file.exists()) {
				file.mkdir();
			}

			Expand unzip = new Expand();
			// The Expand task gets a fresh Project rather than this task's project, so its log
			// messages do not reach the current build's listeners.
			unzip.setProject(new Project());
			unzip.setSrc(new File(getJarFile()));
			unzip.setDest(new File(xmlFileDir));

			PatternSet ps = new PatternSet();
			ps.setIncludes(res);
			unzip.addPatternset(ps);
			unzip.setOverwrite(true);
			unzip.perform();
		} catch (Exception e) {
			// Any failure, including a bad jar path, reaches the calling build as a
			// BuildException.
			throw new BuildException(e);
		}
	}

	public void setAntFile(String antFile) {
		// Adds a leading slash when it is missing so execute can append the value to the directory
		// path; "a/b.xml" becomes "/a/b.xml".
		if (antFile.startsWith("/")) {
			this.antFile = antFile;
		} else {
			this.antFile = "/" + antFile;
		}
	}

	public void setJar(String jar) {
		this.jar = jar;
	}

	public void setRes(String res) {
		this.res = res;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public boolean isInheritAll() {
		return inheritAll;
	}

	public void setInheritAll(boolean inheritAll) {
		this.inheritAll = inheritAll;
	}

	public boolean isInheritRefs() {
		return inheritRefs;
	}

	public void setInheritRefs(boolean inheritRefs) {
		this.inheritRefs = inheritRefs;
	}

	public boolean isUseNativeBasedir() {
		return useNativeBasedir;
	}

	public void setUseNativeBasedir(boolean useNativeBasedir) {
		this.useNativeBasedir = useNativeBasedir;
	}

	public String getAntFile() {
		return antFile;
	}

	public String getRes() {
		return res;
	}

	public String getJar() {
		return jar;
	}

}
