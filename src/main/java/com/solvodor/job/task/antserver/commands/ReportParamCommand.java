/*
 * Antserver command with no parameters and no effect: validation accepts anything, and execute
 * returns false without reading its content.
 */
package com.solvodor.job.task.antserver.commands;

import java.io.InputStream;

import net.sf.antcontrib.antserver.Command;
import net.sf.antcontrib.antserver.commands.AbstractCommand;

import org.apache.tools.ant.Project;

public class ReportParamCommand
    extends AbstractCommand
    implements Command
{
    private static final long serialVersionUID = 1L;
    
    public ReportParamCommand() {
    }

    public void validate( Project project )
    {
    }

    public boolean execute( Project project, long contentLength, InputStream content ) throws Throwable
    {
        return false;
    }

}
