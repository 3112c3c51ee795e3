/*
 * Merges two delimited text files by key columns into `target`. The lines of `file2` are written
 * in order, each one replaced by the `file1` line with the same key, and `file1` lines whose keys
 * never appeared are appended afterwards. `execute` reads all of `file1` into a map keyed by the
 * joined key columns, streams `file2` against it, then writes what remains. `colDelimiter` is a
 * regex for `String.split`, and `rowDelimiter` only separates output lines, since input lines come
 * from `readLine`.
 */
package com.solvodor.job.task;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * 两个文件按keyIndexs一致的键值做插入，并输出到Target
 * 
 */
public class MergeFileTask extends Task {

	/**
	 * Set from `getProject()` at the start of `execute`; while it is null, as in `main`, `debug`
	 * prints to the console.
	 */
	protected Project project = null;

	protected void debug(String msg) {
		if (project == null) {
			System.out.println(System.currentTimeMillis() + " " + msg);
		} else {
			project.log(msg);
		}
	}

	private String rowDelimiter = "\n";
	/**
	 * Parsed as a regex, so a bare "|" would split between every character; the default escapes
	 * it.
	 */
	private String colDelimiter = "\\|";
	private File file1 = null;
	private File file2 = null;
	private File target = null;
	private int[] keyIndexs = null;

	public void execute() throws BuildException {
		this.project = this.getProject();
		if (file1 == null || file2 == null || target == null) {
			throw new BuildException("parameter [file1,file2,target] don't null.");
		}
		if(keyIndexs == null){
			// Null when never set, or when `setKeyIndexs` met a non-integer entry.
			throw new BuildException("paramster [keyIndexs] set error.");
		}
		
		BufferedWriter targetFile = null;
		BufferedReader bufReader = null;
		
		try {
			int file1Count = 0;
			int file2Count = 0;
			int targetCount = 0;
			int updateCount = 0;
			int insertCount = 0;
			
			// The target is opened, and emptied, before the inputs are read, so a missing `file1`
			// leaves an empty target.
			targetFile = new BufferedWriter(new FileWriter(target));
			bufReader = new BufferedReader(new FileReader(file1.getAbsolutePath()));
			HashMap keyMap = new HashMap();
			String line;
			while ((line = bufReader.readLine()) != null) {
				// split drops trailing empty columns, so a key index beyond the last non-empty
				// column throws, and the build fails.
				String[] s = line.split(colDelimiter);
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < keyIndexs.length; i++) {
					// Key columns end with a line feed, which no line holds, so "1","23" and "12","3"
					// stay two keys.
					sb.append(s[keyIndexs[i]]).append('\n');
				}
				// With duplicate keys in `file1`, the later line replaces the earlier one, so only
				// the last is kept.
				keyMap.put(sb.toString(), line);
				file1Count++;
			}
			this.debug("parse file1: " + file1Count);
			
			bufReader.close();
			bufReader = new BufferedReader(new FileReader(file2.getAbsolutePath()));
			while ((line = bufReader.readLine()) != null) {
				String[] s = line.split(colDelimiter);
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < keyIndexs.length; i++) {
					sb.append(s[keyIndexs[i]]).append('\n');
				}
				// `remove` lets each `file1` line replace at most one `file2` line; e.g. `file2`
				// keys A,A against one A in `file1` replace the first A and write the second
				// unchanged.
				if(keyMap.containsKey(sb.toString())){
					line= (String)keyMap.remove(sb.toString());
					updateCount++;
				}
				targetFile.write(line);
				targetFile.write(rowDelimiter);
				file2Count++;
				targetCount++;
			}
			bufReader.close();
			bufReader = null;
			this.debug("parse file2: " + file2Count + "; update file2: " + updateCount);

			// `HashMap` order applies here, so appended lines do not follow `file1` order.
			Iterator iterator = keyMap.keySet().iterator();
			while(iterator.hasNext()){
				targetFile.write((String)keyMap.get(iterator.next()));
				targetFile.write(rowDelimiter);
				targetCount++;
				insertCount++;
			}
			this.debug("target file: " + targetCount + "; insert: " + insertCount);
			targetFile.close();
			targetFile = null;
		} catch (Exception e) {
			e.printStackTrace();
			// The cause is printed, then wrapped so the build fails.
			throw new BuildException(e);
		} finally {
			if (targetFile != null) {
				try {
					targetFile.close();
				} catch (IOException e) {
					;
				}
			}
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					;
				}
			}
		}
	}

	public void setFile1(File file1) {
		this.file1 = file1;
	}

	public void setFile2(File file2) {
		this.file2 = file2;
	}

	public void setTarget(File target) {
		this.target = target;
	}

	public void setKeyIndexs(String keyIndexList){
		String[] ks = keyIndexList.split(",");
		this.keyIndexs = new int[ks.length];
		try{
			for(int i=0;i<ks.length;i++){
				// `Integer.valueOf` doesn't trim, so "0, 2" fails and leaves `keyIndexs` null,
				// which `execute` then reports.
				this.keyIndexs[i] = Integer.valueOf(ks[i]);
			}
		}catch(NumberFormatException e){
			this.keyIndexs = null;
		}
	}
	
	public void setRowDelimiter(String rowDelimiter){
		this.rowDelimiter = rowDelimiter;
	}

	public void setColDelimiter(String colDelimiter){
		this.colDelimiter = colDelimiter;
	}
	
	/**
	 * Runs outside Ant, so `debug` output goes to the console.
	 */
	public static void main(String[] args) {
		MergeFileTask task = new MergeFileTask();
		task.setFile1(new File(
				"F:\\workspace\\SAMPLEPRJ\\src\\jobs\\Exports\\20081231_1104.txt"));
		task.setFile2(new File(
				"F:\\workspace\\SAMPLEPRJ\\src\\jobs\\Exports\\20081231_ext1104.txt"));
		task.setTarget(new File(
				"F:\\workspace\\SAMPLEPRJ\\src\\jobs\\Exports\\1104_ok.txt"));
		task.setKeyIndexs("0,2,3,4,5");
		task.execute();
	}

}
