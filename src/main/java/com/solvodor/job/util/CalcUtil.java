/*
 * Evaluates JavaScript expressions with Rhino against rows read over JDBC and stores each result
 * with a parameterised insert. calc loads expressions as name and source, runs the function
 * scripts once into the shared scope, then binds constants as variables. For each row of the
 * variable query it binds one variable and evaluates every expression, so expressions see the
 * constants, the functions and the variables bound so far. A CalcUtil enters a Rhino context on
 * the creating thread and must be closed on that thread.
 */
package com.solvodor.job.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleDriver;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;

public class CalcUtil {
	private Context context;
	private Scriptable scriptable;
	public CalcUtil(){
		context = new ContextFactory().enterContext();
		scriptable = context.initStandardObjects();
		// Java strings, numbers and booleans then reach scripts as JavaScript primitives rather
		// than wrapped Java objects.
		context.setWrapFactory(new PrimitiveWrapFactory());
	}
	
	public void setVariant(String name,Object value){
		Object val = Context.javaToJS(value, scriptable);
		ScriptableObject.putProperty(scriptable, name, val);
		
	}
	
	/**
	 * Runs a script in the shared scope, so functions and variables it declares stay defined for
	 * later eval calls; name only labels the source in error messages.
	 */
	public Object addStatment(String name,String statment){
		return context.evaluateString(scriptable, statment, name, 1, null);
	}
	
	public Object eval(String statment){
		return context.evaluateString(scriptable, statment, "main", 1, null);
	}
	
	/**
	 * Any exception during evaluation becomes a null result.
	 */
	public Object evalQuietly(String statment){
		try{
			return context.evaluateString(scriptable, statment, "main", 1, null);
		}catch(Exception ex){
			return null;
		}
	}
	
	public void close(){
		Context.exit();
	}
	
	class PrimitiveWrapFactory extends WrapFactory {
		public Object wrap(Context cx, Scriptable scope, Object obj, Class staticType) {
			// A Character becomes a one-character String; other objects get Rhino's default
			// wrapping.
			if (obj instanceof String || obj instanceof Number || obj instanceof Boolean) {
				return obj;
			}else if (obj instanceof Character){
				char[] chars = {((Character)obj).charValue()};
				return new String(chars); 
			}
			return super.wrap(cx, scope, obj, staticType);
		}
	}
	
	/**
	 * Binds the param values to placeholders 1 to n in order. It returns the ResultSet when the
	 * statement yields rows, and otherwise the update count as an Integer, for example 1 for a
	 * one-row insert.
	 */
	public static Object executeSql(Connection con,String sql,Object[] param) throws SQLException{
		Object rst = null;
		PreparedStatement ptmt = null;
		ptmt = con.prepareStatement(sql);
		try{
			for(int i = 0;i<param.length;i++){
				ptmt.setObject(i+1, param[i]);
			}
			if(ptmt.execute()){
				rst = ptmt.getResultSet();
			}
			if(rst==null){
				rst = new Integer(ptmt.getUpdateCount());
			}
		}finally{
			// a ResultSet result keeps its statement open for the caller
			if(!(rst instanceof ResultSet)) ptmt.close();
		}
		return rst;
	}
	
	public static boolean isNotEmpty(String str){
		// Null, empty and whitespace-only strings count as empty.
		if(str==null || str.trim().equals(""))return false;
		return true;
	}
	public static void calc(String constSql, String varSql, String expressionSql, String insertSql, String functionSql) throws Exception{
		Connection conn = null;
		try{
		// Takes the connection from OracleDriver.defaultConnection() and closes it when calc
		// finishes, ignoring errors from close.
		conn = new OracleDriver().defaultConnection();
		calc(constSql,varSql,expressionSql,insertSql,functionSql,conn);
		}finally{
			if(conn!=null) try{conn.close();}catch(Exception e){}
		}
	}
	
	public static void calc(String constSql, String varSql, String expressionSql, String insertSql, String functionSql,Connection conn) throws SQLException{
		CalcUtil calc = null;
		try{
			calc = new CalcUtil();
			// Maps each expression name to its source text; a later row with the same name
			// replaces an earlier one.
			Map expMap = new HashMap();
			if(isNotEmpty(expressionSql)){
				Statement stmt = conn.createStatement();
				ResultSet rst = stmt.executeQuery(expressionSql);
				while(rst.next()){
					expMap.put(rst.getString(1), rst.getObject(2));
				}
				rst.close();
				stmt.close();
			}
			if(isNotEmpty(functionSql)){
				Statement stmt = conn.createStatement();
				ResultSet rst = stmt.executeQuery(functionSql);
				while(rst.next()){
					// Each function row is evaluated once here, so its definitions exist before
					// any expression runs.
					calc.addStatment(rst.getString(1),rst.getString(2));
				}
				rst.close();
				stmt.close();
			}
			if(isNotEmpty(constSql)){
				Statement stmt = conn.createStatement();
				ResultSet rst = stmt.executeQuery(constSql);
				while(rst.next()){
					calc.setVariant(rst.getString(1),rst.getObject(2));
				}
				rst.close();
				stmt.close();
			}
			if(isNotEmpty(varSql)){
				Statement stmt = conn.createStatement();
				ResultSet rst = stmt.executeQuery(varSql);
				// With a three-column query of name, exp and value, exp is the variable name and
				// value its value, while name is copied, so each insert gets (name, expression
				// name, result).
				int colCount = rst.getMetaData().getColumnCount();
				// the last two columns hold the variable name and its value; the leading ones are copied into each result row
				while(rst.next()){
					calc.setVariant(rst.getString(colCount-1), rst.getObject(colCount));
					Iterator it =  expMap.keySet().iterator();
					while(it.hasNext()){
						String name = it.next().toString();
						// Variables bound by earlier rows stay in the scope, so an expression
						// still sees them unless the current row rebinds that name.
						Object obj = calc.eval((String)expMap.get(name));
						List param = new ArrayList();
						for(int i = 1;i<=colCount-2;i++){
							param.add(rst.getObject(i));
						}
						param.add(name);
						param.add(obj);
						if(isNotEmpty(insertSql)){
							// Without insertSql, the result is printed instead of stored.
							executeSql(conn, insertSql, param.toArray());
						}else{
							System.out.println(name +" = "+ (String)expMap.get(name) +" = "+obj.toString());
						}
					}
				}
				rst.close();
				stmt.close();
			}
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}finally{
			// Exits the Rhino context whether or not evaluation failed, ignoring errors from exit.
			if(calc!=null)
				try{
					calc.close();
				}catch (Exception ex1){
				}
		}
	}
	
	/**
	 * Runs calc on a test_calc table, reading constants, variables, expressions and functions by
	 * category and inserting results under category Result.
	 */
	public static void test() throws Exception{
		String constSql = "select name,value from test_calc where category='CONST'";
		String varSql =   "select name,exp,value from test_calc where category='VAR'";
		String expressionSql = "select name,exp from test_calc where category='EXP'";
		String insertSql = "insert into test_calc(category,name,exp,value) values('Result',?,?,?)";
		String functionSql = "select name,exp from test_calc where category='FUNC'";
	    Class.forName("oracle.jdbc.OracleDriver");
	    Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@192.168.99.199:1521:mmsdb","DB_USER","DB_PASSWORD");
		calc(constSql,varSql,expressionSql,insertSql,functionSql,conn);
	}

	public static void main(String[] args) throws Exception{
	}

}
