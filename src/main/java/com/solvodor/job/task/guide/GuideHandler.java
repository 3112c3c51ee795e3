/*
 * Runs an Ant build file as a browser-driven wizard over a DWR script session. antFileRun builds a
 * Project, makes this object its build listener and input handler, and stores the project in the
 * session under "antProject". Each Ant input request becomes a prompt pushed to the browser, and
 * the build thread then polls the project until the reply appears as a user property. Log events
 * go both to log4j and to the browser. After the default target, the targets named in the
 * "nextStep" property run one after another until it names none.
 */
package com.solvodor.job.task.guide;

import com.solvodor.job.util.JobHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.antcontrib.property.Variable;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONString;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.input.InputHandler;
import org.apache.tools.ant.input.InputRequest;
import org.directwebremoting.ScriptSession;
import org.directwebremoting.proxy.dwr.Util;

public class GuideHandler implements BuildListener, InputHandler {

	private Logger log = Logger.getLogger(GuideHandler.class);
	public int sessionMaxIdle = 0;
	public GuideManager guideManager;
	private ScriptSession scriptSession;
	public IDataDictManager dataDictManager;
	
	public GuideHandler(GuideManager guideManager, ScriptSession scriptSession, int sessionMaxIdle) {
		this.guideManager = guideManager;
		dataDictManager = guideManager.getDataDictManager();
		this.scriptSession = scriptSession;
		this.sessionMaxIdle = sessionMaxIdle;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.tools.ant.input.InputHandler#handleInput(org.apache.tools.ant.input.InputRequest)
	 */
	public void handleInput(InputRequest inputrequest) throws BuildException {
		updatePrompt(inputrequest);	
	}
	
	protected void updatePrompt(InputRequest inputRequest) {
		String prompt = inputRequest.getPrompt();
		// Only a JSON prompt with an "items" array is rewritten; any other prompt goes to the
		// browser unchanged.
		if (prompt.startsWith("{")) {
			JSONObject json = JSONObject.fromObject(prompt);
			Object itemsObj = json.get("items");
			if (itemsObj != null && itemsObj instanceof JSONArray) {
				// The project comes from the session attribute set by antFileRun, so this only
				// works while a run is active.
				Project project = (Project) scriptSession.getAttribute("antProject");
				JSONArray items = (JSONArray)itemsObj;
				for (int i = 0; i < items.size(); i++) {
					Object itemObj = items.get(i);
					// Each string item is a data-item name, replaced by its input-field definition
					// with the current property value as the default; non-string items are kept as
					// they are.
					if (itemObj instanceof JSONString || itemObj instanceof String) {
						String defaultValue = project.getProperty(itemObj.toString());
						Map colInfo = dataDictManager.getDataItem(itemObj.toString());
						colInfo = checkReferData(project, itemObj.toString(), colInfo);
						
						String itemString = dataDictManager.getInputFieldDefine(colInfo, "input", defaultValue);
						items.set(i, itemString);
					}
				}
				json.put("items", items);
				prompt = json.toString();
			}
		}
		
		Util util = new Util(scriptSession);
		// The prompt id "R" + hashCode is also the user property that waitResponse polls, so the
		// browser must send its answer back under exactly this name.
		util.addFunctionCall("updatePrompt", "R" + inputRequest.hashCode(), prompt);
		
		waitResponse(inputRequest);
	}
	
	/**
	 * With "city_refer_data" set to "a=Alpha|b", the result is a copy of colInfo with dd_refer
	 * {a=Alpha, b=b} in input order; a blank or missing property returns colInfo itself.
	 */
	private Map checkReferData(Project project, String property, Map colInfo) {
		Map rst = colInfo;
		String referData = project.getProperty(property + "_refer_data");
		if (StringUtils.isBlank(referData)) {
			return rst;
		}
		
		// Copies into a new map so the map returned by the dictionary is not altered.
		rst = new HashMap();
		rst.putAll(colInfo);
		LinkedMap map = new LinkedMap();
		rst.put("dd_refer", map);
		rst.put("dd_referid", "R" + System.currentTimeMillis());
		
		String[] entries = referData.split("\\|");
		for (int i = 0; i < entries.length; i++) {
			String[] pair = entries[i].split("=");
			// An entry without "=" uses its own text as both key and label.
			map.put(pair[0], pair.length > 1 ? pair[1] : pair[0]);
		}	
		return rst;
	}
	
	public void updateLogger(String msgLevel, String msg) {
		Util util = new Util(scriptSession);
		util.addFunctionCall("updateLogger", msgLevel, msg);
	}
	
	/**
	 * 执行ant脚本
	 * @param antFile ant 文件
	 * @param target 要执行的目标
	 * @param paramUrl 参数url格式
	 * @param timeout 超时时间
	 * @param deleteBuildFile 是否删除构造文件
	 * @return 执行结果
	 * @throws Exception 执行发生错误时抛出异常
	 */
	public boolean antFileRun(String antFile, String target, String paramUrl, int timeout, boolean deleteBuildFile) throws Exception {
		File buildFile = null;
		try {
			buildFile = new File(antFile); 

			Project project = new Project();
			// These session attributes let setValue and waitResponse find this run; a new run in
			// the same session replaces them.
			scriptSession.setAttribute("antProject", project);
			scriptSession.setAttribute("guideHandler", this);
			
			project.addReference("scriptSession", scriptSession);
			project.addReference("guide", this);
			project.addReference("ds", this.guideManager.getDataSource());
			project.addBuildListener(this);
			project.setInputHandler(this);
			// init must come before the user properties and the build file are applied to the
			// project.
			project.init();
			
			project.setUserProperty("ant.file", buildFile.getAbsolutePath());

			project.setBasedir(JobHelper.getBaseDir(null));

			Map map = new HashMap();
			map = JobHelper.parseUrl2Map(paramUrl, map, "Task run parameter [{0}] variant [{1}] is null.");

			// Request parameters become user properties before configureProject, so the build file
			// reads them and its own property tasks cannot override them.
			setPropertys(project, map);

			project.initProperties();
			ProjectHelper.configureProject(project, buildFile);

			project.executeTarget(project.getDefaultTarget());
			
			String nextTarget = null;
			// A target chooses its successor by setting nextStep (as a mutable variable). The loop
			// re-reads it after every target and runs it again if it is left unchanged.
			while (true) {
				nextTarget = project.getProperty("nextStep");
				nextTarget = project.replaceProperties(nextTarget);
				if (nextTarget != null && project.getTargets().containsKey(nextTarget)) {
					project.executeTarget(nextTarget);
				} else {
					// A missing, empty or "end" value is a normal stop; any other unknown name is
					// logged before stopping.
					if (nextTarget != null && !"".equals(nextTarget) && !"end".equals(nextTarget)) {
						log.warn("No find target: " + nextTarget);
					}
					break;
				}
			}

			log.info("ant project finished!");

			return true;
		} finally {
			// Runs on failure too, so a temporary build file is removed even when a target throws.
			if (buildFile != null && deleteBuildFile) {
				buildFile.delete();
			}
		}
	}
	
	protected void waitResponse(InputRequest inputRequest) {
		Project project = (Project) scriptSession.getAttribute("antProject");
		
		// 100 polls of 200 ms each give the browser about 20 seconds to answer.
		int timeout = 100;
		// Polling also stops early if the session is invalidated. If no project is stored, the
		// loop is skipped and the timeout branch is not reached.
		while (project != null && timeout > 0 && !scriptSession.isInvalidated()) {
			String rst = project.getUserProperty("R" + inputRequest.hashCode());
			if (rst ==null) {
				try {
					Thread.sleep(1000l / 5l);
					timeout--;
				} catch (InterruptedException e) {
				}
				continue;
			}
			inputRequest.setInput(rst);
			break;
		}
		// On timeout, nextStep is forced to "end" so antFileRun stops after the current target.
		// The project is also removed so that a late setValue shows the timeout message.
		if (timeout <= 0) {
			Variable var = new Variable();
	        var.setProject(project);
	        var.setName("nextStep");
	        var.setValue("end");
	        var.execute();
	        
			scriptSession.removeAttribute("antProject");
			log.warn("wait reponse timeout.");
		}
	}
	
	// 参数赋值
	protected void setPropertys(Project project, Map paraList) {
		// A value may be a plain String or a Map holding "para_value"; a null value becomes an
		// empty string.
		for (Iterator p = paraList.keySet().iterator(); p.hasNext();) {
			String name = (String) p.next();

			Object obj = paraList.get(name);
			String value = null;
			if (obj instanceof Map) {
				Map para = (Map) paraList.get(name);
				value = (String) para.get("para_value");
			} else {
				value = (String) obj;
			}
			value = (value == null ? "" : value);
			project.setUserProperty(name, value);
		}
	}

	public void buildStarted(BuildEvent event) {
		
	}

	public void buildFinished(BuildEvent event) {
		log.warn("Execute Finished!");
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
		// Uses the most specific source available: the task, then the target, then the project.
		Object categoryObject = event.getTask();
		if (categoryObject == null) {
			categoryObject = event.getTarget();
			if (categoryObject == null) {
				categoryObject = event.getProject();
			}
		}
		String name = categoryObject.getClass().getName();
		// For example, org.apache.tools.ant.taskdefs.Echo gives the label "Echo".
		name = name.substring(name.lastIndexOf(".") + 1);
		switch (event.getPriority()) {
		case Project.MSG_ERR:
			updateLogger("error", "[" + name + "] " + event.getMessage());
			log.error("[" + name + "] " + event.getMessage());
			break;
		case Project.MSG_WARN:
			updateLogger("warn", "[" + name + "] " + event.getMessage());
			log.warn("[" + name + "] " + event.getMessage());
			break;
		case Project.MSG_INFO:
			updateLogger("info", "[" + name + "] " + event.getMessage());
			log.info("[" + name + "] " + event.getMessage());
			break;
		case Project.MSG_DEBUG:
			// Debug and verbose messages reach the browser only when log4j debug is enabled for
			// this class.
			if (log.isDebugEnabled()) {
				updateLogger("debug", "[" + name + "] " + event.getMessage());
			}
			log.debug("[" + name + "] " + event.getMessage());
			break;
		case Project.MSG_VERBOSE:
			if (log.isDebugEnabled()) {
				updateLogger("debug", "[" + name + "] " + event.getMessage());
			}
			log.debug("[" + name + "] " + event.getMessage());
			break;
		// Priorities not listed here are reported as errors.
		default:
			updateLogger("error", "[" + name + "] " + event.getMessage());
			log.error("[" + name + "] " + event.getMessage());
		}
	}
}
