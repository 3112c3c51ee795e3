/*
 * Ant task and condition that evaluates one input expression with one optional name prefix: names
 * are replaced by property values, resolved recursively, and the resulting text is run by a
 * JavaScriptEngine. Both eval and execute call initJSEngine before calc, since calc uses the
 * jsInstance it sets. Unlike CalcExpressionTask it rescans by regex on every call and keeps no
 * name cache, and it reuses that class's whole-name replaceName. calc stores the result in output,
 * or appends it through the append template, and returns the stored text.
 */
package com.solvodor.job.task;

import com.solvodor.job.util.JavaScriptEngine;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.condition.Condition;

public class CalcExpressionTask2 extends Task implements Condition{

	private String input = null;			//单个表达式算术
	private String output = null;			//输出结果
	private String errorProperty = null;	//将计算错误的变量所在表达式等信息存储到ant属性中
	private String varRegexp = "([a-zA-Z][\\w]*)[+|\\-|\\*|/|)|,]";		//用于判断表达式中变量的正则表达式
	private boolean newInstance = false;	//是否强制使用新的JavaScriptEngine会话，默认复用
	private boolean failonerror = false;	//变量计算错误时是否报Exception。如是，则Task立即终止
	private boolean ignoreNullVar = true;	//表达式中包含不存在的变量时是否忽略；不存在的变量均按0计算
	private String statment = "";			//调用JavaScriptEngine时可挂载执行的自定义js内容
	private String nullVars = "";			//表达式中包含的不存在的变量
	private String circleVars = "";			//表达式中包含的出现循环引用的变量
	private boolean hideWarnInfo = false;	//是否隐藏"表达式中包含不存在的变量"这类Warn级日志
	/**
	 * Shared by all instances of this class; it is separate from the engine in CalcExpressionTask.
	 */
	private static JavaScriptEngine js = null;
	private JavaScriptEngine jsInstance = null;
	/**
	 * The prefix is used whole: with "x_", name "a" is looked up as "x_a" first, then as "a".
	 */
	private String prefix = "";				//表达式的可选变量名前缀
	private String append = null;			//如执行了计算，则是否将计算结果append到output对应的property尾部
	/**
	 * calc sets this to true and never resets it, so later calc calls on the same object record no
	 * missing or circular names.
	 */
	private boolean stopCheck = false;		//为true时不再记录不存在及循环引用的变量
	private boolean ignoreReturnZero = false;	//append时是否忽略0，不记入计算结果串中
	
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
			// calc does not pick an engine itself, so eval prepares one first, as execute does.
			initJSEngine();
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

	//初始化JavaScriptEngine后计算input表达式，出错时附带调用栈信息
	@Override
	public void execute() throws BuildException {
		// output is required here, though eval does not check it.
		if(StringUtils.isBlank(output))throw new BuildException("property [output] is null.");
        try{
            initJSEngine();
            calc();
        }catch(Exception e){
            // The rethrown message carries the original message followed by one "at" line per
            // stack frame.
            StringBuffer sb = new StringBuffer(e.getMessage());
            StackTraceElement[] elements = e.getStackTrace();
            for(int i=0;i<elements.length;i++){
                sb.append("\n\tat " + elements[i] );
            }
            throw new BuildException(sb.toString());
        }
	}
	
	//计算input表达式，并写入output
	public String calc() {
		String exp = input;
		try{
			nullVars = "";
			circleVars = "";
			exp = replaceVariants(prefix,input);
			// Both lists are built as ",name,name", so a length above 1 means at least one name,
			// and substring(1) drops the leading comma.
			if (circleVars.length() > 1) {
				circleVars = "circle use var: " + circleVars.substring(1);
				if(errorProperty!=null)getProject().setUserProperty(errorProperty,circleVars);
				if(failonerror)throw new Exception(circleVars);
				if(!hideWarnInfo)log(circleVars, Project.MSG_ERR);	
			}
			if (nullVars.length() > 1) {
				nullVars = "found null var: " + nullVars.substring(1);
				if(errorProperty!=null)getProject().setUserProperty(errorProperty,nullVars);
				// Missing names abort only when ignoreNullVar is false and failonerror is true;
				// otherwise they count as 0 and are only logged.
				if(!ignoreNullVar && failonerror)throw new Exception(nullVars);
				if(!ignoreNullVar){
					log(nullVars, Project.MSG_ERR);	
				}else{
					if(!hideWarnInfo){
						log(nullVars, Project.MSG_WARN);
					}
				}
			}
			stopCheck = true;
			String result = jsInstance.eval(exp);
			// Without append the result overwrites output.
			if(StringUtils.isBlank(append)){
				getProject().setUserProperty(output,result);
			}else{
				if(ignoreReturnZero && "0".equals(result)){
				}else{
					// Every "@{result}" is replaced. With append "@{result}," an output of "1,"
					// and a result of 2, output becomes "1,2,", and result now holds the formatted
					// text that calc returns.
					result = StringUtils.replace(append,"@{result}",result);
					getProject().setUserProperty(output,StringUtils.defaultString(getProject().getProperty(output))+result);
				}
			}
			return result;
			
		}catch(Exception e){
			if(errorProperty!=null)getProject().setUserProperty(errorProperty,e.getMessage());
			throw new BuildException("calc [" + exp + "] error: " + e.getMessage());
		}finally{
			// Only a per-call engine is closed; the shared one stays open.
			if(newInstance){
				jsInstance.close();
				jsInstance = null;
			}
		}
	}

	//基于表达式exp，用基于绝对变量名计算出variant的方式替换所有variant
	private String replaceVariants(String varPrefix, String exp) {
		String variantValue;
		
		// The "+0" lets a trailing name match varRegexp and is cut off at the end.
		String rst = exp + "+0";
		
		Pattern pattern = Pattern.compile(varRegexp);
		boolean hasVariant = true;					//如果所有variant都已计算出结果，则退出
		Map vars = new HashMap();
		/*
		以下遍历需要计算包含多级关联的variant。例如variant1计算得到variant2，variant3；variant2计算得某个特定值

			vars记录当前递归路径上的变量名，用于发现循环引用。离开时删除相关变量名，确保其可以被再次使用
		 */
		while (hasVariant) {
			hasVariant = false; // 假设是没有variant了

			// Each pass rescans the substituted text; the loop ends after a pass that finds no
			// names.
			Matcher m = pattern.matcher(rst);
			while (m.find()) {
				String varName;
				
				varName = m.group(1);

				variantValue = getVariant(varPrefix, varName, pattern, vars);
				// Non-negative numbers go in bare; negatives and expressions are parenthesized, so
				// with b = "-2" the expression "a*b" becomes "a*(-2)".
				if(!variantValue.startsWith("-") && NumberUtils.isNumber(variantValue)){	//负数或非数字结果加括号替换
					rst = CalcExpressionTask.replaceName(rst, varName, variantValue);
				}else{
					rst = CalcExpressionTask.replaceName(rst, varName, "(" + variantValue + ")");
				}
				hasVariant = true; // 假设还有variant没计算
			}
		}
		return rst.substring(0,rst.length()-2);
	}

	//获得与变量名相对应的可用变量值
	private String getVariant(String varPrefix, String varName, Pattern pattern, Map vars) {
		String varValue;
		varValue = getProject().getProperty(varPrefix + varName);	//首先获得事先指定前缀的变量值
		if(varValue==null)varValue = getProject().getProperty(varName);			//再获得指定名字的变量值
		
		if (varValue == null) {
			// A missing name counts as 0 and is recorded unless stopCheck is true.
			if(!stopCheck)nullVars = nullVars + "," + varName;
			return "0";											//如果Project变量中没找到，就按照0值来处理了
		}
		
		//其中的变量可能有更深一级的variant，递归计算
		vars.put(varName, null);								//对当前过程的一整个循环迭代，将本变量名保存入vars中
		// The "+0" lets a name at the end of the value match the pattern.
		Matcher m = pattern.matcher(varValue + "+0");
		//使用vars，是为确保不产生循环递归调用所造成的栈溢出
		while (m.find()) {
			String n = m.group(1);
			if (!vars.containsKey(n)) {
				String v = getVariant(varPrefix, n, pattern, vars);
				if(!v.startsWith("-") && NumberUtils.isNumber(varValue)){
					varValue = CalcExpressionTask.replaceName(varValue, n, v);
				}else{
					varValue = CalcExpressionTask.replaceName(varValue, n, "(" + v + ")");
				}
			} else {
				//诞生循环迭代体
				if(!stopCheck)circleVars = circleVars + "," + n;
				// A name already on the path counts as 0. Example: a = "b+1" and b = "a*2" record
				// circle "a", and a resolves to "(0*2)+1".
				varValue = CalcExpressionTask.replaceName(varValue, n, "0");
			}
		}
		// Removing the name lets it appear again in a sibling branch without being reported as
		// circular.
		vars.remove(varName);									//离开该循环迭代体
		if(varValue.endsWith("+0")){
			return varValue.substring(0,varValue.length()-2);
		}else{
			return varValue;
		}
	}
	
	/**
	 * Needs input to be set. It reuses the shared engine on its own thread; on any other thread,
	 * or with newInstance, it builds a per-call engine. Either way it adds the custom statement
	 * and binds self and project.
	 */
	private void initJSEngine() throws BuildException{
		if (input == null) {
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
	}

}
