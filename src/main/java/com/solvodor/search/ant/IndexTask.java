/*
 * Ant task that writes a Lucene index from files. execute walks the included files of every nested
 * fileset, turns each into a Document through the extension-based handler, and adds it to one
 * IndexWriter, which it then optimizes and closes. The index directory and at least one fileset
 * must be set first; any failure while indexing is rethrown as a BuildException.
 */
package com.solvodor.search.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jeasy.analysis.MMAnalyzer;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * 把 fileset 中的文件交给 FileExtensionDocumentHandler(html、FreeMind、文本), 写成 Lucene 索引.
 * 分词器与 indexSearch 查询时相同(MMAnalyzer). 索引每次重建; 每个文档另存 path 字段(文件路径).
 */
public class IndexTask extends Task {
	private File index;
	private List<FileSet> filesets = new ArrayList<FileSet>();
	private DocumentHandler handler = new FileExtensionDocumentHandler();

	public void setIndex(File index) {
		this.index = index;
	}

	public void addFileset(FileSet set) {
		filesets.add(set);
	}

	public void execute() throws BuildException {
		if (index == null || filesets.isEmpty()) {
			throw new BuildException("You must set index and a nested fileset");
		}
		try {
			IndexWriter writer = new IndexWriter(FSDirectory.open(index), new MMAnalyzer(), true,
					IndexWriter.MaxFieldLength.UNLIMITED);
			int count = 0;
			try {
				for (FileSet set : filesets) {
					DirectoryScanner ds = set.getDirectoryScanner(getProject());
					for (String name : ds.getIncludedFiles()) {
						File file = new File(ds.getBasedir(), name);
						Document doc = handler.getDocument(file);
						// A null Document is treated as a skipped file: it is logged as a warning,
						// not added and not counted.
						if (doc == null) {
							log("skipped " + file, Project.MSG_WARN);
							continue;
						}
						// NOT_ANALYZED indexes the whole path as one token, so it can be matched
						// only exactly, not by words.
						doc.add(new Field("path", file.getPath(), Field.Store.YES, Field.Index.NOT_ANALYZED));
						writer.addDocument(doc);
						count++;
					}
				}
				writer.optimize();
			} finally {
				writer.close();
			}
			log("indexed " + count + " files into " + index);
		} catch (Exception e) {
			throw new BuildException(e);
		}
	}
}
