/*
 * Registers a JavaScript-backed arithmetic evaluator under an Ant reference id. `calc2` later
 * evaluates `input` with its variables bound to project property values. `execute` picks an engine
 * (the static shared one, or a private one when the shared one belongs to another thread), loads
 * the nested `statment` text, binds "self" and "project", and collects variable names from `input`
 * by regex. `calc2` relies on `jsInstance` and `vars`, so it must run after `execute`. As a
 * `Condition`, the task always evaluates to false.
 */
package com.solvodor.job.task;

import com.solvodor.job.util.JavaScriptEngine;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.condition.Condition;

/**
 * Math expression evaluation:
 * Evaluates a data expression, mostly based on variables, e.g x/y-9.
 * as the variable resolution is based on properties,
 * set them using the &lt;property&gt; tag.
 * 
 */
public class MathExpressionTask extends Task implements Condition {
    /**
     * input expression
     */
	private String input = null;

	private String errorProperty = null;
    /**
     * the default regular expression for the variable Pattern
     */
    private final static String PATTERN = "([a-zA-Z][\\w]*)[+|\\-|\\*|/|)|,]";
    private String varRegexp = PATTERN;
    
    /**
     * Once true for this task, it stays true on later runs.
     */
    private boolean newInstance = false;
    
    private String statment = "";
    /**
     * The engine is shared by all instances; each task adds its own text to it.
     */
    private static JavaScriptEngine js = null;
    
    private JavaScriptEngine jsInstance = null;
    
    /**
     * Distinct variable names found in `input`; `calc2` binds each of them before every
     * evaluation.
     */
    private Set vars = new HashSet();
    
    private boolean hadParseVars = false;
    
    private String id = null;
    
    public void setInput(String input){
    	this.input = input;
    }
    
    public void setVarRegexp(String varRegexp) {
        this.varRegexp = varRegexp;
    }
    
    public void setId(String id){
    	this.id = id;
    }
    
    public void addText(String statment){
    	this.statment = statment;
    }

    public void execute() throws BuildException {
        // validate input
        if (input == null) {
        	throw new BuildException("Expression is null.");
        }
        
        // the shared engine belongs to another thread: use a private one
        if(!newInstance && js != null && !Thread.currentThread().equals(js.currentThread)){
        	newInstance = true;
        }
        
        if(newInstance){
        	this.jsInstance = new JavaScriptEngine();
        	this.jsInstance.addStatment("custom", statment);
        }else{
        	if(js == null){
                js = new JavaScriptEngine();
                js.addStatment("custom", statment);
                this.jsInstance = js;
        	}else{
        		this.jsInstance = js;
        		js.addStatment("custom", statment);
        	}
        }
        // Rebinding "self" and "project" on a shared engine points them at whichever task ran
        // `execute` last.
        this.jsInstance.setVariant("self", this);
        this.jsInstance.setVariant("project", this.getProject());
        if(!hadParseVars){
        	parse(Pattern.compile(varRegexp));
        }
        // Stores this task under `id` so that it can be looked up later to call `calc2`.
        this.getProject().addReference(this.id, this);
	}
    
    public String calc2() throws BuildException {
    	String exp = this.input;
        try {
           Iterator it = this.vars.iterator();
           while(it.hasNext()){
        	   String varName = (String)it.next();
        	   // A missing property counts as 0 and values are parsed as float; e.g. x="6" with y
        	   // unset binds x=6.0 and y=0.0. Non-numeric text throws and is handled below.
        	   String varValue = this.getProject().getProperty(varName);
        	   if(varValue == null){
        		   varValue = "0";
        	   }
        	   this.jsInstance.setVariant(varName, Float.parseFloat(varValue));
           }
           return this.jsInstance.eval(exp);
        } catch (Exception e) {
        	// When `errorProperty` is set, the message is saved there before the failure is
        	// rethrown.
        	if(errorProperty != null){
        		this.getProject().setUserProperty(errorProperty, e.getMessage());
        	}
            throw new BuildException("calc [" + exp + "] error: " + e.getMessage());
        } 
    }

    private void parse(Pattern pattern) {
        // The pattern needs an operator, ")" or "," after a name, so "+0" lets a trailing name
        // match; e.g. "x/y-9" yields x and y. Names followed by "(" are skipped, so "max(a,b)"
        // yields only a and b.
        Matcher m = pattern.matcher(input + "+0");

       
        while (m.find()) {
            String n = m.group(1);
            if(!this.vars.contains(n)){
            	this.vars.add(n);
            }
        }
    }

	public boolean eval() throws BuildException {
		return false;
	}
}
