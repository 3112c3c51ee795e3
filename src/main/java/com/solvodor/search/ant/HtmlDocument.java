/*
 * Turns an HTML file into a Lucene Document with the same title, contents and rawcontents fields
 * as the FreeMind handler, using the Jericho parser. The bytes are decoded as GBK and parsed once.
 * getTitle and getMetaValue then search the parsed Source from its start. Contents are the title,
 * the meta keywords and the body text, joined with spaces. The file is then reopened so that its
 * raw bytes can be stored compressed.
 */
package com.solvodor.search.ant;

import au.id.jericho.lib.html.CharacterReference;
import au.id.jericho.lib.html.Element;
import au.id.jericho.lib.html.HTMLElementName;
import au.id.jericho.lib.html.Segment;
import au.id.jericho.lib.html.Source;
import au.id.jericho.lib.html.StartTag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class HtmlDocument {  
  
    /**
     * Both constructors are empty; all work is in the static Document method.
     */
    public HtmlDocument(File file) throws IOException {  
    }  
  
    public HtmlDocument(InputStream stream) {  
    }  
  
    /** 
     * name: Document function:根据给定的文件创建并返回一个Document对象 描述: 
     *  
     * @param file 
     * @return Document 
     * @throws IOException 
     */  
    public static Document Document(File file) throws IOException {  
        // This stream feeds the parser and is closed before a second stream is opened for the raw
        // bytes.
        FileInputStream inputStream = new FileInputStream(file);  //读入文件  
        try {  
            String contents = "";
            // The text is decoded as GBK whatever charset the page itself declares.
            Reader reader = new InputStreamReader(inputStream,"GBK");
            Source htmlDoc = new Source(reader);  
            //对整个文档进行连续的解析  
            htmlDoc.fullSequentialParse();  
            // get title text  
            String title = getTitle(htmlDoc);  //对象读取标题信息  
            // After this title is never null; for example a page without a <title> in about.htm
            // gets the title "about".
            if(StringUtils.isBlank(title))
            	title = FilenameUtils.getBaseName(file.getName());
            contents += (title == null ? "" : title + " ");  
            // get keywords  
            String keywords = getMetaValue(htmlDoc,"keywords");//读取关键字信息  
            // keywords is null when no matching meta tag exists, and then nothing is added.
            contents += (keywords == null ? "" : keywords + " ");  
            //提取HTML文本   
            Element bodyElement=htmlDoc.findNextElement(0,"body");  //读取正文信息  
            // Without a body element the whole source is used, so text from the head, including
            // the title, may appear twice in contents.
            Segment segment = bodyElement == null ? htmlDoc : bodyElement.getContent();  
            contents += segment.extractText();  //提取正文信息  
            Document doc = new Document();  
            doc.add(new Field("title", title, Field.Store.YES,  
                    Field.Index.ANALYZED_NO_NORMS));  
            doc.add(new Field("contents", contents, Field.Store.YES,  
                    Field.Index.ANALYZED, Field.TermVector.WITH_POSITIONS_OFFSETS));  
            inputStream.close();  
            inputStream = new FileInputStream(file);  
            ByteArrayOutputStream byteArrayOutputStream = null;  
            try {  
                byteArrayOutputStream = new ByteArrayOutputStream();  
                byte[] buffer = new byte[65536];  
                int n = inputStream.read(buffer);  
                // The loop ends when read returns -1 at end of file.
                while (n > 0) {  
                    byteArrayOutputStream.write(buffer, 0, n);  
                    n = inputStream.read(buffer);  
                }  
                // Stored compressed and not indexed, so the exact original bytes come back with a
                // hit.
                doc.add(new Field("rawcontents", byteArrayOutputStream  
                        .toByteArray(), Field.Store.COMPRESS));  
            } finally {  
                IOUtils.closeQuietly(inputStream);  
                IOUtils.closeQuietly(byteArrayOutputStream);  
            }  
  
            return doc;  
        } catch (Exception e) {  
            // Any failure, including parse errors, leaves as an IOException for the caller to
            // wrap.
            throw new IOException(e);  
        }  
    }  
  
    /**
     * Uses the first title element only; character references are decoded and whitespace
     * collapsed, and null means no title element exists.
     */
    private static String getTitle(Source htmlDoc) {  
        Element titleElement=htmlDoc.findNextElement(0,"title");  
        if (titleElement == null) return null;  
        return CharacterReference.decodeCollapseWhiteSpace(titleElement.getContent());  
    }  
    
    /**
     * Walks forward through start tags whose name attribute equals key. For each one that is not
     * meta, such as <a name="keywords">, the search resumes after that tag's end. It returns the
     * content attribute of the first meta match, or null when none remains.
     */
    private static String getMetaValue(Source htmlDoc, String key) {  
        int pos = 0;  
        while (pos < htmlDoc.length()) {  
            StartTag startTag=htmlDoc.findNextStartTag(pos,"name",key,false);  
            if (startTag == null) return null;  
            if (startTag.getName() == HTMLElementName.META)  
                return startTag.getAttributeValue("content");       
            pos = startTag.getEnd();  
        }  
        return null;  
    }
}
