/*
 * Static helpers over dom4j. They parse XML from a file path or a string with a SAXReader that
 * turns off external entities and external DTD loading where the parser allows it. They look up
 * elements and text by slash-separated paths such as "a/b/c" from the root or from a given
 * element, and they write a list of nested Maps to an XML file. Path steps go through
 * element(name), so at each level the first child with that name is taken.
 */
package com.solvodor.job.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class XMLUtils {

	/**
	 * 创建不解析外部实体的SAXReader
	 * @return
	 */
	private static SAXReader createSaxReader(){
		// The three features are set in order inside one try, so if the parser rejects one, that
		// feature and the ones after it keep their defaults.
		SAXReader saxReader = new SAXReader();
		try{
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}catch(SAXException e){
			//解析器不支持时沿用默认设置
		}
		return saxReader;
	}

	/**
	 * 解析xml文件
	 * @param xmlFile
	 * @return
	 * @throws DocumentException
	 */
	public static Document parseXml(String xmlFile) throws DocumentException{
		SAXReader saxReader = createSaxReader();
		// read(String) treats the argument as a system ID, that is a file path or URL, not as XML
		// content.
		return saxReader.read(xmlFile);
	}
	
	/**
	 * 解析xml内容
	 * @param xmlContent
	 * @return
	 * @throws DocumentException
	 */
	public static Document parseXmlContent(String xmlContent) throws DocumentException{
		SAXReader saxReader = createSaxReader();
		Reader read = new StringReader(xmlContent);
		return saxReader.read(read);
	}
	
	/**
	 * 获取指定标签的文本
	 * @param tagName
	 * @param doc
	 * @return
	 */
	public static String elementText(String tagName,Document doc){
		Element root = doc.getRootElement();
		
		if(tagName==null){
			return null;
		}
		return elementText(root,tagName);
	}
	
	/**
	 * 获取指定标签的文本
	 * @param e
	 * @param tagName
	 * @return
	 */
	public static String elementText(Element e,String tagName){
		// A path such as "head/title" goes through iteratorElement, and a plain name uses dom4j's
		// elementText. Both give null when a child is missing.
		if(tagName.indexOf("/")!=-1) {
			String[] tags = tagName.split("/");
			
			Element element = iteratorElement(tags, e);
			return element == null ? null : element.getText(); 
		}else{
			return e.elementText(tagName);
		}
	}
	
	/**
	 * 获取指定节点
	 * @param tagName
	 * @param doc
	 * @return
	 */
	public static Element element(String tagName,Document doc){
		Element root = doc.getRootElement();
		return element(tagName,root);
	}
	
	/**
	 * 获取指定节点
	 * @param e
	 * @param tagName
	 * @return
	 */
	public static Element element(String tagName,Element e){
		if(tagName==null){
			return null;
		}
		if(tagName.indexOf("/")!=-1) {
			String[] tags = tagName.split("/");
			return iteratorElement(tags, e);
		} else {
			return e.element(tagName);
		}
	}
	
	/**
	 * Walks the tags from e, so ["a","b"] gives e.element("a").element("b"). It returns null at
	 * the first missing step.
	 */
	private static Element iteratorElement(String[] tags,Element e){
		Element src = e;
		Element target = null;
		for(int i=0;i<tags.length;i++){
			if(target == null){
				target = src.element(tags[i]);
			}else{
				target = target.element(tags[i]);
			}
			if(target == null){
				break;
			}
		}
		return target;
	}
	
	/**
	 * 集合数据到xml
	 * @param list
	 * @param file
	 * @throws IOException
	 */
	public static void collectionToXml(List<Map> list,File file) throws IOException{
		// Writes no doc type and no comment.
		collectionToXml(list,file,null,null,null,null);
	}
	
	/**
	 * 集合数据到xml
	 * @param list
	 * @param file
	 * @param name
	 * @param publicId
	 * @param dtd
	 * @param comment
	 * @throws IOException
	 */
	public static void collectionToXml(List<Map> list,File file,String name,String publicId,String dtd,String comment) throws IOException {
		
		//创建文档对象
		Document document = DocumentHelper.createDocument();
		
		//遍历集合创建子节点
		for(int i=0;i<list.size();i++) {
			Map e = list.get(i);
			// On the first item the document has no root, so its keys create the root. Later items
			// attach under that root. For example [{rows:{...}}, {row:{...}}] gives a root rows
			// that holds a row child.
			mapToElement(e, document.getRootElement(), document);
		}
		
		// The comment and the doc type are added after the content has been built.
		if(comment != null) {
			document.addComment(comment);
		}
		
		if(name != null) {
			document.addDocType(name, publicId, dtd);
		}
		
		// FileWriter writes in the platform's default encoding.
		XMLWriter output = new XMLWriter(new FileWriter(file));
		output.write(document);
		output.close();
	}
	
	private static void mapToElement(Map map,Element e,Document doc) {
		Set tags = map.keySet();
		Iterator it = tags.iterator();
		
		while(it.hasNext()) {
			String tagName = (String)it.next();
			Object o = map.get(tagName);
			
			// A nested Map becomes a child element. The key "#text" sets text, and any other
			// scalar becomes an attribute. At the top level (no element yet) each becomes the root.
			if(o instanceof Map) {
				Element child = createElement(tagName, e ,doc);
				
				mapToElement((Map)o,child,doc);
			}
			else if(o instanceof List) {
				// A List creates one element named by the key, and every Map in the list is
				// expanded into that same element, not into one element per item.
				List childs = (ArrayList)o;
				Element child = createElement(tagName, e ,doc);
				
				for(int i=0;i<childs.size();i++) {
					mapToElement((Map)childs.get(i),child,doc);
				}
			}
			else {
				if(e == null){ // 顶层的简单值成为根节点的文本
					createElement(tagName, e ,doc).setText(o.toString());
				}else if("#text".equals(tagName)){
					e.setText(o.toString());
				}else{
					e.addAttribute(tagName, o.toString());
				}
			}
		}
	}
	
	/**
	 * With no parent, the new element is added to the document as its root.
	 */
	private static Element createElement(String tagName,Element e,Document doc) {
		if(e == null) {
			return doc.addElement(tagName);
		}else {
			return e.addElement(tagName);
		}
	}
	
	/**
	 * 获取子节点集合
	 * @param tagName
	 * @param doc
	 * @return
	 */
	public static List<Element> elements(String tagName,Document doc){
		return elements(tagName, doc.getRootElement());
	}
	
	/**
	 * 获取子节点集合
	 * @param tagName
	 * @param e
	 * @return
	 */
	public static List<Element> elements(String tagName,Element e){
		// Every segment except the last is walked with element(name), then all children named by
		// the last segment are returned. So "rows/row" gives every row under the first rows.
		if(tagName.indexOf("/")!=-1) {
			Element r = e;
			String[] tags = tagName.split("/");
			for(int i=0;i<tags.length-1;i++){
				r = r.element(tags[i]);
			}
			return r.elements(tags[tags.length-1]);
		}
		else {
			return e.elements(tagName);
		}
	}
	
	public static void addElementAttribute(Element e, String name, String value) {
		e.addAttribute(name, value);
	}
	
	/**
	 * Each map entry becomes an attribute of e.
	 */
	public static void addElementAttributes(Element e, Map<String,String> attribute) {
		Iterator<String> it =attribute.keySet().iterator();
		while(it.hasNext()) {
			String name = it.next();
			String value = attribute.get(name);
			e.addAttribute(name, value);
		}
	}
}
