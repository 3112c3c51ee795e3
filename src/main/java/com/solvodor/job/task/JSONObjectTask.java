/*
 * Stores JSON text in an Ant user property under `name`, in one of three ways: replace the
 * property, add elements to an array it holds, or add one object to an array it holds. `execute`
 * picks the mode from `unset` and `append`. `getJSONObject` reads an existing property back and
 * parses it as an array or an object by its first non-blank character. `replaceVariant` walks a
 * parsed object, replacing "${!name}" values with the JSON held in property `name` and expanding
 * other strings through the project. Every mode writes back with `setUserProperty`, so later tasks
 * using the same name build on earlier ones.
 */
package com.solvodor.job.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvodor.job.task.variable.VariablesTask;

import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class JSONObjectTask extends Task {

	private String name;
	/**
	 * Defaults to empty so that `execute` sees a blank body when neither the attribute nor nested
	 * text is given.
	 */
	private String value = "";
	private String append = "";
	private boolean unset = false;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setAppend(String append) {
		this.append = append;
	}
	
	public void setUnset(boolean unset){
		this.unset = unset;
	}

	/**
	 * Nested text and the value attribute share one field, so whichever is set last wins.
	 */
	public void addText(String text) {
		this.value = text;
	}

	public void execute() {
		// Unsetting goes through the project's "var" task, so that task name must be defined as a
		// `VariablesTask` for the cast to succeed.
		if(unset){
			VariablesTask var = (VariablesTask)getProject().createTask("var");
			var.setName(name);
			var.setUnset(true);
			var.perform();
			return;
		}
		// With a blank body, replace mode clears the property to "". The two append modes leave an
		// existing array untouched.
		if (StringUtils.isBlank(value)) {
			if (!"array".equals(append) && !"object".equals(append)) {
				getProject().setUserProperty(name, "");
			}
			return;
		}
		if ("array".equals(append)) {
			// Array mode expands ${...} over the whole text before parsing, unlike the object
			// modes, so "${!...}" has no special meaning here.
			JSONArray array = JSONArray.parseArray(getProject().replaceProperties(value));
			Object obj = this.getJSONObject(name);
			// A property that is missing, blank, holds an object, or fails to parse is dropped and
			// a new array is started; e.g. property "[1]" with body "[2,3]" becomes "[1,2,3]".
			if (obj != null && obj instanceof JSONArray) {
				((JSONArray) obj).addAll(array);
			} else {
				obj = new JSONArray();
				((JSONArray) obj).addAll(array);
			}
			getProject().setUserProperty(name, ((JSONArray) obj).toString());
		} else if ("object".equals(append)) {
			// The whole parsed object becomes a single element, so the two "object" runs on "c" in
			// `main` leave a two-element array.
			JSONObject json = this.replaceVariant(JSONObject.parseObject(value));
			Object obj = this.getJSONObject(name);
			if (obj != null && obj instanceof JSONArray) {
				((JSONArray) obj).add(json);
			} else {
				obj = new JSONArray();
				((JSONArray) obj).add(json);
			}
			getProject().setUserProperty(name, ((JSONArray) obj).toString());
		} else {
			// Replace mode overwrites the property with the expanded object; any previous content
			// is lost.
			JSONObject json = this
					.replaceVariant(JSONObject.parseObject(value));
			getProject().setUserProperty(name, json.toString());
		}
	}

	/**
	 * Returns null when the property is missing, blank, starts with neither bracket, or fails to
	 * parse; a parse failure is only logged as a warning.
	 */
	public Object getJSONObject(String pName) {
		String pValue = getProject().getUserProperty(pName);
		Object obj = null;
		try {
			if (StringUtils.isNotBlank(pValue)) {
				if(pValue.trim().startsWith("[")){
					obj = JSONArray.parse(pValue);
				}else if(pValue.trim().startsWith("{")){
					obj = JSONObject.parse(pValue);
				}
			}
		} catch (Exception e) {
			getProject().log( e.getMessage(), Project.MSG_WARN);
		}
		return obj;
	}

	/**
	 * Changes `json` in place and returns it. Values inside arrays, numbers and booleans are left
	 * as they are.
	 */
	public JSONObject replaceVariant(JSONObject json) {
		JSONObject rst = json;
		Set<String> keys = rst.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			Object val = rst.get(key);
			if(val instanceof String && val.toString().startsWith("${!")){
				// Strips the leading "${!" and the final character, so "${!a}" yields the property
				// name "a".
				String pName = val.toString().substring(3,val.toString().length()-1);
				Object obj = this.getJSONObject(pName);
				// A missing or unparsable reference becomes "". Otherwise the parsed JSON itself
				// is embedded, not its text.
				val =  obj == null ? "":obj;
				
				rst.put(key, val);
			}else if(val instanceof String){
				rst.put(key, getProject().replaceProperties(val.toString()));
			}else if(val instanceof JSONObject){
				rst.put(key, this.replaceVariant((JSONObject)val));
			}
			
		}
		return rst;
	}

	/**
	 * Builds "a", expands it into "b" as JSON and as text, appends two objects to "c", then prints
	 * "d", whose "x4" holds the two-element array from "c".
	 */
	public static void main(String args[]) throws Exception {
		Project prj = new Project();
		prj.initProperties();

		JSONObjectTask task = new JSONObjectTask();
		task.setProject(prj);
		task.addText("{'z1':1,'z2':1,'z3':{'a1':12,'b1':[{'c1':'123'},{'c2':'123'}]}}");
		task.setName("a");
		task.execute();
		
		JSONObjectTask task2 = new JSONObjectTask();
		task2.setProject(prj);
		task2.addText("{'x1':1,'x2':'${!a}','x3':'${a}'}");
		task2.setName("b");
		task2.execute();
		
		JSONObjectTask task3 = new JSONObjectTask();
		task3.setProject(prj);
		task3.setAppend("object");
		task3.addText("{'z1':1,'z2':1,'z3':{'a1':12,'b1':[{'c1':'123'},{'c2':'123'}]}}");
		task3.setName("c");		
		task3.execute();
		
		JSONObjectTask task4 = new JSONObjectTask();
		task4.setProject(prj);
		task4.setAppend("object");
		task4.addText("{'x1':1,'x2':'2','x3':'3'}");
		task4.setName("c");		
		task4.execute();
		
		JSONObjectTask task5 = new JSONObjectTask();
		task5.setProject(prj);
		task5.addText("{'x4':'${!c}'}");
		task5.setName("d");
		task5.execute();
		
		System.out.println(task2.getProject().getUserProperty("d"));
	}
}
