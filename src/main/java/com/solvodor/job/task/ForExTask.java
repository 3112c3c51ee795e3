/*
 * Runs an embedded sequential body once per item, passing the item as the attribute named by
 * param. Items come in turn from a delimited list, an inclusive begin..end integer range, the
 * absolute paths of nested paths, filesets and dirsets, and added maps, collections or iterators.
 * execute validates the settings, then doTheTasks feeds each item to doToken. doToken either runs
 * a MacroInstance at once or, in parallel mode, queues it on a Parallel task that is performed
 * after all items are queued. When depend is set, list items instead go through doTheDependTasks,
 * which starts only ready items and records them in a project-wide table.
 */
package com.solvodor.job.task;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.MacroDef;
import org.apache.tools.ant.taskdefs.MacroInstance;
import org.apache.tools.ant.taskdefs.Parallel;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

public class ForExTask extends Task {
	/**
	 * Property-name template in which @{param} is replaced by a token; a non-blank value of the
	 * resulting property marks that token finished.
	 */
	private String depend = null;
	/**
	 * When set, a prerequisite counts as met only if its flag property equals this value trimmed;
	 * when null, any non-blank value counts.
	 */
	private String dependValue = null;
	/**
	 * Tokens started by doTheDependTasks and not yet seen finished, shared with other instances
	 * through the project reference ant.forex.runnings.
	 */
	private Hashtable runnings = null;
	/**
	 * Names of user properties that doTheDependTasks fills with its counts and lists; each one is
	 * skipped while null.
	 */
	private String retCount = null;
	private String retWaitCount = null;
	private String retRunningCount = null;
	private String retFinishCount = null;
	private String retWaitDepends=null;
	private String retRunnings = null;
	/**
	 * Flag properties found unmet during the latest scheduling pass, each recorded once, in the
	 * order found.
	 */
	private List waitDependList; 
	/**
	 * Property-name template resolved per token to a sort key; tokens with higher keys start
	 * first.
	 */
	private String priority = null;


	/**
	 * Blank values are ignored, so the field keeps its earlier value or null; the other ret*,
	 * dependValue and priority setters below behave the same way.
	 */
	public void setDepend(String depend) {
		if (depend == null || depend.trim().length() == 0) {
			return;
		}
		this.depend = depend;
	}

	public void setDependValue(String dependValue) {
		if (dependValue == null || dependValue.trim().length() == 0) {
			return;
		}
		this.dependValue = dependValue;
	}

	public void setRetCount(String retCount) {
		if (retCount == null || retCount.trim().length() == 0) {
			return;
		}
		this.retCount = retCount;
	}

	public void setRetFinishCount(String retFinishCount) {
		if (retFinishCount == null || retFinishCount.trim().length() == 0) {
			return;
		}
		this.retFinishCount = retFinishCount;
	}

	public void setRetRunningCount(String retRunningCount) {
		if (retRunningCount == null || retRunningCount.trim().length() == 0) {
			return;
		}
		this.retRunningCount = retRunningCount;
	}

	public void setRetWaitCount(String retWaitCount) {
		if (retWaitCount == null || retWaitCount.trim().length() == 0) {
			return;
		}
		this.retWaitCount = retWaitCount;
	}

	public void setRetWaitDepends(String retWaitDepends) {
		if (retWaitDepends == null || retWaitDepends.trim().length() == 0) {
			return;
		}
		this.retWaitDepends = retWaitDepends;
	}
	
	public void setRetRunnings(String retRunnings) {
		if (retRunnings == null || retRunnings.trim().length() == 0) {
			return;
		}
		this.retRunnings = retRunnings;
	}

	public void setPriority(String priority) {
		if (priority == null || priority.trim().length() == 0) {
			return;
		}
		this.priority = priority;
	}
	
	private String list;

	private String param;

	/**
	 * Used as a StringTokenizer delimiter set, so each character splits on its own (",;" splits on
	 * either), and adjacent delimiters yield no empty token.
	 */
	private String delimiter = ",";

	private Path currPath;

	private boolean trim;

	private boolean keepgoing = false;

	private MacroDef macroDef;

	/**
	 * Sources added through add(Map), add(Collection), add(Iterator) and add(Object), drained
	 * after the list, range and path items.
	 */
	private List hasIterators = new ArrayList();
	private boolean parallel = false;

	/**
	 * Null leaves Parallel at its own default and gives the depend scheduler Integer.MAX_VALUE
	 * slots.
	 */
	private Integer threadCount;

	private Parallel parallelTasks;

	private int begin = 0;
	/**
	 * Null disables the range; when set, end itself is included.
	 */
	private Integer end = null;
	private int step = 1;

	/**
	 * Iterations attempted and failed in the current doTheTasks run, reset at its start and
	 * reported in the keepgoing summary.
	 */
	private int taskCount = 0;

	private int errorCount = 0;

	/**
	 * Property names for the token count and the 1-based current index; set only on the plain list
	 * path, and ignored while blank.
	 */
	private String paramCount = "";

	private String paramIndex = "";

	public void setParallel(boolean parallel) {
		this.parallel = parallel;
	}

	public void setThreadCount(int threadCount) {
		if (threadCount < 1) {
			throw new BuildException("Illegal value for threadCount "
					+ threadCount + " it should be > 0");
		}
		this.threadCount = new Integer(threadCount);
	}

	public void setTrim(boolean trim) {
		this.trim = trim;
	}

	public void setKeepgoing(boolean keepgoing) {
		this.keepgoing = keepgoing;
	}

	public void setList(String list) {
		this.list = list;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public void setParam(String param) {
		this.param = param;
	}

	/**
	 * Lazily creates the one Path that nested paths, filesets and dirsets all append to.
	 */
	private Path getOrCreatePath() {
		if (currPath == null) {
			currPath = new Path(getProject());
		}
		return currPath;
	}

	public void addConfigured(org.apache.tools.ant.types.Path path) {
		getOrCreatePath().append(path);
	}

	public void addConfiguredPath(Path path) {
		addConfigured(path);
	}

	/**
	 * Each call replaces macroDef, so only the last nested sequential is run; holding the body as
	 * a MacroDef lets every item run it as a fresh MacroInstance.
	 */
	public Object createSequential() {
		macroDef = new MacroDef();
		macroDef.setProject(getProject());
		return macroDef.createSequential();
	}

	public void setBegin(int begin) {
		this.begin = begin;
	}

	public void setEnd(Integer end) {
		this.end = end;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public void execute() {
		if (parallel) {
			// Created before validation so that doSequentialIteration can queue into it.
			parallelTasks = (Parallel) getProject().createTask("parallel");
			if (threadCount != null) {
				parallelTasks.setThreadCount(threadCount);
			}
		}

		if (list == null && currPath == null && hasIterators.size() == 0
				&& end == null) {
			throw new BuildException(
					"You must have a list or path or sequence to iterate through");
		}
		if (param == null) {
			throw new BuildException(
					"You must supply a property name to set on each iteration in param");
		}
		if (macroDef == null) {
			throw new BuildException(
					"You must supply an embedded sequential to perform");
		}
		// The range direction must match the sign of step: begin 5, end 5 needs a negative step
		// and then runs 5 once, while begin 0, end 3, step -1 is rejected.
		if (end != null) {
			int iEnd = end.intValue();
			if (step == 0) {
				throw new BuildException("step cannot be 0");
			}
			if ((iEnd > begin) && (step < 0)) {
				throw new BuildException("end > begin, step needs to be > 0");
			}
			if ((iEnd <= begin) && (step > 0)) {
				throw new BuildException("end <= begin, step needs to be < 0");
			}
		}

		// Iteration failures, including the keepgoing summary, are logged at error level here and
		// fail the build.
		try {
			doTheTasks();
			// In parallel mode doToken only queued instances, so their failures surface here from
			// perform rather than through doToken's keepgoing handling.
			if (parallel) {
				parallelTasks.perform();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			log(e.getMessage(),Project.MSG_ERR);
			throw e;
		}
	}

	private void doSequentialIteration(String val) {
		MacroInstance instance = new MacroInstance();
		instance.setProject(getProject());
		instance.setOwningTarget(getOwningTarget());
		instance.setMacroDef(macroDef);
		// Lowercased to match the attribute added in doTheTasks, since MacroDef stores attribute
		// names in lower case.
		instance.setDynamicAttribute(param.toLowerCase(), val);
		if (!parallel) {
			instance.execute();
		} else {
			parallelTasks.addTask(instance);
		}
	}

	private void doToken(String tok) {
		try {
			// Counted before running, so the keepgoing summary reports failures out of all
			// attempted items.
			taskCount++;
			doSequentialIteration(tok);
		} catch (BuildException bx) {
			if (!keepgoing) {
				throw bx;
			} else {
				log(tok + ": " + bx.getMessage(), Project.MSG_ERR);
				errorCount++;
			}
		}
	}
	
	/**
	 * The property named by tok itself lists tok's prerequisites, split by delimiter. For each
	 * prerequisite s, the flag is depend with @{param} replaced by s: depend done.@{x}, param x
	 * and property b = a make b wait on property done.a. Returns false at the first unmet
	 * prerequisite, so later ones are neither checked nor recorded in waitDependList.
	 */
	private   boolean isDependOk(String tok){
		
    	String depends = getProject().getProperty(tok);
		if (depends == null || depends.trim().length()==0) {
			return true;
		}

		StringTokenizer st = new StringTokenizer(depends,delimiter);
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s.trim().length()==0) continue;
	        String dependFlag = StringUtils.replace(depend,"@{"+param+"}", s);
			if (dependValue == null){
				if(StringUtils.isBlank(getProject().getProperty(dependFlag))){
					if(!waitDependList.contains(dependFlag)){
						waitDependList.add(dependFlag);
					}
					return false;
				}
			}else if(!dependValue.trim().equals(getProject().getProperty(dependFlag))){
				if(!waitDependList.contains(dependFlag)){
					waitDependList.add(dependFlag);
				}
				
				return false;				
			}				
		}	
		return true;
	}
	
	/**
	 * Lazily binds runnings to the project-wide table, creating and registering it on first use,
	 * so every instance in the project shares one set. With setFlag, a token not yet present is
	 * marked as started; the result tells whether it was present before the call.
	 */
	private   boolean isRunning(String tok,boolean setFlag){
		if (runnings == null) {
			if( getProject().getReference("ant.forex.runnings") != null){
				runnings =(Hashtable)getProject().getReference("ant.forex.runnings");				
			}else{
				runnings = new Hashtable();	
				getProject().getReferences().put("ant.forex.runnings",runnings);
			}
		}
		
		if(runnings.containsKey(tok)){
			return true;
		}else{
			if(setFlag){
				runnings.put(tok,"ok");
			}
			return false;
		}	
	}	
	
	/**
	 * Depend-mode scheduler. threadCount is the slot budget; unset, every ready token starts. The
	 * first pass counts finished tokens and drops them from runnings, and each unfinished running
	 * token takes up a slot.
	 */
	private void doTheDependTasks() {
		// Slots left for new tokens. It can fall below zero when more tokens are still running
		// than threadCount allows, and then nothing new starts.
		int runCount=threadCount==null?Integer.MAX_VALUE:threadCount.intValue();
		int running = 0;
		int finishCount=0;	
		isRunning("",false);	//先载入项目共用的runnings表，第一轮才能移除已完成的令牌
		StringTokenizer st = new StringTokenizer(list,delimiter);
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			if (trim) {
				tok = tok.trim();
			}
			// Tokens still beginning with ${ come from unexpanded properties and are skipped.
			if (tok.startsWith("${"))continue;				
	        String dependFlag = StringUtils.replace(depend,"@{"+param+"}", tok);			
			if(StringUtils.isBlank(getProject().getProperty(dependFlag))){
				if(isRunning(tok,false)){
					runCount--;
					running++;
				}
				continue;
			}else{
				finishCount++;
				if (runnings != null) {
					runnings.remove(tok);
				}				
			}

		}		
		// Without a priority every key is the same padding, so a HashSet gives no order; with one,
		// a TreeSet sorts by the padded key and then by token name.
		Set canRunTaskSet = null;
		if(StringUtils.isBlank( priority )){
			canRunTaskSet = new HashSet();
		}else{
			canRunTaskSet = new TreeSet();		
		}
		
		int count = 0;
		int waitCount = 0;
		waitDependList = new ArrayList();
		st = new StringTokenizer(list,delimiter);
		while (st.hasMoreTokens()) {
			// Counted before the ${ check, so retCount includes skipped tokens as well as finished
			// and running ones.
			count++;
			String tok = st.nextToken();
			if (trim) {
				tok = tok.trim();
			}
			if (tok.startsWith("${"))continue;		
			
	        String dependFlag = StringUtils.replace(depend,"@{"+param+"}", tok);
			if(StringUtils.isNotBlank(getProject().getProperty(dependFlag))){
				continue;
			}
			// A token becomes a candidate only if it is unfinished, not already running, and all
			// its prerequisites are met.
			if(isRunning(tok,false))continue;
				
			if(!isDependOk(tok))continue;
			
			addTask2Set(canRunTaskSet,tok);
				
		}
		String[] tasks = (String[])canRunTaskSet.toArray(new String[]{});
		// Walks the sorted keys from the end, so the highest key starts first and ties go to the
		// later token name; ready tokens beyond the free slots only add to waitCount.
		for(int i=tasks.length-1;i>=0;i--){
			String tok = tasks[i].substring(100);
			if(runCount>0){
				// Marked running before doToken, so the token stays in runnings even if its body
				// fails, until a later pass sees its flag set.
				isRunning(tok,true);
				doToken(tok);
				runCount--;
				running++;
			}else{
				waitCount++;
			}
		}		

		if (retCount != null) {
			getProject().setUserProperty(retCount, count + "");
		}
		if (retFinishCount != null) {
			getProject().setUserProperty(retFinishCount, finishCount + "");
		}
		if (retWaitCount != null) {
			getProject().setUserProperty(retWaitCount, waitCount + "");
		}
		if (retRunningCount != null) {
			getProject().setUserProperty(retRunningCount, running + "");
		}
		if(retWaitDepends != null ){
			StringBuffer waitDepends = new StringBuffer();
			for(int i=0;i<waitDependList.size();i++){
				// Each name is followed by the delimiter, so a non-empty value ends with one.
				waitDepends.append(((String)waitDependList.get(i))+delimiter);
			}
			getProject().setUserProperty(retWaitDepends,  waitDepends.toString());
		}
		
		// Lists every token in the shared table, including ones started by earlier runs, joined by
		// the delimiter string; an empty table yields an empty value.
		if (retRunnings != null&& runnings != null) {
			StringBuffer rs = new StringBuffer();
			String[] rjs = (String[])runnings.keySet().toArray(new String[0]);
			for(int i=0;i<rjs.length;i++){		
				rs.append(delimiter);
				rs.append(rjs[i]);			
			}
			if(rs.toString().length()>delimiter.length()){
				getProject().setUserProperty(retRunnings, rs.toString().substring(delimiter.length()));
			}else{
				getProject().setUserProperty(retRunnings, "");
			}
		}
	}	
	
	/**
	 * Puts a 100-character key in front of the token name, which doTheDependTasks strips with
	 * substring(100). The priority value is right-aligned in spaces and cut to its last 100
	 * characters, so non-negative integers sort numerically: 5 becomes 99 spaces then 5, 10
	 * becomes 98 spaces then 10, and 10 sorts higher. A missing priority property gives an
	 * all-space key.
	 */
	private void addTask2Set(Set taskSet,String taskName ){
		
		if(StringUtils.isBlank( priority )){
			taskSet.add(StringUtils.repeat(" ",100)+taskName);
		}else{
			String p = StringUtils.replace( priority, "@{"+param+"}", taskName);
			p = getProject().getProperty(p);
			if (p== null){
				p="";
			}
			p =StringUtils.repeat(" ",100)+ p;
	    	taskSet.add(StringUtils.right(p,100)+taskName);
		}		
	}

	private void doTheTasks() {
		errorCount = 0;
		taskCount = 0;


		// A body declared without attributes gets one named by param, so doSequentialIteration
		// always has an attribute to set.
		if (macroDef.getAttributes().isEmpty()) {
			MacroDef.Attribute attribute = new MacroDef.Attribute();
			attribute.setName(param);
			macroDef.addConfiguredAttribute(attribute);
		}

		if (list != null) {
			if (depend == null) {
				StringTokenizer st = new StringTokenizer(list, delimiter);
				// countTokens is taken before iterating and before trimming; paramIndex is set,
				// counting from 1, just before each token runs.
				if (StringUtils.isNotBlank(paramCount)) {
					getProject().setUserProperty(paramCount,
							String.valueOf(st.countTokens()));
				}
				int i = 0;
				while (st.hasMoreTokens()) {
					if (StringUtils.isNotBlank(this.paramIndex)) {
						getProject().setUserProperty(paramIndex,
								String.valueOf(++i));
					}
					String tok = st.nextToken();
					if (trim) {
						tok = tok.trim();
					}
					doToken(tok);
	
				}				
			}else{
				doTheDependTasks();
			}
	
		}

		// Inclusive bounds: begin 0, end 4, step 2 gives 0, 2, 4; begin 3, end 1, step -1 gives 3,
		// 2, 1.
		if (end != null) {
			int iEnd = end.intValue();
			if (step > 0) {
				for (int i = begin; i < (iEnd + 1); i += step) {
					doToken(i + "");
				}
			} else {
				for (int i = begin; i > (iEnd - 1); i += step) {
					doToken(i + "");
				}
			}
		}
		String[] pathElements = new String[0];
		if (currPath != null) {
			pathElements = currPath.list();
		}
		// Path elements are resolved to absolute file names before being passed as items.
		for (int i = 0; i < pathElements.length; i++) {
			File nextFile = new File(pathElements[i]);
			doToken(nextFile.getAbsolutePath());
		}

		for (Iterator i = hasIterators.iterator(); i.hasNext();) {
			for (Iterator it = ((HasIterator) i.next()).iterator(); it
					.hasNext();) {
				doToken(it.next().toString());
			}
		}
		// With keepgoing, failures are logged per item in doToken and reported together here, only
		// after every source has been walked.
		if (keepgoing && (errorCount != 0)) {
			throw new BuildException("Keepgoing execution: " + errorCount
					+ " of " + taskCount + " iterations failed.");
		}
	}

	private interface HasIterator {
		Iterator iterator();
	}

	public void add(Map map) {
		hasIterators.add(new MapIterator(map));
	}

	public void add(FileSet fileset) {
		getOrCreatePath().addFileset(fileset);
	}

	public void addFileSet(FileSet fileset) {
		add(fileset);
	}

	public void add(DirSet dirset) {
		getOrCreatePath().addDirset(dirset);
	}

	public void addDirSet(DirSet dirset) {
		add(dirset);
	}

	public void add(Collection collection) {
		hasIterators.add(new ReflectIterator(collection));
	}

	public void add(Iterator iterator) {
		hasIterators.add(new IteratorIterator(iterator));
	}

	public void add(Object obj) {
		hasIterators.add(new ReflectIterator(obj));
	}

	/**
	 * Looks up a public no-argument iterator method when the object is added, so an unsuitable
	 * object fails at configuration time; each iterator call invokes that method afresh.
	 */
	private static class ReflectIterator implements HasIterator {
		private Object obj;

		private Method method;

		public ReflectIterator(Object obj) {
			this.obj = obj;
			try {
				method = obj.getClass().getMethod("iterator");
			} catch (Throwable t) {
				throw new BuildException("Invalid type " + obj.getClass()
						+ " used in For task, it does"
						+ " not have a public iterator method");
			}
		}

		public Iterator iterator() {
			try {
				return (Iterator) method.invoke(obj);
			} catch (Throwable t) {
				throw new BuildException(t);
			}
		}
	}

	/**
	 * Iterates the map's values; keys are not passed as items.
	 */
	private static class MapIterator implements HasIterator {
		private Map map;

		public MapIterator(Map map) {
			this.map = map;
		}

		public Iterator iterator() {
			return map.values().iterator();
		}
	}

	/**
	 * Returns the same iterator on every call, so its items are available only once.
	 */
	private static class IteratorIterator implements HasIterator {
		private Iterator iterator;

		public IteratorIterator(Iterator iterator) {
			this.iterator = iterator;
		}

		public Iterator iterator() {
			return iterator;
		}
	}

	public void setParamCount(String paramCount) {
		this.paramCount = paramCount;
	}

	public void setParamIndex(String paramIndex) {
		this.paramIndex = paramIndex;
	}

}
