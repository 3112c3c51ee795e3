/*
 * Ant task that runs a Lucene query and then executes its nested sequential once per hit, with
 * chosen stored fields passed in as macro attributes. execute checks the settings before
 * doTheTasks does the work. doTheTasks reuses an IndexSearcher stored as a project reference, or
 * opens one and stores it. It then parses search over searchFields with MMAnalyzer and loops over
 * the hits. main and the test methods are a separate console check that prints the tokens several
 * analyzers produce from a sample string.
 */
package com.solvodor.search.ant;

import com.solvodor.job.util.MD5Self;

import java.io.Reader;
import java.io.StringReader;

import jeasy.analysis.MMAnalyzer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.MacroDef;
import org.apache.tools.ant.taskdefs.MacroInstance;

public class IndexSearchTask extends Task {
	private String index;
	private String search;
	/**
	 * Names of stored fields copied from each hit into macro attributes of the same name.
	 */
	private String[] fields;
	/**
	 * Comma-separated fields the query text is matched against; it is not checked in execute.
	 */
	private String searchFields;
	private MacroDef macroDef;
	/**
	 * When false, the first hit whose nested tasks fail stops the task.
	 */
	private boolean keepgoing = false;

	public void setIndex(String index) {
		this.index = index;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public void setFields(String fields) {
		// Splits on commas only, so "title, contents" yields "title" and " contents", the second
		// with a leading space.
		this.fields = fields.split(",");
	}

	public void setSearchFields(String searchFields) {
		this.searchFields = searchFields;
	}
	
	public void setKeepgoing(boolean keepgoing) {
        this.keepgoing = keepgoing;
    }

	/**
	 * Called by Ant for the nested sequential element; a task without one leaves macroDef null and
	 * execute rejects it.
	 */
	public Object createSequential() {
		macroDef = new MacroDef();
		macroDef.setProject(getProject());
		return macroDef.createSequential();
	}

	public void execute() {
		// searchFields is not checked here; if it is unset, the split in doTheTasks throws and
		// surfaces as a BuildException.
		if (index == null || search == null || fields == null) {
			throw new BuildException("You must set index , search, fields");
		}
		if (macroDef == null) {
			throw new BuildException("You must supply an embedded sequential to perform");
		}
		// run build
		doTheTasks();
	}

	private void doTheTasks() {
		Hits hits = null;
		if(index != null){
			try{
				// The string MD5Self returns for the index path is the reference id, so later runs
				// in the same project with the same path reuse this searcher.
				String md5=MD5Self.instance().getMD5ofStr(index);
				IndexSearcher searcher=(IndexSearcher)getProject().getReference(md5);
				if (searcher==null) {
					// The false argument opens an existing directory without creating one, so a
					// missing index fails here.
					Directory directory = FSDirectory.getDirectory(index,false);
					IndexReader indexReader = IndexReader.open(directory);
					searcher = new IndexSearcher(indexReader);
					getProject().addReference(md5,searcher);
				}
				Analyzer analyzer = new MMAnalyzer();
				// For example searchFields "title,contents" with search "lucene" builds a query
				// matching the term in either field.
				MultiFieldQueryParser parser = new MultiFieldQueryParser(searchFields.split(","), analyzer);
				Query query = parser.parse(search);
				// Hits loads each document only when hits.doc is called in the loop below.
				hits = searcher.search(query);
			}catch(Exception re){
				throw new BuildException(re);
			}
		}else
			return;
		// Default attributes are added only when the sequential declared none; on a repeated run
		// of this task they already exist and are kept.
		if (macroDef.getAttributes().isEmpty()) {
			// no attributes defined, create defaults
			for (int i = 0; i < fields.length; i++) {
				MacroDef.Attribute attrib = new MacroDef.Attribute();
				attrib.setName(fields[i]);
				macroDef.addConfiguredAttribute(attrib);
			}
		}

		// Zero hits run nothing and do not fail the task.
		for (int i = 0; i < hits.length(); i++) {
			try{
				Document doc=hits.doc(i);
				MacroInstance instance = new MacroInstance();
				instance.setProject(getProject());
				instance.setOwningTarget(getOwningTarget());
				instance.setMacroDef(macroDef);
				for (int j = 0; j < fields.length; j++) {
					// A field missing from the hit, or not stored, gives null; nested tasks read
					// each value as @{fieldname}.
					instance.setDynamicAttribute(fields[j], doc.get(fields[j]));
				}
				instance.execute();
			}catch(Exception ex){
				// A failing hit is logged. Without keepgoing the remaining hits are skipped and
				// the task fails.
				getProject().log(ex.getMessage(), Project.MSG_ERR);		
				if (!keepgoing) {
	                throw new BuildException(ex);
	            }
			}
		}
	}

	private static String testString1 = "The quick brown fox jumped over the lazy dogs";

	private static String testString2 = 
		"xy&z mail is - xyz@sohu.com 中文测试问题 adm_user_info adm_emp_info";
	/**
	 * Runs the sample through six analyzers in turn. The headers go to stderr and the tokens to
	 * stdout, so on a shared console the two may interleave out of order.
	 */
	public static void main(String[] args) throws Exception {
		String testString = testString2;
		System.out.println(testString);
		testWhitespace(testString);
		testSimple(testString);
		testStop(testString);
		testStandard(testString);
		testCJKAnalyzer(testString);
		testMMAnalyzer(testString);
	}

	
	/**
	 * WhitespaceAnalyzer
	 * 
	 * @param testString
	 * @throws Exception
	 */
	public static void testWhitespace(String testString) throws Exception {
		Analyzer analyzer = new WhitespaceAnalyzer();
		Reader r = new StringReader(testString);
		// WhitespaceAnalyzer returns its tokenizer directly, which makes this cast hold.
		Tokenizer ts = (Tokenizer) analyzer.tokenStream("", r);
		System.err.println("=====" + "Whitespace analyzer" + "====");
		System.err.println("分析方法：空格分割");
		Token t;
		// next returns null once the reader is exhausted, which ends the loop.
		while ((t = ts.next()) != null) {
			System.out.println(t.termText());
		}
	}

	/**
	 * SimpleAnalyzer
	 * 
	 * @param testString
	 * @throws Exception
	 */
	public static void testSimple(String testString) throws Exception {
		Analyzer analyzer = new SimpleAnalyzer();
		Reader r = new StringReader(testString);
		Tokenizer ts = (Tokenizer) analyzer.tokenStream("", r);
		System.err.println("=====" + "Simple analyzer" + "====");
		System.err.println("分析方法：空格及各种符号分割");
		Token t;
		while ((t = ts.next()) != null) {
			System.out.println(t.termText());
		}
	}

	/**
	 * StopAnalyzer
	 * 
	 * @param testString
	 * @throws Exception
	 */
	public static void testStop(String testString) throws Exception {
		Analyzer analyzer = new StopAnalyzer();
		Reader r = new StringReader(testString);
		// StopAnalyzer's outermost stream is a StopFilter, which the cast relies on.
		StopFilter sf = (StopFilter) analyzer.tokenStream("", r);
		System.err.println("=====" + "stop analyzer" + "====");
		System.err.println("分析方法：空格及各种符号分割,去掉停止词，停止词包括 is,are,in,on,the等无实际意义的词");
		Token t;
		while ((t = sf.next()) != null) {
			System.out.println(t.termText());
		}
	}

	/**
	 * StandardAnalyzer
	 * 
	 * @param testString
	 * @throws Exception
	 */
	public static void testStandard(String testString) throws Exception {
		Analyzer analyzer = new StandardAnalyzer();
		Reader r = new StringReader(testString);
		// StandardAnalyzer also ends its chain with a StopFilter.
		StopFilter sf = (StopFilter) analyzer.tokenStream("", r);
		System.err.println("=====" + "standard analyzer" + "====");
		System.err.println("分析方法：混合分割,包括了去掉停止词，支持汉语");
		Token t;
		while ((t = sf.next()) != null) {
			System.out.println(t.termText());
		}
	}

	/**
	 * CJKAnalyzer
	 * 
	 * @param testString
	 * @throws Exception
	 */
	public static void testCJKAnalyzer(String testString) throws Exception {
		CJKAnalyzer analyzer = new CJKAnalyzer();
		Reader r = new StringReader(testString);
		// CJKAnalyzer wraps its tokenizer in a StopFilter, matching the cast.
		StopFilter sf = (StopFilter) analyzer.tokenStream("", r);
		System.err.println("=====" + "CJKAnalyzer" + "====");
		System.err.println("分析方法：混合分割,包括了去掉停止词，支持汉语");
		Token t;
		while ((t = sf.next()) != null) {
			System.out.println(t.termText());
		}
	}
	/**
	 * MMAnalyzer
	 * 
	 * @param testString
	 * @throws Exception
	 */
	public static void testMMAnalyzer(String testString) throws Exception {
		Analyzer analyzer = new MMAnalyzer();
		Reader r = new StringReader(testString);
		// The cast requires MMAnalyzer's token stream to be a StopFilter; any other type throws
		// ClassCastException.
		StopFilter sf = (StopFilter) analyzer.tokenStream("", r);
		System.err.println("=====" + "MMAnalyzer" + "====");
		System.err.println("分析方法：混合分割,包括了去掉停止词，支持汉语");
		Token t;
		while ((t = sf.next()) != null) {
			System.out.println(t.termText());
		}
	}

	public static void testPaoding(String testString) throws Exception {
	}
}
