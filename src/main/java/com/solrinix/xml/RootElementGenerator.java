package com.solrinix.xml;

import java.io.File;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * <p><code>通过SAX解析器解析XML文档，可返回根`Element`对象，进行自己的树形XML内存结构遍历。
 * 在SAX回调中直接构建`Element`对象，并根据元素栈建立父子关系。
 * </code></P>
 * 
 * @see Element
 * @see org.xml.sax.HandlerBase
 * 
 */
public class RootElementGenerator extends HandlerBase {

	/**
	 * the locator used for position information of a cursor-like setting.
	 */
	protected Locator locator;

	/**
	 * the current text taken from sax character parsering or an empty string 
	 * if no text to the current parsered element.
	 */
	protected String text;

	/**
	 * store the root Element which match an xml begin with `< tag />`.
	 */
	protected Element rootElement;

	/**
	 * Used to collect Elements
	 */
	protected Stack elementsStack = new Stack();


	/**
	 * use to control SAX character read .
	 */
	boolean ignoreTextNode;


	/**
	 * construct RootElementGenerator that keeps text nodes.
	 */
	protected RootElementGenerator() {}


	/**
	 * construct RootElementGenerator with a special strategy.
	 * @param ignoreTextNode - when it is true, it will ignore the `#PCDATA` node.
	 */
	protected RootElementGenerator(boolean ignoreTextNode) {
		this.ignoreTextNode = ignoreTextNode;
	}

	/**
	 * return the root `Element` which is fully match this xml file, ignoring text nodes.
	 * @exception Exception - if parser or I/O errors occur
	 */
	public static Element fromXml(File file) throws Exception {
		return fromXml(file, true);
	}

	/**
	 * return the root `Element` which is fully match this xml file with ignore text strategy.
	 * @param ignoreTextNode - if using sax parser, whether ignore parser char `#PCDATA` or not 
	 * @exception Exception - if parser or I/O errors occur
	 */
	public static Element fromXml(File file, boolean ignoreTextNode) throws Exception {
		try{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);  
			factory.setValidating(false);
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = factory.newSAXParser();
			RootElementGenerator handler = new RootElementGenerator(ignoreTextNode);
			sp.parse( file, handler );

			return handler.rootElement;
		}catch(SAXException e) {
            if(e.getException()!=null) throw e.getException();
			throw e;
		}
	}

	/**
	 * return the root `Element` which is fully match this xml file, with a default matched 
	 * "ignore text node" strategy.
	 * @param is - the stream holding an XML document with one root element.
	 * @exception Exception - if parser or I/O errors occur
	 */
	public static Element fromXml(InputStream is) throws Exception {
		return fromXml(is, true);
	}

	/**
	 * return the root `Element` which is fully match this xml file.
	 * @param is - the stream holding an XML document with one root element.
	 * @param ignoreTextNode - if using sax parser, whether ignore parser char `#PCDATA` or not 
     * @exception Exception - if parser or I/O errors occur
	 */
	public static Element fromXml(InputStream is, boolean ignoreTextNode) throws Exception {
		try{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);  
			factory.setValidating(false);
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = factory.newSAXParser();
			RootElementGenerator handler = new RootElementGenerator(ignoreTextNode);
			sp.parse( is, handler );

			return handler.rootElement;
		}catch(SAXException e) {
            if(e.getException()!=null) throw e.getException();
			throw e;
		}
	}

	/**
	 * Receive notification of the start of an element.<br>
	 * i ignore namespaces.
	 *
	 * @param tagName the element type name.
	 * @param attributes - the attributes attached to the element.
	 * @exception SAXException - any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.DocumentHandler#startElement
	 */
	public void startElement(String tagName, AttributeList attributes) throws SAXException {
		Element child = new Element(tagName);
		if (elementsStack.empty())
			rootElement = child;

		int acnt = attributes!=null ? attributes.getLength() : 0;
		if(acnt > 0) {

			child.encureAttributesCount(acnt);
			for(int x =0; x < acnt; x++) {
				child.addAttibute(new Attribute(attributes.getName(x), attributes.getValue(x)));
			}
		}
		if(!"".equals(text) && !elementsStack.empty()) {
			Element parent = (Element)elementsStack.peek();
			Element  parsedText = new Element(Element.TAG_TEXT);
			parsedText.setTagValue(text);
			parent.addChild(parsedText);
		}
		elementsStack.push(child);
		text = "";
	}

	/**
	 * Receive notification of the end of an element.<br>
	 * @param tagName the element type name.
	 * @exception SAXException - any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.DocumentHandler#endElement
	 */
	public void endElement(String tagName) throws SAXException {

		Element child = (Element)elementsStack.pop();

		if (!elementsStack.empty()){
			((Element)elementsStack.peek()).addChild(child);
		}
		if(!"".equals(text)) {

			Element  parsedText = new Element(Element.TAG_TEXT);
			parsedText.setTagValue(text);
			child.addChild(parsedText);
		}
		text = "";
	}

	/**
	 * Receive notification of character data.
	 * <p>The Parser will call this method to report each chunk of character data.
	 * @param ch the characters from the XML document.
	 * @param start the start position in the array.
	 * @param length  the number of characters to read. 
	 * @exception SAXException - any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.DocumentHandler#characters
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		if( ignoreTextNode )
			return;
		if(length>0) {
			text = text=="" ? new String(ch, start, length) : text + new String(ch, start, length);
		}
	}

	public void setDocumentLocator(Locator locator) {

		this.locator = locator;
	}
}
