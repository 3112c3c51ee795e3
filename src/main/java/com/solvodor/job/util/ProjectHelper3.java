/*
 * Lets Ant parse a build given as an InputStream. Other sources go to the stock ProjectHelper2
 * parse. A stream is fed to a namespace-aware JAXP reader whose content, entity, error and DTD
 * callbacks are all the given root handler. Parse failures come back as BuildException.
 */
package com.solvodor.job.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Location;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.helper.ProjectHelper2;
import org.apache.tools.ant.util.JAXPUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * ProjectHelper2 that also reads a build from an InputStream (the build is kept in memory).
 */
public class ProjectHelper3 extends ProjectHelper2 {

	public void parse(Project project, Object source, RootHandler handler) throws BuildException {
		if (!(source instanceof InputStream)) {
			super.parse(project, source, handler);
			return;
		}
		try {
			XMLReader parser = JAXPUtils.getNamespaceXMLReader();
			parser.setContentHandler(handler);
			parser.setEntityResolver(handler);
			parser.setErrorHandler(handler);
			parser.setDTDHandler(handler);
			parser.parse(new InputSource((InputStream) source));
		} catch (SAXParseException exc) {
			Location location = new Location(exc.getSystemId(), exc.getLineNumber(), exc.getColumnNumber());
			Throwable t = exc.getException();
			// A BuildException thrown inside a handler arrives wrapped; rethrowing it unwrapped
			// keeps Ant's own message and location.
			if (t instanceof BuildException) {
				throw (BuildException) t;
			}
			throw new BuildException(exc.getMessage(), t == null ? exc : t, location);
		} catch (SAXException exc) {
			Throwable t = exc.getException();
			if (t instanceof BuildException) {
				throw (BuildException) t;
			}
			throw new BuildException(exc.getMessage(), t == null ? exc : t);
		} catch (IOException exc) {
			throw new BuildException("Error reading project file: " + exc.getMessage(), exc);
		}
	}
}
