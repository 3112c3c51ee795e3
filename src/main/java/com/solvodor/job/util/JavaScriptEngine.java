/*
 * Wraps one Rhino context and one scope of standard objects. Java values are put into the scope as
 * variables, and addStatment and eval run script text against that same scope, so functions
 * defined earlier stay callable later. close releases the context. The context is entered on the
 * constructing thread, which is recorded in currentThread, so use and close belong on that thread.
 */
package com.solvodor.job.util;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/* 类名:JavaScriptEngine
 * 功能描述:JavaScript引擎
 */
public class JavaScriptEngine {
	private Context context;
	private Scriptable scriptable;
	public JavaScriptEngine(){
		// enterContext binds the new context to the calling thread until close calls Context.exit.
		context = new ContextFactory().enterContext();
		scriptable = context.initStandardObjects();
		currentThread = Thread.currentThread();
	}
	
	/**
	 * 设置变量值,不加前缀
	 * @param valueMap
	 */
	public void setVariants(Map valueMap){
		setVariants("", valueMap);
	}
	/**
	 * 设置变量值
	 * @param prefix
	 * @param valueMap
	 */
	public void setVariants(String prefix, Map valueMap){
		for(Iterator iter = valueMap.keySet().iterator();iter.hasNext();){
			String name = (String)iter.next();
			// A null key ends the whole loop, so later keys in iteration order are not set.
			if (name == null)return;
			setVariant(prefix + name,valueMap.get(name));
		}
	}
	/**
	 * 设置变量值
	 * @param variants 变量赋值语句。eg:pageURL=http://www.baidu.com/s&roll=7&t=0.2629188814778626&firstquery=0&字段=value...
	 */
	public void setVariants(String variants){
        if(StringUtils.isBlank(variants)){
            return;
        }	    
		String[] vars = variants.split("&");
		for(int i = 0; i<vars.length; i++){
			// Pairs without a value or with a blank name are skipped, and text after a second "="
			// is dropped: "a=b=c" sets a to "b", and "a=" sets nothing.
			String[] var = vars[i].split("=");
			if (var.length < 2 || var[0].trim().length() == 0)continue;
			setVariant(var[0], var[1]);
		}
	}
	
	/**
	 * 功能描述：设置变量值 setVariant
	 * @param name
	 * @param value
	 * @return void
	 */
	public void setVariant(String name, Object value){
		// javaToJS wraps Java objects so scripts can call their methods, as out.println does in
		// the test.
		Object val = Context.javaToJS(value,scriptable);
		ScriptableObject.putProperty(scriptable, name, val);
	}
	
	/**
	 * 功能描述：添加函数 addStatment
	 * @param statment 函数定义语句、或表达式
	 * @return Object
	 */
        public Object addStatment(String name, String statment){
		// name is used as the source name in script error messages.
		return context.evaluateString(scriptable, statment, name, 1, null);
	}
	
	/**
	 * 功能描述：执行语句 eval
	 * @param statment 函数调用语句、脚本表达式
	 * @return String
	 */
	public String eval(String statment){
		Object rst = context.evaluateString(scriptable, statment, "main", 1, null);
		return Context.toString(rst);
	}
	
	public String evalQuietly(String statment){
		try{			
			Object rst = context.evaluateString(scriptable, statment, "main", 1, null);
			return Context.toString(rst);
		}catch (Exception ex) {
			return null;
		}
	}
	
	public void close(){
		Context.exit();
	}
	
	public static void testRegEx(){
		String str = "PreparedStatementCallback; SQL [insert into fuws_codedict(cd_name,cd_remark,cd_category,cd_orderno,cd_code) values(?,?,?,?,?)]; Column 'cd_code' cannot be null; nested exception is com.mysql.jdbc.exceptions.MySQLIntegrityConstraintViolationException: Column 'cd_code2' cannot be null";
		// Group 2 captures the column name. The sample string has two matches, and for each one
		// the whole match, "Column '" and the name are printed.
		Pattern p = Pattern.compile("(Column ')(\\S+)'");
		Matcher m = p.matcher(str);        
		while(m.find()){
			for(int i = 0;i<=m.groupCount();i++){
				System.out.println(m.group(i));
			}
		}
	}
	
	
	/**
	 * 功能描述：测试脚本引擎
	 * @return void
	 */
	public static void testJavaScriptEngine(){
		JavaScriptEngine js = new JavaScriptEngine();
		js.setVariant("out", System.out);
		js.setVariant("测试", null);
		js.setVariant("logger", System.out);
		
		js.addStatment("main", "function main(){return 'aaaa'}");
		
		
		js.addStatment("进位", "function 进位(a){return a+'a'}");
		
		js.eval("out.println('aaa');");
		Object rst = js.eval("main()");
		System.err.println(Context.toString(rst));
		
		js.close();
	}
	
	public Thread currentThread = null;
	
	public static void main(String[] args){
		testJavaScriptEngine();
	}
	
}
