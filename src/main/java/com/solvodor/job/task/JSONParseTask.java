/*
 * Flattens a JSON document into Ant user properties named by dotted paths, and runs nested tasks
 * against those values. `parseJsonString` picks an array or object root. `parseJsonObject` and
 * `parseJsonArray` recurse into each other, and every leaf value goes through `outputKeyValue`,
 * which applies the path filter and the prefix. Nested tasks run once after a root object is
 * flattened and once after each element of any array. Properties are shared project state and are
 * never cleared, so values written for one element stay visible until a later element overwrites
 * them.
 */
package com.solvodor.job.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;

/**  
  * 单层嵌套或数组,嵌套多个task  
  */
public class JSONParseTask extends Task implements TaskContainer {

	// 定义任务列表
	private Vector<Task> nestedTasks = new Vector<Task>();

	// 主要变量
	private String json;
	private String prefix = "";
	private String path = "";
	/**
	 * Set only by `setPath` when the path ends in "$total"; it adds a "name.$total" count beside
	 * every flattened name.
	 */
	private boolean isTotal = false;
	private boolean keepgoing = false;
	/**
	 * Full dotted names whose array or object values are written as JSON text instead of being
	 * flattened.
	 */
	private List<String> stopList = new ArrayList<String>();

	public void setJson(String json) {
		this.json = json;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	// 接受startwith属性但不使用
	public void setStartwith(String startWith) {
		
	}

	public void setPath(String path) {
		// "$total" alone turns on counts with no path filter; "a.b.$total" turns on counts and
		// keeps only names starting with "a.b".
		if(path.equals("$total")){
			this.isTotal = true;
			this.path = "";
		}else if(path.endsWith(".$total")){
			this.isTotal = true;
			this.path = path.replace(".$total", "");
		}else{
			this.path = path;
		}
	}

	public void setKeepgoing(boolean keepgoing) {
		this.keepgoing = keepgoing;
	}

	public void setStop(String stop){
		// Blank entries are skipped, so "a,,b" gives two stop names.
		String s[] = stop.split(",");
		for(int i=0;i<s.length;i++){
			if(StringUtils.isNotBlank(s[i])){
				stopList.add(s[i]);
			}
		}
	}
	@Override
	public void execute() {
		parseJsonString();
	}

	private void parseJsonString() {
		if(StringUtils.isBlank(json)){
			return;
		}
		json = json.trim();
		if(json.startsWith("[")){
			// Elements of a root array are read with `getJSONObject`, so each element must be an
			// object.
			JSONArray ja = JSONArray.fromObject(json);
			this.parseJsonArray("",ja);
		}else{
			JSONObject js = JSONObject.fromObject(json);
			this.parseJsonObject("", js, true);
		}
	}

	private void parseJsonArray(String namePrefix, JSONArray ja) {
		if(this.isTotal){
			if(StringUtils.isBlank(namePrefix)){
				// A root array's count goes to "$total"; a nested one, e.g. "z3.b1", goes to
				// "z3.b1.$total".
				this.outputKeyValue("$total", String.valueOf(ja.size()));
			}else{
				this.outputKeyValue(namePrefix+".$total", String.valueOf(ja.size()));
			}
		}
		for (int i = 0; i < ja.size(); i++) {
			// Every element is flattened under the same prefix with no index, so for "b1" element
			// 0 writes "z3.b1.c1" and element 1 writes "z3.b1.c2", and shared keys are
			// overwritten.
			this.parseJsonObject(namePrefix, ja.getJSONObject(i), false);
			try {
				doTask();
			} catch (Exception e) {
				// With `keepgoing`, a failed run of the nested tasks is logged as a warning and
				// the next element proceeds. Otherwise only the message is rethrown.
				if(!keepgoing){
					throw new BuildException(e.getMessage());
				}else{
					log(e.getMessage(),Project.MSG_WARN);
				}
			}
		}
	}

	private void parseJsonObject(String namePrefix, JSONObject jsonObject, boolean isDoTask) {
		JSONArray ja = jsonObject.names();
		String prefixStr = StringUtils.isBlank(namePrefix) ? "" : namePrefix
				+ ".";
		for (int i = 0; i < ja.size(); i++) {
			String name = ja.getString(i);
			Object val = jsonObject.get(name);
			int total = 0;
			// A stopped array or object falls through to the last branch, so it is output as JSON
			// text with a count of 1.
			if (val instanceof JSONArray && this.stopList.indexOf(prefixStr+name)<0) {
				this.parseJsonArray(prefixStr + name, (JSONArray) val);
				total = ((JSONArray) val).size();
			} else if (val instanceof JSONObject && this.stopList.indexOf(prefixStr+name)<0) {
				this.parseJsonObject(prefixStr + name, (JSONObject) val, false);
				// Counts are keys for objects, elements for arrays, 0 for null and 1 for any other
				// value.
				total = ((JSONObject) val).size();
			}else if (val instanceof JSONNull ) {
				this.outputKeyValue(prefixStr + name, "");
				total = 0;
			} else {
				this.outputKeyValue(prefixStr + name, val.toString());
				total = 1;
			}
			if(isTotal){
				this.outputKeyValue(prefixStr + name + ".$total", String.valueOf(total));
			}
		}
		if (isDoTask) {
			doTask();
		}
	}

	private void outputKeyValue(String name, String value) {
		if (this.getProject() != null) {
			// The path filter is a plain prefix match on the name before `prefix` is added, so
			// path "z3.b" also matches "z3.b1".
			if(StringUtils.isBlank(this.path) || name.startsWith(this.path)){
				if (StringUtils.isBlank(this.prefix)) {
					this.getProject().setUserProperty(name, value);
				} else {
					this.getProject().setUserProperty(this.prefix + name, value);
				}
			}
		} else {
			// Without a project, as in `main`, pairs are printed and the path filter is not
			// applied.
			System.out.println(this.prefix + name + "=" + value);
		}
	}

	/**
	 * 执行任务
	 */
	public void doTask() {
		Iterator<Task> i = nestedTasks.iterator();
		while (i.hasNext()) {
			Task task = i.next();
			// The same task instances run in the order they were added, once per run.
			task.perform();
		}
	}

	public void addTask(Task task) {
		// 将每个task加入集合中
		nestedTasks.add(task);
	}

	public static void main(String args[]) throws Exception {
		JSONParseTask task = new JSONParseTask();
		task.setJson("{'z1':1,'z2':1,'z3':{'a1':12,'b1':[{'c1':'123'},{'c2':'123'}]}}");
		task.setPrefix("z3.b1");
		task.execute();
	}
}
