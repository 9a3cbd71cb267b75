/*
 * Reads a deployment variables XML document with SAX into a GlobalVarArray, using element depth to
 * tell where each name and value sits. The root must be a repository element. Each element
 * directly under it starts a new GlobalVarArray, each element below that is one variable, and text
 * is captured only inside that variable's child elements. A closing name child pushes a new
 * GlobalVar, a closing value child sets the value on the variable at the top of the stack, and
 * closing the variable element pops it into the array.
 */
package com.tibco.repo;

import com.tibco.objectrepo.tool.Repo2XMLEscape;

import java.io.InputStream;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** Load a deployment variables XML file.
 *
 * @exclude
 */
public class DeploymentVarXMLLoader extends DefaultHandler {
    
	/**
	 * Holds the variable being built between its children; name must close before value, because
	 * value reads the top with peek.
	 */
	private Stack varStack;
	private Locator locator;
	private XMLReader xmlReader;
	private StringBuffer textBuffer;
	private boolean capturingText;
	/**
	 * Nesting level: 0 before the root, 1 inside repository, 2 in an array element, 3 in a
	 * variable, 4 in its name or value.
	 */
	private int depth;
	private GlobalVarArray vars;
	private boolean inRepository;
	private int repositoryCount;
	
    
    static RepoTraceType trace = new RepoTraceType("DeploymentVarXMLLoader");
    static {
    	RepoTrace.register(trace);
    }
    
    /** Java SAX API */
	public void startDocument() throws SAXException {
		// Resets the stack, buffer and counters at the start of each parse.
		this.varStack = new Stack();
		this.textBuffer = new StringBuffer();
		this.capturingText = false;
		this.depth = 0;
		this.inRepository = false;
		this.repositoryCount = 0;
	}

	/** Java SAX API */
	public void endDocument() throws SAXException {
	}
	
	/** Java SAX API */
	public void setDocumentLocator(Locator l) {
		locator = l;
	}

	/**  Java SAX API
	 *   Record the attributes and start the table for the elements. 
	 */
	public void startElement(String namespaceUri,
			String localName,
			String qName,
			Attributes attributes)
		throws SAXException {
    	
    	// Strips any prefix, so dv:name becomes name; with no colon indexOf gives -1 and the whole
    	// qName is kept.
    	if (qName != null && qName.length() > 0) {
    		localName = qName.substring(qName.indexOf(':')+1);
    	}
    	String tagName = Repo2XMLEscape.tokenNameEscapeReverse(localName);
    		
		if (this.inRepository) {
			if (this.repositoryCount < 1) {
				throw new SAXException("We expected only one top level repository element at "+locator.getLineNumber());
			}
			
			// If we're at top level of repository,
			// create a new global vars array.
			if (depth == 1) {
				vars = new GlobalVarArray();
			}
			
			// In a global var and name or value,
			// start capturing text.
			if (this.depth == 3) {
				// Only text inside a variable's name or value children is buffered.
				capturingText = true;
			}
			this.depth ++;
			return;
		}
		
		if (!"repository".equals(tagName)) {
			throw new SAXException("We expected repository as first element at "+locator.getLineNumber());
		}
		
		
		this.inRepository = true;
		this.repositoryCount++;
		this.depth ++;
		
		// When namespaceUri is empty, the namespace is read from the root's xmlns or xmlns:prefix
		// attribute instead.
		String ns = namespaceUri;
		if (ns == null || ns.length() == 0) {
			if (qName != null && qName.length() > 0) {
				int c = qName.indexOf(':');
				if (c > 0) {				
					ns = attributes.getValue("xmlns:"+qName.substring(0, c));
				} else {
					ns = attributes.getValue("xmlns");
				}
			} else {
				ns = attributes.getValue("xmlns");
			}
		}
		
		if (ns != null && (ns == null || !ns.startsWith("http://www.tibco.com/namespaces/"))) {
			return;
		}
		throw new SAXException("Not a valid deployment variable file");
	}
	
	/**  Java SAX API
	 */
	public void endElement(String namespaceUri,
			String localName,
			String qName) throws SAXException {
    	if (qName != null && qName.length() > 0) {
    		localName = qName.substring(qName.indexOf(':')+1);
    	}
		// Depth is decremented only after this check, so 4 means a name or value child just closed
		// and 3 means a variable element closed.
		if (depth == 4) {
			String blurb = textBuffer.toString();
			if (localName.equals("name")) {
				GlobalVar var = new GlobalVar(blurb, null);
				varStack.push(var);
			} else if (localName.equals("value")) {
				GlobalVar var = (GlobalVar)varStack.peek();
				var.setValue(blurb, null, System.currentTimeMillis());
			}
		} else if (depth == 3) {
			GlobalVar var = (GlobalVar)varStack.pop();
			vars.put(var,true);
		}
		// Every end tag clears the buffer and stops capture, so text from one child never carries
		// into the next.
		textBuffer = new StringBuffer();
		depth--;
		capturingText = false;
	}

	/* SAX2 */
	public void characters(char[] ch, int start, int length)  throws SAXException {
		if (capturingText) {
			if (length > 0) {
				textBuffer.append(ch,start,length);
			}
		}
	}

	/**
	 * Parses the whole stream through this handler and returns the array created for the last
	 * element directly under repository.
	 */
	public GlobalVarArray load(InputStream is) 
	throws Exception {
		XMLReader xmlReader = Utilities.getXMLReader();
		xmlReader.setContentHandler(this);
		xmlReader.setErrorHandler(this);
		xmlReader.parse(new InputSource(is));
		return vars;
	}
}
