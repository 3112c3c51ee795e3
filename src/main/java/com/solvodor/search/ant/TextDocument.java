/*
 * Builds a Lucene Document from a plain-text file, reading the whole file into memory once and
 * using the same bytes for both the decoded text and the stored raw copy.
 */
package com.solvodor.search.ant;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * 纯文本文件的 Document, 字段与 HtmlDocument、FreeMindDocument 相同:
 * title 为文件名(不含扩展名), contents 为正文(与 HtmlDocument 一样按 GBK 读), rawcontents 为原始字节
 */
public class TextDocument {

	public static Document Document(File file) throws IOException {
		byte[] raw = FileUtils.readFileToByteArray(file);
		Document doc = new Document();
		doc.add(new Field("title", FilenameUtils.getBaseName(file.getName()), Field.Store.YES,
				Field.Index.ANALYZED_NO_NORMS));
		doc.add(new Field("contents", new String(raw, "GBK"), Field.Store.YES,
				Field.Index.ANALYZED, Field.TermVector.WITH_POSITIONS_OFFSETS));
		doc.add(new Field("rawcontents", raw, Field.Store.COMPRESS));
		return doc;
	}
}
