package com.solvodor.search.ant;

import java.io.File;

import org.apache.lucene.document.Document;

/**
 * Lucene document handler interface.
 */

public interface DocumentHandler {

	/**
	 * Get a Document corresponding to the file.
	 * 
	 * @param f
	 *            a File to read data from for the Document.
	 * @return a Document with the File data.
	 * @throws DocumentHandlerException
	 */

	Document getDocument(File f) throws DocumentHandlerException;
}
