/*
 * Exercises the buildMap, index and indexSearch Ant tasks and the Searcher cache end to end, on
 * files under a temporary folder. A keyword table of word pairs is created once for the class
 * through h2 under the name search, which jdbc("search") then points the tasks at. buildMap turns
 * that table into a FreeMind map. indexed() writes an HTML page and a text file beside the map and
 * indexes all three, so the later tests search real index files. Failure cases are checked through
 * the thrown exception and, for BuildException, words in its message.
 */
package com.solvodor.search.ant;

import static com.solvodor.job.task.excel.ExcelTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;

import jeasy.analysis.MMAnalyzer;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.tools.ant.BuildException;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solvodor.search.Searcher;

/** Jobs S1-S4: indexSearch, buildMap, index, Searcher. */
public class SearchJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void tables() throws Exception {
		// Each row acts as a link in either direction. The map rooted at 调度 takes 备份 from the
		// first row and 监控 from the third row, where 调度 sits in column b. It then takes 归档 under
		// 备份 from the second row.
		h2("search", "create table keyword(a varchar(20), b varchar(20))",
				"insert into keyword values('调度', '备份'), ('备份', '归档'), ('监控', '调度')").close();
	}

	private static String buildMap(File dir) throws Exception {
		// buildMap writes into docs, so that folder is made first; the map then lands where
		// indexed() indexes it.
		new File(dir, "docs").mkdirs();
		return ant(dir, "<buildMap file=\"${dir}/docs/map.mm\" title=\"调度\" sql=\"keyword\" " + jdbc("search") + "/>");
	}

	/** docs/: an html page and a text file (GBK), a map from buildMap; index/: their index. */
	private File indexed() throws Exception {
		File dir = tmp.getRoot();
		// Both files are written in GBK. The later checks on 凌晨 and on the title 备份指南 pass only if
		// the index task decodes them that way.
		FileUtils.writeStringToFile(new File(dir, "docs/guide.html"), "<html><head><title>备份指南</title>"
				+ "<meta name=\"keywords\" content=\"数据库\"></head><body><p>每天凌晨备份数据库</p></body></html>", "GBK");
		FileUtils.writeStringToFile(new File(dir, "docs/notes.txt"), "任务调度器 nightly scheduler notes", "GBK");
		buildMap(dir);
		ant(dir, "<index index=\"${dir}/index\"><fileset dir=\"${dir}/docs\"/></index>");
		return new File(dir, "index");
	}

	@Test
	public void buildMapWritesKeywordTreeThatIndexesWithItsText() throws Exception {
		File dir = tmp.getRoot();
		buildMap(dir);
		String map = FileUtils.readFileToString(new File(dir, "docs/map.mm"), "UTF-8");
		assertTrue(map, map.contains("TEXT=\"调度\"><node POSITION=\"left\" STYLE=\"bubble\" LINK=\"\" TEXT=\"备份\">"
				+ "<node POSITION=\"left\" STYLE=\"bubble\" LINK=\"\" TEXT=\"归档\"></node></node>"
				+ "<node POSITION=\"right\" STYLE=\"bubble\" LINK=\"\" TEXT=\"监控\"></node></node></map>"));
		String contents = FreeMindDocument.Document(new File(dir, "docs/map.mm")).get("contents");
		assertTrue(contents, contents.contains("调度") && contents.contains("归档") && contents.contains("监控"));
		// without sql nothing is written
		ant(dir, "<buildMap file=\"${dir}/none.mm\" title=\"调度\" " + jdbc("search") + "/>");
		assertFalse(new File(dir, "none.mm").exists());
		try {
			// The folder no/ does not exist, so writing the map fails, and the message has to name
			// the file.
			ant(dir, "<buildMap file=\"${dir}/no/map.mm\" title=\"调度\" sql=\"keyword\" " + jdbc("search") + "/>");
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("map.mm"));
		}
		// an ampersand and quotes in a title stay text; a map that is not well-formed is an error
		ant(dir, "<buildMap file=\"${dir}/amp.mm\" title=\"R&amp;D &quot;x&quot;\" sql=\"keyword\" " + jdbc("search") + "/>");
		// The attribute arrives as R&D "x", and reading the map back gives that text unescaped.
		assertTrue(FreeMindDocument.Document(new File(dir, "amp.mm")).get("contents").contains("R&D \"x\""));
		// The node element is never closed. Document must reject the file with an IOException, and
		// the empty catch is the pass.
		FileUtils.writeStringToFile(new File(dir, "bad.mm"), "<map><node TEXT=\"a\"></map>", "UTF-8");
		try {
			FreeMindDocument.Document(new File(dir, "bad.mm"));
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void indexWritesOneDocumentPerFile() throws Exception {
		IndexReader reader = IndexReader.open(FSDirectory.open(indexed()), true);
		try {
			// There is one document for each file in docs: guide.html, notes.txt and map.mm. 凌晨 is
			// only in the HTML body and 归档 only in the map, so each term has a document frequency
			// of 1.
			assertEquals(3, reader.numDocs());
			assertEquals(1, reader.docFreq(new org.apache.lucene.index.Term("contents", "凌晨")));
			assertEquals(1, reader.docFreq(new org.apache.lucene.index.Term("contents", "归档")));
		} finally {
			reader.close();
		}
		try {
			// The index attribute is left out, so the task has to fail with a message naming it.
			ant(tmp.getRoot(), "<index><fileset dir=\"${dir}/docs\"/></index>");
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage().contains("index"));
		}
	}

	@Test
	public void indexSearchRunsBodyPerHit() throws Exception {
		indexed();
		String body = "<sequential><echo>hit @{title} @{path}</echo></sequential>";
		String log = ant(tmp.getRoot(), "<indexSearch index=\"${dir}/index\" search=\"备份\" searchFields=\"contents,title\" "
				+ "fields=\"title,path\">" + body + "</indexSearch>");
		// 备份 matches the HTML page, by its title and body, and the map, by its node text. It does
		// not match notes.txt, whose text lacks it.
		assertTrue(log, log.contains("hit 备份指南 ") && log.contains("map.mm"));
		assertFalse(log, log.contains("notes.txt"));
		log = ant(tmp.getRoot(), "<indexSearch index=\"${dir}/index\" search=\"scheduler\" searchFields=\"contents\" "
				+ "fields=\"title\">" + body.replace(" @{path}", "") + "</indexSearch>");
		// The text file has no title element, yet the hit line still shows a title beginning with
		// notes.
		assertTrue(log, log.contains("hit notes"));
		try {
			// The fields attribute is left out, so the task must fail and name it.
			ant(tmp.getRoot(), "<indexSearch index=\"${dir}/index\" search=\"备份\" searchFields=\"contents\"/>");
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage().contains("fields"));
		}
		// a failing hit fails the task (keepgoing is false)
		try {
			ant(tmp.getRoot(), "<indexSearch index=\"${dir}/index\" search=\"备份\" searchFields=\"contents\" "
					+ "fields=\"title\"><sequential><fail message=\"no @{title}\"/></sequential></indexSearch>");
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no "));
		}
	}

	@Test
	public void searcherIsSharedPerDirectoryUntilClosed() throws Exception {
		String dir = indexed().getPath();
		Searcher searcher = Searcher.getInstance(dir);
		assertSame(searcher, Searcher.getInstance(dir));
		TopDocs top = searcher.getIndexSearcher().search(
				new QueryParser("contents", new MMAnalyzer()).parse("备份"), 10);
		// The two hits are the HTML page and the map; notes.txt does not contain 备份.
		assertEquals(2, top.totalHits);
		searcher.close();
		// close drops the cached instance, so the next getInstance builds a new one. That new one
		// is closed at once.
		assertNotSame(searcher, Searcher.getInstance(dir));
		Searcher.getInstance(dir).close();
		try {
			Searcher.getInstance("");
			fail();
		} catch (Exception e) {
			assertEquals("indexDirectory is null.", e.getMessage());
		}
	}
}
