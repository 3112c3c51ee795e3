package com.solvodor.search.ant;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.document.Document;

public class FileExtensionDocumentHandler implements DocumentHandler {

	/**
	 * The parser is chosen by file name suffix. .html and .htm go to HTML, .mm and .MM to
	 * FreeMind, and anything else to plain text, so "page.HTML" is read as text. A file that cannot
	 * be read or parsed gives a DocumentHandlerException.
	 */
	public Document getDocument(File file) throws DocumentHandlerException {
		Document doc = null;
		String name = file.getName();
		try {
			if (name.endsWith(".html") || name.endsWith(".htm")) {
				doc = HtmlDocument.Document(file);
			} else if (name.endsWith(".mm")||name.endsWith(".MM")) {
				doc = FreeMindDocument.Document(file);
			} else{
				doc = TextDocument.Document(file);
			}
		} catch (IOException e) {
			throw new DocumentHandlerException(e);
		}
		return doc;
	}
}
