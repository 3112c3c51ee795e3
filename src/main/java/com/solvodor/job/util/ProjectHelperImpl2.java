package com.solvodor.job.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.helper.ProjectHelperImpl;

/**
 * ProjectHelperImpl that also reads a build from an InputStream, through a temporary file
 * (the stock helper accepts only File sources).
 */
public class ProjectHelperImpl2 extends ProjectHelperImpl {

	public void parse(Project project, Object source) throws BuildException {
		if (!(source instanceof InputStream)) {
			super.parse(project, source);
			return;
		}
		File tmp = null;
		try {
			tmp = File.createTempFile("build", ".xml");
			FileOutputStream os = new FileOutputStream(tmp);
			try {
				IOUtils.copy((InputStream) source, os);
			} finally {
				os.close();
			}
			super.parse(project, tmp);
		} catch (IOException e) {
			throw new BuildException(e);
		} finally {
			if (tmp != null) tmp.delete();
		}
	}
}
