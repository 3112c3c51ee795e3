/*
 * Ant task and condition that evaluates an arithmetic expression whose names are Ant properties.
 * Each name is replaced by its property value, looked up first with a prefix and then bare, and
 * names inside that value are resolved recursively until only literals remain. The text then goes
 * to a JavaScriptEngine. execute either stores one result in output or, when append and prefix are
 * both set, evaluates each expression of inputList (or input) once per comma-separated prefix and
 * appends one formatted piece per result. Names found under the first prefix are cached in
 * expressionVarList, so later prefixes replay the same name tree without regex scanning.
 */
package com.solvodor.job.task;

import com.solvodor.job.util.AntRunner;
import com.solvodor.job.util.JavaScriptEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.condition.Condition;

public class CalcExpressionTask extends Task implements Condition{

	private String input = null;			//单个表达式算术。与inputList只能两者选其一
	private String output = null;			//输出结果
	private String inputList = null;		//多个表达式算术，仅在prefix与append属性存在时有效
	private String errorProperty = null;	//将计算错误的变量所在表达式等信息存储到ant属性中
	/**
	 * Group 1 captures a name that starts with a letter and is followed by one character from the
	 * class (+, -, *, /, ), comma or |). A name at the very end of an expression would not match,
	 * which is why "+0" is appended before scanning.
	 */
	private String varRegexp = "([a-zA-Z][\\w]*)[+|\\-|\\*|/|)|,]";		//用于判断表达式中变量的正则表达式
	private boolean newInstance = false;	//是否强制使用新的JavaScriptEngine会话，默认复用
	private boolean failonerror = false;	//变量计算错误时是否报Exception。如是，则Task立即终止
	private boolean ignoreNullVar = true;	//表达式中包含不存在的变量时是否忽略；不存在的变量均按0计算
	private String statment = "";			//调用JavaScriptEngine时可挂载执行的自定义js内容
	private String nullVars = "";			//表达式中包含的不存在的变量
	private String circleVars = "";			//表达式中包含的出现循环引用的变量
	private boolean hideWarnInfo = false;	//是否隐藏"表达式中包含不存在的变量"这类Warn级日志
	/**
	 * Shared by every instance of this class; jsInstance is the engine used by the current call,
	 * either this shared one or a per-call one.
	 */
	private static JavaScriptEngine js = null;
	private JavaScriptEngine jsInstance = null;
	private String prefix = "";				//Task运行时加载的表达式集合的Property前缀，逗号分隔
	private String append = null;			//如执行了计算，则是否将计算结果append到output对应的property尾部
	private boolean stopCheck = false;		//为true时不再记录不存在及循环引用的变量
	private boolean ignoreReturnZero = false;	//append时是否忽略0，不记入计算结果串中
	
	public void setInputList(String inputList) {
		this.inputList = inputList;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public void setVarRegexp(String varRegexp) {
		this.varRegexp = varRegexp;
	}

	public void setNewInstance(boolean newInstance) {
		this.newInstance = newInstance;
	}

	public void setFailonerror(boolean failonerror) {
		this.failonerror = failonerror;
	}
	
	public void setIgnoreNullVar(boolean ignoreNullVar) {
		this.ignoreNullVar = ignoreNullVar;
	}


	public void setOutput(String output) {
		this.output = output;
	}

	public void setErrorProperty(String errorProperty) {
		this.errorProperty = errorProperty;
	}

	public void setHideWarnInfo(boolean hideWarnInfo) {
		this.hideWarnInfo = hideWarnInfo;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	public void setAppend(String append) {
		this.append = append;
	}
	
	public void setignoreReturnZero(boolean ignoreReturnZero) {
		this.ignoreReturnZero = ignoreReturnZero;
	}

	
	public void addText(String statment) {
		this.statment = statment;
	}
	
	//当计算结果小于0或计算失败时返回false，否则返回true
	@Override
	public boolean eval() throws BuildException {
		try {
			// A result of "0" gives true and "-3" gives false; a parse failure or a BuildException
			// from calc is logged and gives false.
			double d = Double.parseDouble(calc());
			if (d >= 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			log(e.getMessage());
			return false;
		}
	}

	//当append和prefix都存在时，按prefix计算inputList（或input）中的表达式。否则仅计算input属性
	@Override
	public void execute() throws BuildException {
		String result;
		if(StringUtils.isBlank(output)){
			throw new BuildException("property [output] is null.");
		}
		if(StringUtils.isNotBlank(append) && StringUtils.isNotBlank(prefix)){
			if(inputList!=null){
				// Each listed expression runs through calcForPrefix on its own, so inputList
				// "a+b,c" with prefix "x_,y_" appends four pieces to output.
				String[] inputs = inputList.split(",");
				for(int i=0;i<inputs.length;i++){
					// Reset so each listed expression records its own names instead of replaying
					// the previous expression's names, and reports its own missing or circular ones.
					expressionVarList = null;
					stopCheck = false;
					calcForPrefix(inputs[i]);
				}
			}else{
				calcForPrefix(input);
			}
		}else{
			result = calc();
			if(StringUtils.isBlank(append)){
				// Without append the result overwrites output.
				getProject().setUserProperty(output,result);
			}else{
				// With append but no prefix, every "@{result}" in the template is replaced and the
				// text is added after output's current value. A result that is exactly the string
				// "0" adds nothing when ignoreReturnZero is set.
				if(ignoreReturnZero && "0".equals(result)){
				}else{
					result = append.replace("@{result}",result);
					getProject().setUserProperty(output,StringUtils.defaultString(getProject().getProperty(output))+result);
				}
			}
		}
	}
	
	//计算input表达式
	private String calc() throws BuildException {
		if (input == null) {
			throw new BuildException("Expression is null.");
		}
		
		// Once set here, newInstance stays true for this task object, so its later calls also
		// create and close a per-call engine.
		if(!newInstance && js!=null && !Thread.currentThread().equals(js.currentThread)){
			//当前线程不是共享js所属的线程时，改用新的JavaScriptEngine
			newInstance = true;
		}
		
		if(newInstance){
			jsInstance = new JavaScriptEngine();
			// The custom statement is added under the key "custom" on every call, on the shared
			// engine as well.
			jsInstance.addStatment("custom",statment);
		}else{
			if(js == null){
				js = new JavaScriptEngine();
				js.addStatment("custom",statment);
				jsInstance = js;
			}else{
				jsInstance = js;
				js.addStatment("custom",statment);
			}
		}
		
		// Exposes this task and the project to the script as the variables self and project.
		jsInstance.setVariant("self",this);
		jsInstance.setVariant("project",getProject());
			
		String exp = input;
		try{
			nullVars = "";
			circleVars = "";
			// calc resolves names with the first prefix only; an empty prefix splits to one empty
			// string, so lookups then use bare names.
			exp = replaceVariants(prefix.split(",")[0],input);
			// Both lists are built as ",name,name", so a length above 1 means at least one name
			// was recorded, and substring(1) drops the leading comma.
			if (circleVars.length() > 1) {
				circleVars = "circle use var: " + circleVars.substring(1);
				if(errorProperty!=null)getProject().setUserProperty(errorProperty,circleVars);
				// The thrown message is caught below, stored in errorProperty again and rethrown
				// as a BuildException.
				if(failonerror)throw new Exception(circleVars);
				if(!hideWarnInfo)log(circleVars, Project.MSG_ERR);	
			}
			if (nullVars.length() > 1) {
				nullVars = "found null var: " + nullVars.substring(1);
				if(errorProperty!=null)getProject().setUserProperty(errorProperty,nullVars);
				// Missing names abort only when ignoreNullVar is false and failonerror is true;
				// otherwise they are logged, and they count as 0.
				if(!ignoreNullVar && failonerror)throw new Exception(nullVars);
				if(!ignoreNullVar){
					log(nullVars, Project.MSG_ERR);	
				}else{
					if(!hideWarnInfo){
						log(nullVars, Project.MSG_WARN);
					}
				}
			}
			return jsInstance.eval(exp);
		}catch(Exception e){
			if(errorProperty!=null)getProject().setUserProperty(errorProperty,e.getMessage());
			throw new BuildException("calc [" + exp + "] error: " + e.getMessage());
		}finally{
			// Only a per-call engine is closed; the shared engine stays open for later calls.
			if(newInstance){
				jsInstance.close();
				jsInstance = null;
			}
		}
	}

	//按prefix中的每个前缀计算表达式，结果追加到output
	private String calcForPrefix(String inputExp) throws BuildException {
		
		if (inputExp == null) {
			throw new BuildException("Expression is null.");
		}
		
		if(!newInstance && js!=null && !Thread.currentThread().equals(js.currentThread)){
			//当前线程不是共享js所属的线程时，改用新的JavaScriptEngine
			newInstance = true;
		}
		
		if(newInstance){
			jsInstance = new JavaScriptEngine();
			jsInstance.addStatment("custom",statment);
		}else{
			if(js == null){
				js = new JavaScriptEngine();
				js.addStatment("custom",statment);
				jsInstance = js;
			}else{
				jsInstance = js;
				js.addStatment("custom",statment);
			}
		}
		
		jsInstance.setVariant("self",this);
		jsInstance.setVariant("project",getProject());
			
		String exp = inputExp;
		try{
			nullVars = "";
			circleVars = "";
			String[] ps = prefix.split(",");
			// Name discovery and the null or circular checks happen only under the first prefix,
			// ps[0].
			exp = replaceVariants(ps[0],inputExp);
			if (circleVars.length() > 1) {
				circleVars = "circle use var: " + circleVars.substring(1);
				if(errorProperty!=null)getProject().setUserProperty(errorProperty,circleVars);
				if(failonerror)throw new Exception(circleVars);
				if(!hideWarnInfo)log(circleVars, Project.MSG_ERR);	
			}
			if (nullVars.length() > 1) {
				nullVars = "found null var: " + nullVars.substring(1);
				if(errorProperty!=null)getProject().setUserProperty(errorProperty,nullVars);
				if(!ignoreNullVar && failonerror)throw new Exception(nullVars);
				if(!ignoreNullVar){
					log(nullVars, Project.MSG_ERR);	
				}else{
					if(!hideWarnInfo){
						log(nullVars, Project.MSG_WARN);
					}
				}
			}
			// From here on getVariant records no null or circular names, so only the first prefix
			// reports them. The next expression of inputList resets stopCheck.
			stopCheck = true;
			String result = jsInstance.eval(exp);
			
			// Starts output as an empty string when absent, so the buffer below always has text to
			// extend.
			if(getProject().getProperty(output) == null)getProject().setProperty(output,"");
			StringBuffer outputString = new StringBuffer(getProject().getProperty(output));
			// "@{input}" is replaced with the raw expression, then per prefix "@{result}" and
			// "@{prefix}". Example: append "@{prefix}@{input}=@{result};", prefix "x_,y_", input
			// "a+b", x_a=1, y_a=5, b=2 gives "x_a+b=3;y_a+b=7;".
			String appendOK = append.replace("@{input}",inputExp);
			if(ignoreReturnZero && "0".equals(result)){
			}else{
				result = appendOK.replace("@{result}",result);
				result = result.replace("@{prefix}", ps[0]);
				outputString.append(result);
			}
			
			// Later prefixes replay the names cached under the first one, with stopCheck already
			// true.
			for(int i=1;i<ps.length;i++){
				exp = replaceVariants(ps[i],inputExp);
				result = jsInstance.eval(exp);
				if(ignoreReturnZero && "0".equals(result)){
				}else{
					result = appendOK.replace("@{result}",result);
					result = result.replace("@{prefix}", ps[i]);
					outputString.append(result);
				}
			}
			getProject().setUserProperty(output,outputString.toString());
			return "";
		}catch(Exception e){
			// With no message the stack trace is printed and errorProperty is left unchanged.
			if(e.getMessage()==null){
				e.printStackTrace();
			}else if(errorProperty!=null)getProject().setUserProperty(errorProperty,e.getMessage());
			throw new BuildException("calc [" + exp + "] error: " + e.getMessage());
		}finally{
			if(newInstance){
				jsInstance.close();
				jsInstance = null;
			}
		}
	}

	/**
	 * A null value makes the next replaceVariants call rebuild the list by regex scanning; execute
	 * resets it before each expression of inputList.
	 */
	private List expressionVarList = null;	//如inputList与prefix都存在的情况下，在首个表达式计算时记录表达式中出现的所有variant，供后续计算复用
											//本list交替记录变量名及其子变量列表
	
	//基于表达式exp，用基于绝对变量名计算出variant的方式替换所有variant
	private String replaceVariants(String varPrefix, String exp) {
		String variantValue;
		
		// The "+0" lets a trailing name match varRegexp; the last two characters are cut off again
		// before returning.
		String rst = exp + "+0";
		if(expressionVarList==null){
			expressionVarList = new ArrayList();

			Pattern pattern = Pattern.compile(varRegexp);
			boolean hasVariant = true;					//如果所有variant都已计算出结果，则退出
			Map vars = new HashMap();
			/*
			以下遍历需要计算包含多级关联的variant。例如variant1计算得到variant2，variant3；variant2计算得某个特定值

				vars记录当前递归路径上的变量名，用于发现循环引用。离开时删除相关变量名，确保其可以被再次使用
			 */
			while (hasVariant) {
				// Each pass rescans the text after substitution and the loop ends after a pass
				// that finds no names. The matcher reads the text as it was before the pass, so a
				// name that occurs twice is resolved and recorded twice.
				hasVariant = false; // 假设是没有variant了

				Matcher m = pattern.matcher(rst);
				while (m.find()) {
					String varName;
					
					varName = m.group(1);
					
					expressionVarList.add(varName);
					List list = new ArrayList();
					expressionVarList.add(list);

					variantValue = getVariant(varPrefix, varName, pattern, vars,list);
					
					// Non-negative numbers go in bare; anything else is parenthesized, so with b =
					// "-2" the expression "a*b" becomes "a*(-2)" and with b = "c+d" precedence is
					// kept.
					if(!variantValue.startsWith("-") && NumberUtils.isNumber(variantValue)){	//负数或非数字结果加括号替换
						rst = replaceName(rst, varName, variantValue);
					}else{
						rst = replaceName(rst, varName, "(" + variantValue + ")");
					}
					hasVariant = true; // 假设还有variant没计算
				}
			}
		
		}else{
			// Replay mode: names and their child lists are read in recorded order, and getVariant
			// gets no pattern or path map.
			int i = 0;
			while(i < expressionVarList.size()){
				String varName = (String)expressionVarList.get(i++);
				List list = (List)expressionVarList.get(i++);
				variantValue = getVariant(varPrefix, varName, null, null,list);

				if(!variantValue.startsWith("-") && NumberUtils.isNumber(variantValue)){	//负数或非数字结果加括号替换
					rst = replaceName(rst, varName, variantValue);
				}else{
					rst = replaceName(rst, varName, "(" + variantValue + ")");
				}
			}
		}
		return rst.substring(0,rst.length()-2);
	}

	//只替换完整的变量名（前后均无\w），a不会替换ab或x_a中的a
	static String replaceName(String text, String name, String value) {
		// Replaces only whole names, so replacing "a" with "5" in "a+ab+x_a" gives "5+ab+x_a". The
		// name is quoted, and the value is passed through quoteReplacement so that "$" or "\" in
		// it stays literal.
		return text.replaceAll("(?<!\\w)" + Pattern.quote(name) + "(?!\\w)", Matcher.quoteReplacement(value));
	}

	//获得与变量名相对应的可用变量值
	private String getVariant(String varPrefix, String varName, Pattern pattern, Map vars, List varList) {
		String varValue;
		// Example: with prefix "x_" and name "a", property "x_a" is used if set, otherwise "a".
		varValue = getProject().getProperty(varPrefix + varName);	//首先获得事先指定前缀的变量值
		if (varValue == null) {
			varValue = getProject().getProperty(varName);			//再获得指定名字的变量值
		}

		if (varValue == null) {
			// A missing name counts as 0; "a+zz" with zz unset records ",zz" unless stopCheck is
			// true.
			if(!stopCheck)nullVars = nullVars + "," + varName;
			return "0";											//如果Project变量中没找到，就按照0值来处理了
		}
		
		// A non-null pattern means discovery mode, where names are found by regex and recorded
		// into varList; null means replay from varList.
		if(pattern!=null){
			
			//其中的变量可能有更深一级的variant，递归计算
			vars.put(varName, null);								//对当前过程的一整个循环迭代，将本变量名保存入vars中
			Matcher m = pattern.matcher(varValue + "+0");
			//使用vars，是为确保不产生循环递归调用所造成的栈溢出
			while (m.find()) {
				String n = m.group(1);
				if (!vars.containsKey(n)) {
					varList.add(n);
					List list = new ArrayList();
					varList.add(list);
					String v = getVariant(varPrefix, n, pattern, vars,list);
					if(!v.startsWith("-") && NumberUtils.isNumber(varValue)){
						varValue = replaceName(varValue, n, v);
					}else{
						varValue = replaceName(varValue, n, "(" + v + ")");
					}
				} else {
					//诞生循环迭代体
					if(!stopCheck)circleVars = circleVars + "," + n;
					// A name already on the path counts as 0. Example: a = "b+1" and b = "a*2"
					// record circle "a", and a resolves to "(0*2)+1".
					varValue = replaceName(varValue, n, "0");
				}
			}
			// Removing the name lets it appear again in a sibling branch, so with a = "b+c" and c
			// = "b*2", b is not reported as circular.
			vars.remove(varName);									//离开该循环迭代体
		}else{
			int i = 0;
			// The names come from the tree recorded under the first prefix, not from a scan of
			// this prefix's values.
			while(i < varList.size()){
				String n = (String)varList.get(i++);
				List list = (List)varList.get(i++);
				String v = getVariant(varPrefix, n, pattern, vars,list);
				if(!v.startsWith("-") && NumberUtils.isNumber(varValue)){
					varValue = replaceName(varValue, n, v);
				}else{
					varValue = replaceName(varValue, n, "(" + v + ")");
				}
			}
		}
		
		if(varValue.endsWith("+0")){
			return varValue.substring(0,varValue.length()-2);
		}else{
			return varValue;
		}
	}
	

	public static void main(String [] args)throws Exception{
		AntRunner.run("d:/test_ant/Ant_KPI_Calc_20110901.xml","效率测试3","",0,false);
	}

}
