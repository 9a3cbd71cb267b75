/*
 * Copies an XML stream through SXE and rewrites the text of elements that carry an isRef
 * attribute, using a map from old local paths to renamed ones. substituteRenamedUri parses with
 * this object as both content and error handler. startDocument resets the state for each parse,
 * and startElement copies the tag and its attributes and flags reference elements. characters
 * collects text, and endElement writes the text, rewritten if needed, and closes the tag. The
 * rewritten bytes are returned only when at least one reference changed.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.repo.Utilities;
import com.tibco.util.StringUtilities;
import com.tibco.xml.util.SXE;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RenameRefUriAssocXMLLoader extends DefaultHandler {
	
	/**
	 * @param uriMap maps old local paths to their renamed local paths
	 */
	public RenameRefUriAssocXMLLoader(HashMap uriMap) {
		super();
		// The map is stored by reference, so entries the caller adds later are seen by later
		// parses.
		this.uriMap = uriMap;
	}

	public InputStream substituteRenamedUri(InputStream inputStream, String context) throws OperationFailedException {
		XMLReader xmlReader = Utilities.getXMLReader();
		xmlReader.setContentHandler(this);
		xmlReader.setErrorHandler(this);

		try {
			// Parsing drives all the callbacks below, and endDocument has flushed the output into
			// outputBuffer by the time it returns.
			xmlReader.parse(new InputSource(inputStream));
		} catch (SAXException e) {
			// A SAXException that wraps another exception, such as the encoding or I/O errors
			// raised by startDocument and endDocument, is reported with its own message and the
			// wrapped cause; otherwise a generic message is used.
			Exception ex = e.getException();
			if (ex != null)
				throw new OperationFailedException(e.getMessage(), context, ex);
			else
				throw new OperationFailedException("Parsing error.", context, e);
		} catch (Throwable e) {
			throw new OperationFailedException("Encounter exception during parsing", context, e);
		}
		// When no reference changed, the caller gets back the same stream object that was passed
		// in and parsed.
		if (modified)
			return new ByteArrayInputStream(outputBuffer.toByteArray());
		return inputStream;
	}
	
	
	public void startDocument() throws SAXException {
		// Reset here rather than in the constructor, so an instance reused for another stream
		// starts each parse clean.
		modified = false;
		outputBuffer = new ByteArrayOutputStream();
		try {
			// UTF-8 here matches the encoding declared in the header written just below.
			writer = new BufferedWriter(new OutputStreamWriter(
					outputBuffer,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new SAXException(e);
		}
		sxeWriter = new SXE(writer);
		sxeWriter.writeHeader("1.0", "UTF-8");
		textBuffer = new StringBuffer();
	}

	public void endDocument() throws SAXException {
		// Writes out what SXE still holds and then flushes the BufferedWriter; without this, bytes
		// could stay buffered and be missing from outputBuffer when substituteRenamedUri copies
		// it.
		sxeWriter.closeTag();
		sxeWriter.flush();
		sxeWriter.writeLineBreak();
		try {
			writer.flush();
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	public void startElement(String uri, String localName, String qName,
							 Attributes attributes) throws SAXException {
		if (qName != null) {
			sxeWriter.writeElem(qName, -1);
		} else {
			sxeWriter.writeElem(localName, -1);
		}

		for (int i = 0; i < attributes.getLength(); i++) {
			if (attributes.getQName(i) != null) {
				sxeWriter.writeAttr(attributes.getQName(i), attributes.getValue(i));
			} else {
				sxeWriter.writeAttr(attributes.getLocalName(i), attributes.getValue(i));
			}
		}
		// Only an element whose own attributes include isRef is flagged, and the start of a child
		// element resets the flag.
		inRefElement = attributes.getValue("isRef") != null;
		// Only text gathered after the most recent start or end tag is written when an element
		// closes.
		textBuffer = new StringBuffer();
	}

	/**
	 *  Handle endElement events during a parse.
	 *
	 * @param  uri            See SAX API documentation for Default Handler
	 * @param  localName      See SAX API documentation for Default Handler
	 * @param  qName          See SAX API documentation for Default Handler
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Text is trimmed, so surrounding whitespace is not copied, and whitespace-only text is
		// omitted for elements that are not references.
		String text = textBuffer.toString().trim();
		textBuffer = new StringBuffer();

		if (inRefElement) {
			String newUri = rewriteUri(text);
			// The identity comparison works because rewriteUri returns the very same String object
			// when no mapping applies.
			if (newUri != text) {
				sxeWriter.writeText(newUri);
				modified = true;
			} else {
				sxeWriter.writeText(text);
			}
			inRefElement = false;
		} else {
			if (text.length() > 0) 
				sxeWriter.writeText(text);
		}
		if (qName != null) {
			sxeWriter.flush(qName);
		} else {
			sxeWriter.flush(localName);
		}
	}

	/**
	 *  Handle character data during a parse.
	 *
	 * @param  ch             See SAX API documentation for Default Handler
	 * @param  start          See SAX API documentation for Default Handler
	 * @param  length         See SAX API documentation for Default Handler
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (length > 0)
			textBuffer.append(ch, start, length);
	}
	
	
	/**
	 * Looks up the local path of the whole path first and then of each ancestor, so the deepest
	 * mapped path wins. For example, for segments a, b, c.xsd it tries the whole path, then a/b,
	 * then a. On the first hit it replaces that key inside the original text with its new value,
	 * and with no hit it returns the argument itself.
	 */
	private String rewriteUri(String text) {
		VPath vPath = new VPath(text);
		VPath curPath = vPath;
		String newUri = null;
		VPath parentPath = null;
		while((curPath.depth() > 0)) {
			String key = curPath.getLocalPath();
			if ((newUri = (String)uriMap.get(key)) != null) {
				return StringUtilities.replace(text, key, newUri);
			}
			parentPath = curPath.getParent();
			curPath = parentPath;
		}
		return text;
	}
	
	
	
	private SXE sxeWriter;
	private ByteArrayOutputStream outputBuffer;
	private BufferedWriter writer;
	private HashMap uriMap;

	private boolean inRefElement;
	private boolean modified;

	private StringBuffer textBuffer;

}
