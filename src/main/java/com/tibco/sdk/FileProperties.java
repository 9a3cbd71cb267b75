package com.tibco.sdk;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.helpers.ParserFactory;

/**
 * This class is implemented in terms of com.tibco.sdk.properties.AssocProperties,
 * but it handles the parsing of the XML properties document.
 */

public class FileProperties
	extends com.tibco.sdk.properties.AbstractProperties
	implements MProperties
{

	com.tibco.sdk.properties.AssocProperties assocs;
	boolean changed;
	boolean validated;
	/**
	 * Set only by the path constructor, before parse runs, so parse can use it as the system id
	 * for resolving relative entities.
	 */
	String	path = null;

	/* ******************************************************************** */

/**
 * Construct a FileProperties object represented by the given stream.
 *
 * @param is a stream representing properties
 */

	public FileProperties(InputStream is)
		throws MException
	{
		super();
		parse(is);
	}

/**
 * Construct a FileProperties object represented by the given reader.
 *
 * @param r a reader representing properties
 */
	public FileProperties(Reader r)
		throws MException
	{
		super();
		parse(r);
	}

/**
 * Construct a FileProperties object represented by the given path.
 *
 * @param path the path to a properties document.
 */

	public FileProperties(String path) throws MException {
		super();
		// Must be set before parse, which reads it for setSystemId.
		this.path = path;
		try {
			parse(new FileInputStream(path));
		} catch (MException e) {
			// An MException from parse passes through unchanged. Other failures, such as a missing
			// file, are wrapped with the path.
			throw e;
		} catch (Exception e) {
			throw new MNestedException("AESDKJ-0415",e,path);
		}
	}

	/**
	 * Appends a value with the given name to the properties.
	 * 
	 * @see #get
	 * @see #getCount
	 * @see #set
	 *  
	 */
	public void append(String name, Object value) throws MException {
		assocs.append(name,value);
		// Set by append and set, and never reset.
		changed=true;
	}

	public Enumeration elements(String name) throws MException {
		return assocs.elements(name);
	}

	public Object get(String name) throws MException {
		// Values are decrypted by default.
		return assocs.get(name,true);
	
	}
	public Object get(String name, boolean decrypt) throws MException {
		return assocs.get(name,decrypt);
	}

	public int getCount(String name) throws MException {
		return assocs.getCount(name);
	}

	public String getPath(){
		return path;
	}

	public com.tibco.sdk.MPropertiesRegistry getRegistry() {
		// Always null for file-backed properties.
		return null;
	}

	protected void parse(Object input) throws MException {

		Parser parser;
		try { 
        		// Reads the org.xml.sax.parser system property. If that fails, the named driver is
        		// tried, and only if both fail is AESDKJ-0462 thrown.
        		parser = ParserFactory.makeParser(); // Use setting from system property
		} catch (Exception e) {
			try {
				// Fall back to the Microstar SAX driver
				parser = ParserFactory.makeParser("com.microstar.xml.SAXDriver");
			} catch (Exception ex) {
				throw new MException("AESDKJ-0462");
			}
		}

		// One handler takes all four SAX roles, so entity, DTD and element events all reach the
		// same builder.
		com.tibco.sdk.properties.AssocSaxHandler builder = new com.tibco.sdk.properties.AssocSaxHandler();
		parser.setEntityResolver(builder);
		parser.setDTDHandler(builder);
		parser.setDocumentHandler(builder);
		parser.setErrorHandler(builder);

		InputSource src=null;
		if (input instanceof InputStream){
			src=new InputSource((InputStream)input);
		}else if (input instanceof Reader){
			src=new InputSource((Reader)input);
		}else
			throw new MException("AESDKJ-0463",input.getClass().getName(),
				"InputStream/Reader"
			);

		if ( path != null ) {
			src.setSystemId(path);
		}

		try { 
			parser.parse(src);
			// Records only whether a DTD was present; toString uses it to decide whether to emit
			// one.
			validated = builder.hasDtd();
			assocs = new com.tibco.sdk.properties.AssocProperties(builder.getRoot());
		} catch (Exception e) {
			throw new MNestedException("AESDKJ-0415",e,path);
		}
	}

	public boolean isChanged() {
		return changed;
	
	}

	public boolean isLocked() {
		return false;

	}

	public boolean isWritable() {
		return true;

	}

	public void lock() throws MException {

	}
	public void set(String name, Object value) throws MException {
		assocs.set(name,value);
		changed=true;
	}
/**
 * Returns an XML string containing the first element of the assoc.
 */

	@Override
	public String toString() {
		// Formats only the first top-level entry.
		AssocPair appName = assocs.getAssoc().getNth(0);
		boolean wantDtd = false;
		if (validated) {
			wantDtd = true;	
		}
		com.tibco.sdk.properties.PropertyFormatter formatter = new com.tibco.sdk.properties.PropertyFormatter(wantDtd);
		formatter.appendElement(new com.tibco.sdk.properties.AssocElement(appName.getName(), (Assoc)appName.getValue(),"/",this));
		return formatter.toString();
	}

}
