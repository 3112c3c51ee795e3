/*
 * Runs either a named target of the current Ant project or a block of Ant XML given as text. Text
 * collected through setContent and addText is wrapped into a complete project document by
 * buildStr2Task. Property references in that document are replaced, and it is written to a
 * temporary file. A child ant task then runs it with the parent's references, and the file is
 * deleted afterwards. When both are set, target wins and the content is ignored.
 */
package com.solvodor.job.task.scheduler;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Ant;

public class RunTargetTask extends net.sf.antcontrib.logic.RunTargetTask {
	/**
	 * Starts empty rather than null so that addText can append to it straight away.
	 */
	private String content = "";
	private String target = null;
	@Override
	public void setTarget(String target) {
		this.target = target;
		
	}
	
	public void setContent(String content){
		this.content = content;
	}
	
	public void addText(String content){
		// Appends nested element text to whatever content is already set, so setContent followed
		// by text gives the two joined.
		this.content += content;
	}

	@Override
	public void execute() throws BuildException {
		// A blank content with no target is rejected here, so both branches below always have
		// something to run.
		if(target==null && StringUtils.isBlank(content)){
			throw new BuildException("target or content property required one");
		}
		if(target != null){
			getProject().executeTarget(target);
		}else if(StringUtils.isNotBlank(content)){
			executeForTextTarget();
		}
	}
	
	public void executeForTextTarget(){
		// Combining the millisecond clock with the thread id keeps concurrent runs from different
		// threads from sharing a file.
		String file = System.getProperty("java.io.tmpdir") + "/" + "JOB-" + System.currentTimeMillis() + "-" + Thread.currentThread().getId() + ".xml";
		try {
			String jobText = buildStr2Task(content);
			// Replacement happens after wrapping, so ${...} in the content resolves against this
			// project before the child build parses it.
			jobText = getProject().replaceProperties(jobText);
			FileUtils.writeStringToFile(new File(file), jobText);
			Ant ant = (Ant) getProject().createTask("ant");
			ant.setAntfile(file);
			ant.setDir(getProject().getBaseDir());
			ant.setInheritRefs(true);
			ant.perform();
		} catch (Exception e) {
			e.printStackTrace();
			// Keeps only what follows the first "xml:" in the message. For example,
			// "/tmp/JOB-1-7.xml:3: boom" gives "3: boom".
			String[] s = e.getMessage().split("xml:");
			if(s.length>1){
				throw new BuildException(s[1].trim());
			}else{
				throw new BuildException(e.getMessage());
			}
		}finally{
			// Runs on success and on failure, so the temporary file is removed either way.
			new File(file).delete();
		}
	}

	public String buildStr2Task(String content) throws Exception {
		StringBuffer rst = new StringBuffer();
		try {
			String myName = getTaskName();
			rst.append("<?xml version=\"1.0\"?>\n");
			// Plain tasks go into a target named after this task, made the project default, with
			// taskdefs loaded. Content that already holds targets is placed as is, with default
			// "default" and no taskdef.
			if (content.indexOf("<target") < 0) {
				rst.append("<project name=\"P"+this.hashCode()+"\" default=\""+myName+"\">\n");
				rst.append("<taskdef resource=\"com/solvodor/job/task/taskdefs.xml\"/>\n");
				rst.append("\n<target name=\"" + myName + "\">\n");
				rst.append(content);
				rst.append("\n</target>\n");
			} else {
				rst.append("<project name=\"P"+this.hashCode()+"\" default=\"default\">\n");
				rst.append(content);
			}
			rst.append("</project>\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rst.toString();
	}

}
