package com.solvodor.job.task;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

import com.solvodor.job.util.JobHelper;
import com.solvodor.job.util.ProjectHelper3;

/**
 * Runs Ant content the way the scheduler runs a task row's job_content: wrapped by
 * JobHelper.saveTask2BuildFile2 (target after the taskdef of taskdefs.xml) and parsed from a
 * stream by ProjectHelper3. Messages up to info level are kept in the "test.log" reference.
 */
public class AntJobs {

	public static Project run(File baseDir, String content) throws Exception {
		Map task = new HashMap();
		task.put("task_name", "job");
		task.put("job_content", content);
		String build = JobHelper.saveTask2BuildFile2(task);
		Project project = new Project();
		final StringBuffer log = new StringBuffer();
		project.addBuildListener(new BuildListener() {
			public void messageLogged(BuildEvent e) {
				if (e.getPriority() <= Project.MSG_INFO) log.append(e.getMessage()).append('\n');
			}
			public void buildStarted(BuildEvent e) {}
			public void buildFinished(BuildEvent e) {}
			public void targetStarted(BuildEvent e) {}
			public void targetFinished(BuildEvent e) {}
			public void taskStarted(BuildEvent e) {}
			public void taskFinished(BuildEvent e) {}
		});
		project.addReference("test.log", log);
		project.init();
		project.setBaseDir(baseDir);
		new ProjectHelper3().parse(project, new ByteArrayInputStream(build.getBytes("UTF-8")));
		project.executeTarget(project.getDefaultTarget());
		return project;
	}

	public static String log(Project project) {
		return project.getReference("test.log").toString();
	}
}
