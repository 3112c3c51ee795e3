/*
 * Antserver command that moves a file from the side running execute to the side running respond.
 * execute checks that the path in from exists, records its size in contentLength and writes a
 * serialized ReportResult into resultStream. getReponseContentStream opens that same file, and
 * respond writes the received bytes to to, or into todir under the source file's name. The file
 * field is transient, so it only exists where execute ran.
 */
package com.solvodor.job.task.antserver.commands;

import com.solvodor.job.task.report.ReportResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;

import net.sf.antcontrib.antserver.Command;
import net.sf.antcontrib.antserver.Util;
import net.sf.antcontrib.antserver.commands.AbstractCommand;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class DownloadFileCommand extends AbstractCommand implements Command {
	private static final long serialVersionUID = 892798471614194109L;
	private long contentLength = 0;
	private String from;
	private String to;
	private ByteArrayOutputStream resultStream;
	private String todir;
    private transient File file;

    public long getResponseContentLength()
    {
        return this.contentLength;
    }

    public InputStream getReponseContentStream() throws IOException
    {
        return new FileInputStream( file );
    }

    public boolean respond( Project project, long contentLength, InputStream contentStream ) throws IOException
    {
		FileOutputStream fos = null;
		// to wins over todir; e.g. from "/data/out/r.xml" with todir "dl" writes "dl/r.xml".
		File dest = null;
		if (to != null) {
			dest = new File(to);
		} else if (todir != null) {
			dest = new File(todir, new File(from).getName());
		}
		
		File parent = dest.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try {
			fos = new FileOutputStream(dest);
			Util.transferBytes(contentStream, contentLength, fos, false);
		} catch (Exception e) {
			// Any transfer failure is rethrown as IOException carrying only the original message.
			throw new IOException(e.getMessage());
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
		
        return false;
    }

    public long getContentLength()
    {
        return this.contentLength;
    }

	public void setFrom( String from ) {
		this.from = from;
	}

	public void setTodir( String todir ) {
		this.todir = todir;
	}

	public void setTo( String to ) {
		this.to = to;
	}

	/**
	 * from is required, together with at least one of to and todir.
	 */
	public void validate( Project project ) {
		if ( this.from == null ) {
			throw new BuildException( "Missing required attribute 'from'" );
		} else if ( this.to == null && this.todir == null) {
			throw new BuildException( "Missing both attributes 'to' and 'todir'"+" at least one must be supplied" );
		}
	}
    
    public boolean execute( Project project, long contentLength, InputStream content ) throws Throwable {
        this.file =new File(this.from);
		
        this.resultStream = new ByteArrayOutputStream();
		if (!file.exists()) {
			throw new Exception("The requested file donot exists.");
		}
		ObjectOutputStream oos = new ObjectOutputStream( this.resultStream );
		ReportResult rr=new ReportResult();
		oos.writeObject(rr);
		// Taken before any bytes are sent; the content length reported later is this size.
		this.contentLength=file.length();
		oos.flush();
		oos.close();

		return false;

	}

}
