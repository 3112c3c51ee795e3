/*
 * Turns a FreeMind .mm file into a Lucene Document with title, contents and rawcontents fields.
 * The file is read twice: XMLUtils parses it to collect text, then a raw byte copy is stored
 * compressed. Contents combine the element text with every TEXT attribute value, and whitespace is
 * collapsed. Any failure is rethrown as an IOException.
 */
package com.solvodor.search.ant;

import com.solvodor.job.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.dom4j.Attribute;
import org.dom4j.VisitorSupport;

public class FreeMindDocument {  
  
    /**
     * Both constructors are empty; all work is done by the static Document method.
     */
    public FreeMindDocument(File file) throws IOException {  
    }  
  
    public FreeMindDocument(InputStream stream) {  
    }  
  
    /** 
     * name: Document function:根据给定的文件创建并返回一个Document对象 描述: 
     *  
     * @param file 
     * @return Document 
     * @throws IOException 
     */  
    public static Document Document(File file) throws IOException {  
        try {
        	org.dom4j.Document document=XMLUtils.parseXml(file.getPath());
        	// getStringValue only gathers element text. FreeMind keeps most node labels in
        	// attributes, which is why the visitor below adds them.
        	final StringBuffer text = new StringBuffer(document.getStringValue()); //正文信息  
        	// FreeMind 把节点文字放在 TEXT 属性里
        	document.accept(new VisitorSupport() {
        		public void visit(Attribute attribute) {
        			if ("TEXT".equals(attribute.getName())) {
        				// The leading space keeps labels of adjacent nodes from running together
        				// into one token.
        				text.append(' ').append(attribute.getValue());
        			}
        		}
        	});
        	String contents = text.toString();
            contents = contents.replace("\n", " ");
            // Collapses runs of whitespace, for example "a \t\n  b" becomes "a b".
            contents = contents.replaceAll("\\s+"," ");
            String title=XMLUtils.elementText("node/richcontent/html/body/p",document);
            // When no title is found the file's base name is used, so notes.mm gives the title
            // "notes".
            if(StringUtils.isBlank(title)){
            	title = FilenameUtils.getBaseName(file.getName());
            }
            
            System.out.println(title+"=="+contents);
            Document doc = new Document();  
            // The title is tokenized and searchable but stored without length norms.
            doc.add(new Field("title", title, Field.Store.YES,  
                    Field.Index.ANALYZED_NO_NORMS));  
            // The term vectors record positions and offsets, which highlighting code can read
            // back.
            doc.add(new Field("contents", contents, Field.Store.YES,  
                    Field.Index.ANALYZED, Field.TermVector.WITH_POSITIONS_OFFSETS));  
            
            FileInputStream inputStream;  
            inputStream = new FileInputStream(file);  
            ByteArrayOutputStream byteArrayOutputStream = null;  
            try {  
                byteArrayOutputStream = new ByteArrayOutputStream();  
                byte[] buffer = new byte[65536];  
                int n = inputStream.read(buffer);  
                // read returns -1 at end of file, which ends the loop; the 64 KB buffer is only a
                // chunk size.
                while (n > 0) {  
                    byteArrayOutputStream.write(buffer, 0, n);  
                    n = inputStream.read(buffer);  
                }  
                // COMPRESS stores the bytes compressed and leaves them unindexed, so the original
                // file can be recovered from the hit.
                doc.add(new Field("rawcontents", byteArrayOutputStream  
                        .toByteArray(), Field.Store.COMPRESS));  
            } finally {  
                IOUtils.closeQuietly(inputStream);  
                IOUtils.closeQuietly(byteArrayOutputStream);  
            }  
  
            return doc;
        } catch (Exception e) {  
            // Parse errors are also wrapped here; FileExtensionDocumentHandler turns the
            // IOException into a DocumentHandlerException.
            throw new IOException(e);  
        }  
    }  
    
    /** 
     * @param args 
     * @throws IOException 
     */  
    public static void main(String[] args) throws IOException {  
        // Manual check that parses files numbered 1 to 499 in a fixed folder, skipping numbers
        // with no file, and prints each title and contents.
        for(int i=1;i<500;i++){
        	File file=new File("D:\\minds\\"+i+".mm");
        	if(file.exists())
        	FreeMindDocument.Document(new File("D:\\minds\\"+i+".mm"));
        }
    }  
}
