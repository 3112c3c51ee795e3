/*
 * Antserver command that copies user properties between the two ends of a connection. execute
 * selects properties, serializes them as one HashMap into baos and records its byte size. respond
 * reads that map from the incoming stream and sets each entry as a user property. Selection starts
 * from all user properties, or only those whose keys match match when it is set. includes then
 * adds named properties and excludes removes keys.
 */
package com.solvodor.job.task.antserver.commands;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import net.sf.antcontrib.antserver.Command;
import net.sf.antcontrib.antserver.commands.AbstractCommand;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.RegularExpression;
import org.apache.tools.ant.util.regexp.Regexp;

public class SyncPropertiesCommand
    extends AbstractCommand
    implements Command
{
	private static final long serialVersionUID = 892798471614194102L;
	private long contentLength = 0;
	private String includes;
	private RegularExpression matchObject;
	private String excludes;
	private String match;
	private ByteArrayOutputStream baos;
	/**
	 * Separator for includes and excludes, comma by default; split treats it as a regular
	 * expression.
	 */
	private char delim = ',';
	private boolean caseSensitive = true;
    
    public long getResponseContentLength()
    {
        return this.contentLength;
    }

    public InputStream getReponseContentStream() throws IOException
    {
    	return new ByteArrayInputStream( this.baos.toByteArray() );
    }

    public boolean respond( Project project, long contentLength, InputStream contentStream ) throws IOException
    {
		try {
			ObjectInputStream ois = new ObjectInputStream( contentStream ) {
				protected Class resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// Deserialization accepts only HashMap and String classes; anything else fails
					// with InvalidClassException before its class is loaded.
					if ( !HashMap.class.getName().equals(name) && !String.class.getName().equals(name) ) {
						throw new InvalidClassException( name, "Unexpected class in properties data" );
					}
					return super.resolveClass( desc );
				}
			};
			try {
				HashMap ps = (HashMap) ois.readObject();
				Iterator it = ps.keySet().iterator();
				while (it.hasNext()) {
					String s = (String)it.next();
					// Each entry overrides any existing user property of the same name.
					project.setUserProperty(s,(String)ps.get(s));
				}
			} catch (ClassNotFoundException e) {
				project.log(e.getMessage(),Project.MSG_ERR);
			}
		} finally {
		    try
		    {
		    	if ( baos != null )
		    	{
		    		baos.close();
		    	}
		    }
		    catch ( IOException ioe )
		    {
		    }
		}
        return false;
    }

    public long getContentLength()
    {
        return this.contentLength;
    }

    public void validate( Project project )
    {
    }

    public boolean execute( Project project, long contentLength, InputStream content ) throws Throwable {
		try {
			this.baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream( this.baos );
			Map m = new HashMap();
			// With neither includes nor match every user property is sent; includes alone starts
			// from an empty map.
			if (StringUtils.isBlank(includes) && StringUtils.isBlank(match)) {
				m.putAll(project.getUserProperties());
			} else if (StringUtils.isNotBlank(match)) {
				checkMatch(project,m);
			}
			// Runs in every case, so excludes also trims the full set or the regex matches.
			checkIncludesAndExcludes(project, m);
			oos.writeObject(m);
			oos.flush();
			oos.close();
			// Byte count of the serialized map, reported as the response length.
			this.contentLength = this.baos.size();
			project.log("Sync properties count: "+m.keySet().size()+";data size: "+this.contentLength+"bytes.");
		} catch (Exception e) {
			// Failures are printed and not rethrown, so execute returns false either way.
			e.printStackTrace();
		}
        return false;
    }

	private void checkIncludesAndExcludes(Project project, Map map) {
		Hashtable props = project.getUserProperties();
		if (StringUtils.isNotBlank(this.includes)) {
			// E.g. includes "a,b" and excludes "b" leaves only a, provided a was found.
			String[] ps = this.includes.split(String.valueOf(this.delim));
			for (int i=0; i<ps.length; i++) {
				if (props.containsKey(ps[i])) {
					map.put(ps[i],props.get(ps[i]));
				} else if (project.getProperty(ps[i])!=null) {
					map.put(ps[i], project.getProperty(ps[i]));
				} else {
					project.log("Sync properties error, No found: " + ps[i]);
				}
			}
		}
		if (StringUtils.isNotBlank(this.excludes)) {
			String[] ps = this.excludes.split(String.valueOf(this.delim));
			for (int i=0; i<ps.length; i++) {
				if (map.containsKey(ps[i])) {
					map.remove(ps[i]);
				}
			}
		}
	}

	private void checkMatch( Project project, Map map ) {
		try {
			int options = Regexp.MATCH_DEFAULT;
			if (!this.caseSensitive) {
				options = Regexp.MATCH_CASE_INSENSITIVE;
			}
			matchObject = new RegularExpression();
			matchObject.setPattern(this.match);
			Regexp regex = matchObject.getRegexp(project);
			Hashtable props = project.getUserProperties();
			Enumeration e = props.keys();
			while ( e.hasMoreElements() ) {
				String key = (String) e.nextElement();
				if ( regex.matches(key,options) ) {
					Vector groups = regex.getGroups(key,options);
					// A key is kept only when the match succeeds and getGroups returns a non-empty
					// result.
					if ( groups.size() > 0 ) {
						map.put(key,props.get(key));
					}
				}
			}
		} catch (Exception e) {
            // A bad pattern is printed, and keys added before the failure stay in the map.
            e.printStackTrace();
		}
	}

	public void setIncludes( String includes ) {
		this.includes = includes;
	}

	public void setMatch(String match) {
		this.match = match;
	}

	public void setExcludes( String excludes ) {
		this.excludes = excludes;
	}

	public void setCaseSensitive( boolean caseSensitive ) {
		this.caseSensitive = caseSensitive;
	}

	public void setDelimiter( char delim ) {
		this.delim = delim;
	}

}
