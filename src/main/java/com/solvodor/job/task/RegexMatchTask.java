/*
 * Runs a nested sequential body once for each match of a regular expression in a text, passing the
 * match and its groups to the body as macro attributes. createSequential builds the MacroDef that
 * holds the body, and execute checks that text, regex, param and that body are present before
 * doTheTasks walks the matches. On the first match the MacroDef gets its attribute list, param
 * plus param1..paramN with one per capturing group. doToken then runs one MacroInstance per match,
 * and keepgoing decides whether a failure stops the loop or is counted and reported at the end.
 */
package com.solvodor.job.task;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.MacroDef;
import org.apache.tools.ant.taskdefs.MacroInstance;

//--------------------------------------------------------------------------
/**
 * Runs the embedded sequential once for every match of <code>regex</code>
 * in <code>text</code>. The whole match is passed as the <code>param</code>
 * attribute, each capturing group as <code>param1</code>, <code>param2</code>, ...
 */
public class RegexMatchTask extends Task {
    // Data members.
    private String text;
    private String regex;
    private String param;
    private MacroDef macroDef;
    private int taskCount  = 0;
    private int errorCount = 0;
    /**
     * When true, a failing iteration is logged and counted instead of ending the task, and the
     * task fails after all matches with a summary.
     */
    private boolean  keepgoing = false;

    //-----------------------------------------------------------------------
    // Various setters.
    //-----------------------------------------------------------------------
    public void setText( String text )
    {
        this.text = text;
    }
    public void setRegex( String regex )
    {
        this.regex = regex;
    }
    public void setParam( String param )
    {
        this.param = param;
    }
    public void setKeepgoing( boolean keepgoing )
    {
        this.keepgoing = keepgoing;
    }

    //-----------------------------------------------------------------------
    // Allow embedded sequential.
    //-----------------------------------------------------------------------
    public Object createSequential()
    {
        // Each call replaces the MacroDef, so only the last nested sequential element is kept.
        macroDef  = new MacroDef();
        macroDef.setProject( getProject() );
        return macroDef.createSequential();
    }

    //-----------------------------------------------------------------------
    // Main method of Task, called at runtime when we are to execute.
    //-----------------------------------------------------------------------
    public void execute()
    {
    	 if(text == null || regex == null || param == null )
             throw new BuildException( "You must set text , regex, param" );
         if( macroDef == null )
             throw new BuildException( "You must supply an embedded sequential to perform" );
         doTheTasks();
    }

    //-----------------------------------------------------------------------
    // Execute for one iteration by setting attribute and invoking task.
    //-----------------------------------------------------------------------
    private void doSequentialIteration( List<String> ps )
    {
    	MacroInstance instance = new MacroInstance();
        instance.setProject(getProject());
        instance.setOwningTarget(getOwningTarget());
        instance.setMacroDef(macroDef);
        // Group i goes to param followed by i, matching the attributes declared in doTheTasks;
        // param "v" with two groups gives v, v1 and v2.
        instance.setDynamicAttribute(param.toLowerCase(), ps.get(0));
        for(int i=1;i<ps.size();i++){
        	instance.setDynamicAttribute(param.toLowerCase()+String.valueOf(i), ps.get(i));	
        }
        	instance.execute();
    }

    private void doToken( List<String> ps )
    {
        try
        {
            // taskCount counts every attempted iteration, failed ones included, for the keepgoing
            // summary.
            taskCount++;
            doSequentialIteration( ps );
        }
        catch( BuildException bx )
        {
            if( keepgoing )
            {
                // The log line starts with the whole match so the failing iteration can be told
                // apart.
                log( ps.get(0) + ": " + bx.getMessage(), Project.MSG_ERR );
                errorCount++;
            }
            else
                throw bx;
            
        }
    }
    
    private void doTheTasks(){
    	// The counters are reset so that a task executed more than once reports only the current
    	// run.
    	errorCount = 0;
        taskCount = 0;  
        if(text!=null){
        	Pattern p = Pattern.compile(regex);
        	Matcher m = p.matcher(text);  

        	// When nothing matches, the body never runs and the task succeeds.
        	while (m.find()) {
        		List<String> ps=new ArrayList<String>();
        		ps.add(m.group());
        		
        		for(int i=1;i<=m.groupCount();i++){
        			// A group that took no part in the match is passed as an empty string.
        			ps.add(m.group(i) == null ? "" : m.group(i));
        		}
        		// Attributes are declared only while the MacroDef has none, which is on the first
        		// match; every match of one pattern has the same group count, so those names fit
        		// every later iteration. Example: regex "(\\w)=(\\d)" on "a=1,b=2" declares param,
        		// param1 and param2 once and runs the body twice.
        		if(macroDef.getAttributes().isEmpty()){
        			MacroDef.Attribute attribute=new MacroDef.Attribute();
        			attribute.setName(param);
        			macroDef.addConfiguredAttribute(attribute);
        			for(int i=1;i<ps.size();i++){
        				attribute=new MacroDef.Attribute();
        				attribute.setName(param+String.valueOf(i));
        				macroDef.addConfiguredAttribute(attribute);	
        			}	
        		}
        		doToken(ps);
        	}                 
        }
        // With keepgoing, 2 failures among 5 matches give "Keepgoing execution: 2 of 5 iterations
        // failed."; without keepgoing the first failure has already propagated out of doToken.
        if( keepgoing && errorCount != 0 )
        {
            throw new BuildException( "Keepgoing execution: " + errorCount +
                                      " of " + taskCount + " iterations failed." );
        }
    }
    
    /**
     * Standalone check that prints the matches of a sample pattern and the name and base name of a
     * sample path; the task itself does not call it.
     */
    public static void main(String[] args){

    	Pattern p = Pattern.compile("\\w");
    	Matcher m = p.matcher("a,b,c");  

    	while (m.find()) {
    		System.out.println(m.group());
    		for(int i=1;i<m.groupCount();i++)
    			System.out.println(m.group(i));	
    	}  
    	
    	File f=new File("c:/as/asd.sad.txt");
    	
    	System.out.println(f.getName());
    	System.out.println(FilenameUtils.getBaseName(f.getPath()));

    	
    }

}
