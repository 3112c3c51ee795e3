/*
 * Keeps one Searcher per index directory path in a static map, each holding an open Lucene
 * IndexReader and an IndexSearcher built on it. getInstance returns the cached instance for a path
 * or opens the index and caches a new one. close releases the reader and searcher and removes the
 * map entry, so the next getInstance for that path reopens the index from disk.
 */
package com.solvodor.search;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class Searcher {
	/**
	 * Keyed by the directory string exactly as passed in, so two spellings of the same folder give
	 * two separate instances with their own readers.
	 */
	private static Map searcherMap = new HashMap();
	private static Logger logger=Logger.getLogger(Searcher.class);
	private String indexDirectory=null;
	private IndexReader indexReader=null;
	private IndexSearcher indexSearcher=null;
	
	/**
	 * Opens the index eagerly; a missing or unreadable directory makes this throw, and getInstance
	 * then puts nothing in the map.
	 */
	private Searcher(String indexDirectory) throws Exception{
		this.indexDirectory=indexDirectory;
		Directory directory =FSDirectory.getDirectory(indexDirectory);
		indexReader=IndexReader.open(directory);
		indexSearcher=new IndexSearcher(indexReader);
		logger.info("Load IndexDirectory:"+indexDirectory+"; IndexDocument:"+indexReader.numDocs()+";");
	}
	
	/**
	 * After close the fields are null and the map entry is gone, so a caller still holding this
	 * object gets null from getIndexSearcher.
	 */
	public void close(){
		try {
			logger.info("Unload IndexDirectory:"+indexDirectory+"; IndexDocument:"+indexReader.numDocs()+";");
			indexReader.close();
			indexSearcher.close();
		} catch (IOException e) {}
		indexReader=null;
		indexSearcher=null;
		// The fields are cleared and the entry removed even when closing threw an IOException.
		searcherMap.remove(indexDirectory);
	}
	
	/**
	 * 返回 IndexSearcher
	 * @return
	 */
	public IndexSearcher getIndexSearcher(){
		return indexSearcher;
	}
	
	/**
	 * 根据索引目录路径创建Searcher <br>
	 * @param indexDirectory 索引目录 
	 * @return
	 * @throws Exception
	 */
	public static Searcher getInstance(String indexDirectory) throws Exception{
		// Null or empty paths are rejected before any lookup, so neither can become a map key.
		if(indexDirectory==null || indexDirectory.equals("")){
			throw new Exception("indexDirectory is null.");
		}
		Searcher searcher=(Searcher)searcherMap.get(indexDirectory);
		if(searcher!=null){
			return searcher;
		}
		searcher=new Searcher(indexDirectory);
		searcherMap.put(indexDirectory,searcher);
		return searcher;
	}
}
