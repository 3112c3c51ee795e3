/*
 * Compresses one JavaScript or CSS file with the YUI Compressor as an Ant task and reports
 * JavaScript parser messages through the Ant log. execute reads the source in the configured
 * encoding and writes the compressed output to a ".tmp" file beside the target, then moves that
 * file over the target. target defaults to the source, so without it the file is compressed in
 * place. The class is its own ErrorReporter, so the JavaScript compressor's messages arrive in
 * warning, error and runtimeError.
 */
package com.solvodor.job.task;

import com.yahoo.platform.yui.compressor.CssCompressor;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * 压缩js或css文件的ant扩展任务
 *
 */
public class ResourceCompressorTask extends Task implements ErrorReporter {
	//js或css文件
	private File file = null;
	//压缩后输出到目标文件
	private File target = null;
	/**
	 * Passed to both compressors as the line-break column; it stays -1 unless linebreakpos is set.
	 */
	private int linebreakpos = -1;
	private boolean munge = true;
	private boolean verbose = false;
	private boolean preserveAllSemiColons = false;
	private boolean disableOptimizations = false;
	private String encoding = "UTF-8";

	public ResourceCompressorTask() {
		super();
	}
	public void setLinebreakpos(int linebreakpos) {
		this.linebreakpos = linebreakpos;
	}
	public void setMunge(boolean munge) {
		this.munge = munge;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void setPreserveAllSemiColons(boolean preserveAllSemiColons) {
		this.preserveAllSemiColons = preserveAllSemiColons;
	}

	public void setDisableOptimizations(boolean disableOptimizations) {
		this.disableOptimizations = disableOptimizations;
	}
	public void setFile(File file) {
		this.file = file;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setTarget(File target) {
		this.target = target;
	}
	public void execute() throws BuildException {
		if (this.file == null) {
			throw new BuildException("parameter file don't null.");
		}
		if(target==null){
			// Without a target the output overwrites the source file itself.
			target=file;
		}
		
		InputStreamReader isReader = null;
		OutputStreamWriter osWriter = null;
		try {
			isReader = new InputStreamReader(new FileInputStream(file), encoding);
			osWriter = new OutputStreamWriter(new FileOutputStream(target.getPath()+".tmp"), encoding);

			// The choice rests only on how the name ends, so "a.js" and "a.css" qualify, and so
			// does a name that ends in those letters without a dot; any other file fails the task.
			if (file.getName().endsWith("js")) {
				JavaScriptCompressor js = new JavaScriptCompressor(isReader, this);
				js.compress(osWriter, linebreakpos, munge, verbose, preserveAllSemiColons, disableOptimizations);
			} else if(file.getName().endsWith("css")){
				CssCompressor css=new CssCompressor(isReader);
				css.compress(osWriter, linebreakpos);
			} else {
				throw new BuildException("not a js or css file: " + file);
			}
			// The streams are closed before the move so that all output is flushed into the temp
			// file; the closes in the finally block run again afterwards.
			isReader.close();
			osWriter.close();
			File tmpFile = new File(target.getPath() +".tmp");
			
			// The target is replaced in one step; if that fails, the target stays and the task fails.
			Files.move(tmpFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch(Exception e){	
			e.printStackTrace();
			// Every failure, I/O and compressor errors alike, becomes a BuildException that
			// carries only the message.
			throw new BuildException(e.getMessage());
		} finally {
			if (isReader != null) {
				try {
					isReader.close();
				} catch (Exception ex) {
				}
			}
			if (osWriter != null) {
				try {
					osWriter.close();
				} catch (Exception ex) {
				}
			}
			// After a successful move the temp file no longer exists; after a failure this deletes
			// the partial output and leaves the target as it was.
			File tmpFile = new File(target.getPath() +".tmp");
			if (tmpFile.exists())
				tmpFile.delete();
		}
	}

	public void warning(String message, String sourceName, int line,
			String lineSource, int lineOffset) {
		// A negative line means the message has no source position, so it is logged without one,
		// as an error.
		if (line < 0) {
			log("[JS] " + message, Project.MSG_ERR);
		} else {
			log("[JS] R" + line + ":C" + lineOffset + ':' + message,
					Project.MSG_WARN);
		}
	}

	public void error(String message, String sourceName, int line,
			String lineSource, int lineOffset) {
		if (line < 0) {
			log("[JS] " + message, Project.MSG_ERR);
		} else {
			log("[JS] R" + line + ":C" + lineOffset + ':' + message,
					Project.MSG_ERR);
		}
	}

	public EvaluatorException runtimeError(String message, String sourceName,
			int line, String lineSource, int lineOffset) {
		// Logs the same way as error and hands the exception back for the caller to throw.
		error(message, sourceName, line, lineSource, lineOffset);
		return new EvaluatorException(message);
	}

	/**
	 * Runs the task once on a single file with default settings.
	 */
	public static void main(String[] args){

		ResourceCompressorTask task = new ResourceCompressorTask();
		task.setFile(new File("d:/gridex.js"));
		task.execute();	
	}
}
