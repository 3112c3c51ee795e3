/*
 * Provides the browser-facing entry points reached through DWR. start maps a guide id to an Ant
 * file under the web root and runs it with a new GuideHandler on the calling thread. setValue
 * writes the browser's answers into the running project found in the script session, which ends
 * the handler's polling for that prompt. The data-dictionary manager is built lazily from the
 * configured data source.
 */
package com.solvodor.job.task.guide;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import net.sf.antcontrib.property.Variable;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.directwebremoting.ScriptSession;
import org.directwebremoting.WebContextFactory;
import org.directwebremoting.proxy.dwr.Util;

public class GuideManager {
	private Logger log = Logger.getLogger(GuideManager.class);
	private IDataDictManager dataDictManager = null;
	private DataSource dataSource = null;
	
	public IDataDictManager getDataDictManager() {
		// Created on first use with the current data source, so setDataSource must be called
		// before this.
		if (this.dataDictManager == null) {
			this.dataDictManager = new DataDictManager(this.dataSource);
		}
		return this.dataDictManager;
	}
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	public DataSource getDataSource() {
		return this.dataSource;
	}
	
	public void start(String guideId, String paramUrl, HttpServletRequest request) throws Exception {
		GuideHandler guideHandler = null;
		try {
			ScriptSession scriptSession = WebContextFactory.get().getScriptSession();
			int sessionMaxIdle = WebContextFactory.get().getSession().getMaxInactiveInterval();
			guideHandler = new GuideHandler(this, scriptSession, sessionMaxIdle);
			String baseDir = request.getSession().getServletContext().getRealPath("/");
			// For example, guide id "wizard/setup" resolves to "<webroot>/wizard/setup.xml"; an id
			// containing ".." that escapes the web root is rejected.
			String antFile = request.getSession().getServletContext().getRealPath("/" + guideId + ".xml");
			if (baseDir != null && antFile != null && !isWithinDir(baseDir, antFile)) {
				throw new IllegalArgumentException("Invalid guide id: " + guideId);
			}
			guideHandler.antFileRun(antFile, "default", paramUrl, 0, false);
		} catch (Exception e) {
			if (guideHandler != null) {
				guideHandler.updateLogger("error", e.getMessage());
			}
			e.printStackTrace();
		}
	}
	
	public void setValue(String property, String value, HttpServletRequest request) {
		ScriptSession scriptSession = WebContextFactory.get().getScriptSession();
		Project project = (Project) scriptSession.getAttribute("antProject");
		if (project != null) {
			// Each key of a JSON answer is also set as a separate, overwritable project variable.
			if (value != null && value.startsWith("{")) {
				try {
					JSONObject json = JSONObject.fromObject(value);
					Iterator<String> it = json.keys();
					while (it.hasNext()) {
						String key = it.next();
						String val = json.getString(key);
						setVariable(project,key, val);
					}
				} catch (Exception e) {
					log.error("Parse json object error: " + e.getMessage());
				}
			}
			// The raw answer is stored under the prompt's property name, which is the key
			// waitResponse polls.
			project.setUserProperty(property, value);
		} else {
			// No stored project means the wizard timed out or was never started.
			Util util = new Util(scriptSession);
			util.addFunctionCall("showMessage", "对话超时！请重新开始！", true);
		}
	}
	
	private static boolean isWithinDir(String baseDir, String path) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// The trailing separator stops "/app" from matching a sibling path such as "/app2/x.xml".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	
	private void setVariable(Project project, String property, String value) {
		Variable var = new Variable();
        var.setProject(project);
        var.setName(property);
        var.setValue(value);
        var.execute();
	}
}
