/*
 * Lets an Ant build jump straight to another target of the same project: the target attribute,
 * "step" unless set, is expanded for ${...} properties and that target is executed.
 */
package com.solvodor.job.task.guide;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class CallNextTask extends Task {

	private String target = "step";
	
	public void setTarget(String target) {
		this.target = target;
	}

	
	@Override
	public void execute() throws BuildException {
		if (target == null) {
            throw new BuildException(
                    "target property required");
        }
		
		String targetName = getProject().replaceProperties(target);
        getProject().executeTarget(targetName);
	}

}
