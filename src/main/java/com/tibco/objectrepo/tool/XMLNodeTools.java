package com.tibco.objectrepo.tool;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.object.SubstitutionVariable;
import com.tibco.objectrepo.object.SubstitutionVariableAccessor;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.DefaultInstanceFactory;
import com.tibco.xml.datamodel.helpers.XiSerializer;
import com.tibco.xml.schema.channel.SchemaModelProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringBufferInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.xml.sax.InputSource;

/**
 * 
 * A class for get <tt>XiNode</tt>'s from files and for other useful
 * XML tools.  Suports substitution vairables.
 */
public class XMLNodeTools {

	static private boolean substitutionEnabled = false;
	static private SubstitutionVariableAccessor defaultSubVarAccessor = null;
	
	// Use the crimson parser as the SAX driver.
	static {
		// Set during class load, so it affects every SAX XMLReaderFactory lookup in the JVM that
		// runs afterwards.
		System.setProperty("org.xml.sax.driver","org.apache.crimson.parser.XMLReaderImpl");
	}
    

        static private DefaultInstanceFactory instanceFactory =  null;
	static {
		instanceFactory = DefaultInstanceFactory.newInstance();
	}
		
	public XMLNodeTools() {
		// do nothing
	}
	
	/**
	 * Read and get data from a stream, do substitution if enabled, uses default sub vars if
	 * setDefaultSubVars has been called.
	 * @param is The stream to read
	 * @param schp Instance of SchemaModelProvider
	 * @return XiNode The top level element
	 * @throws ObjectRepoException
	 */
     public static XiNode getDataFrom(InputStream is, SchemaModelProvider schp) throws ObjectRepoException {
		// Uses the process-wide settings; if substitution is on while no accessor is set, the call
		// fails with a NullPointerException at substitute.
		return getDataFrom(is,schp,defaultSubVarAccessor, substitutionEnabled);
	}

	/**
	 * Delegates to the string variant with the default substitution settings;
	 * always returns null.
	 * @param jsonString
	 * @param schp Instance of SchemaModelProvider
	 * @return always null
	 * @throws ObjectRepoException
	 */
	public static XiNode getDataFrom(String jsonString, SchemaModelProvider schp) throws ObjectRepoException {
		return getDataFrom(jsonString,schp,defaultSubVarAccessor, substitutionEnabled);
	}
	
	
	/**
	 * Read and get data from a stream, use a SchemaModelProvider 
	 * attached to a GlobalVariableAccessor, optionally do substitution.
	 * @param is The stream to read
	 * @param schp Instance of SchemaModelProvider
	 * @param doSub if the vars should be substituted
	 * @return XiNode The top level element
	 * @throws ObjectRepoException
	 */
	public static XiNode getDataFrom(InputStream is, 
										SchemaModelProvider schp, 
										SubstitutionVariableAccessor gva,
										boolean doSub) 
								throws ObjectRepoException {
		InputStream inputStream = is;
		InputSource inputSource = new InputSource(is);
		// A new InputSource has no encoding set, so this is null here and UTF-8 is always used.
		String encoding = inputSource.getEncoding();
		if (encoding == null) {
		    encoding = "UTF-8";
		}

        XiNode result = null;
	
		if ( doSub ) {
							
			BufferedReader bis = null;
			try {
				bis = new BufferedReader(new InputStreamReader(is, encoding));
			} catch (UnsupportedEncodingException e) {
				throw new OperationFailedException("XML encoding not supported: "+e.toString());
			}
			StringBuffer sbuf = new StringBuffer();
			
			String line = null;
            try {
				// Lines are read and rejoined using the platform separator, so CRLF input becomes
				// LF on Unix, and a last line without a newline gains one.
				while ((line = bis.readLine())!=null) {
					sbuf.append(line);
					sbuf.append(lineSeparator);
				}
			} catch (IOException e) {
				throw new OperationFailedException("Exception while reading the xml: "+e);
			}
			
			line = sbuf.toString();
			
			String out = gva.substitute(line);
			// Empty output from substitution yields null rather than a parse error.
			if (out.equals("")) return null;
			// The substituted text is encoded with the same encoding it was read with.
			try {
				inputStream = new ByteArrayInputStream(out.getBytes(encoding));
			} catch (UnsupportedEncodingException e) {
				throw new OperationFailedException("XML encoding not supported: "+e.toString());
			}
		}
		
		try {
			if ( schp == null ) {    
				// Without a schema, a fresh factory is used for each call instead of the shared
				// one.
				result =  DefaultInstanceFactory.newInstance().parse(new InputSource(inputStream));
			} else {		
				result =  instanceFactory.parse(new InputSource(inputStream),schp);
			}
		}
		catch(Exception e){
		    throw new OperationFailedException("Exception while getting the XiNode: "+e);
		}

		return result;
	}
	
	/**
	 * Reading from a string is not implemented; always returns null.
	 * @param jsonString
	 * @param schp Instance of SchemaModelProvider
	 * @param doSub if the vars should be substituted
	 * @return always null
	 * @throws ObjectRepoException
	 */
    public static XiNode getDataFrom(String jsonString, 
    								SchemaModelProvider schp, 
                                    SubstitutionVariableAccessor gva,
                                    boolean doSub) 
                                throws ObjectRepoException {

        XiNode result = null;
        
        
        return result;
    }
    
    static private final String lineSeparator = System.getProperty("line.separator");
    
    /**
     * write an xml document to a stream
     * @param top The XiNode tree to read
     * @param os The stream to write to
     * @throws ObjectRepoException
     */
	public static void writeDataTo(XiNode top, OutputStream os) throws ObjectRepoException {
	    try {
			XiSerializer.serialize(top, os ,"UTF-8", true);
		} catch (IOException e) {
			
			throw new OperationFailedException("IO Exception while reading the xml: "+e);
		}
	}
	
	/**
	 * Turn on or off the substitution variable substitution
	 * @param flag
	 */
    
    public static void setSubstitutionOn(boolean enabled){
        substitutionEnabled = enabled;
    }
    
   	/**
	 * Set the substitution variable accessor that will be used by default
	 * if a specific one is not provided.
	 * 
	 * @param gva
	 */
	public static void setDefaultSubVars(SubstitutionVariableAccessor gva) {
		defaultSubVarAccessor = gva;
	}
    
	/**
	 * creates an element with a namespace using factory. 
	 * 
	 * @param namespace
	 * @param elementname
	 */
	
	public static XiNode createElement(String namespace, String elementname){
		return instanceFactory.createElement(new ExpandedName(namespace,elementname));    
	}
	
	/**
	 * prints out xiNode.
	 * @param xiNode
	 * @throws ObjectRepoException
	 */
	public static void printXiNode(XiNode xiNode) throws ObjectRepoException{
		writeDataTo(xiNode, System.out);
	}
	
	/**
	 * Searches depth-first, checking attributes and then namespaces before children; names are
	 * compared in full string form, including any namespace.
	 */
	public static XiNode get(XiNode xiNodeConfig, String fieldName){
		if (xiNodeConfig == null) return null;

		for (Iterator i = xiNodeConfig.getAttributes();i.hasNext();) {
			XiNode attr = (XiNode)i.next();
					
			if (attr.getName().toString().equals(fieldName)) return attr;
		}

		for (Iterator i = xiNodeConfig.getNamespaces();i.hasNext();) {
			XiNode attr = (XiNode)i.next();
					
			if (attr.getName().toString().equals(fieldName)) return attr;
		}


		for (Iterator nodes = xiNodeConfig.getChildren(); nodes.hasNext();) {
			XiNode el = (XiNode)nodes.next();
			if (el.getName() == null) continue;
			if (el.getName().toString().equals(fieldName)) return el;

			el = get(el,fieldName);
			if (el != null) return el;
		}
			
		return null;
	}
	
	/**
	 * Matches by local name only, ignoring the namespace; nodes without a name, such as text, are
	 * skipped and not descended into.
	 */
	public static XiNode getElementOrAttribute(XiNode xiNodeConfig, String fieldName) {
		if (xiNodeConfig == null) return null;

		for (Iterator i = xiNodeConfig.getAttributes();i.hasNext();) {
			XiNode attr = (XiNode)i.next();
			ExpandedName name = attr.getName();
			if (name != null) {
				if (name.getLocalName().equals(fieldName)) return attr;
			}
		}
	
		for (Iterator nodes = xiNodeConfig.getChildren(); nodes.hasNext();) {
			XiNode xiNode = (XiNode)nodes.next();
			ExpandedName name = xiNode.getName();
			if (name != null) {
				if (name.getLocalName().equals(fieldName)) return xiNode;
		
				xiNode = getElementOrAttribute(xiNode,fieldName);
				if (xiNode != null) return xiNode;
			}
		}
			
		return null;
	}	
	
	/**
	 * Substituted variable list of the form %%var%% in text
	 * @param text
	 * @return substituted string
	 * @throws ObjectRepoException
	 */
	private static String substituteVariables(String text, SubstitutionVariable[] subVars) throws ObjectRepoException {

		if (subVars == null) {
			throw new OperationFailedException("No substitution variables available");
		}
		
		// Buffer to fill
		StringBuffer buf = new StringBuffer(text);
		int aPos = text.length();

		for (int next,vPos=0; (vPos = text.lastIndexOf("%%",aPos)) >= 0;) {
			// "\%%" is an escaped marker; it becomes a literal "%%", and the scan moves on before
			// it.
			if ((vPos > 0) && (text.charAt(vPos-1) == '\\')) {
				buf.replace(vPos-1,vPos + 2,"%%");
				aPos = vPos-2;
				continue;
			}
			if (vPos >= 1) {
				// Runs of three or more '%' are narrowed so that vPos points at the last unescaped
				// "%%" pair.
				while (vPos >= 1 && ('%' == text.charAt(vPos-1))) {
					if ((vPos == 1) || (text.charAt(vPos-2) != '\\')) {
						vPos--;
					} else {
						break;
					}
				}
			}
			next = vPos-1;
			boolean found = false;
			while (next >= 1) {
				final char ch = text.charAt(next);
				// A variable name cannot contain whitespace; hitting whitespace abandons this
				// candidate.
				if (Character.isWhitespace(ch)) {
					aPos = next;
					break;
				} else if (ch == '%') {
					if (text.charAt(next-1) == '%') {
						if (next != 1) {
							if (text.charAt(next-2) == '\\') {
								if (next != 1) {
									buf.replace(next-2, next+1,"%%");
								}
								next--;
								continue;
							}
						}
						found = true;
						break;
					}
				}
				next--;
			}
			// An empty name, as in "%%%%", or an unterminated marker, is left unchanged.
			if (!found || (next >= vPos-1)) {
				aPos = next-1;
				continue;
			}
			String var = text.substring(next + 1, vPos);
			String val;
			if ((val = findSubstitutionValue(var, subVars)) == null) {
				throw new OperationFailedException("Substitution vairable "+var+" not found");
			}
			// Replaces "%%name%%" in full: with text "a%%x%%", next=2 and vPos=4, so positions 1
			// to 5 are replaced.
			buf.replace(next-1, vPos + 2, val);
			aPos = next-3;
		}
		return buf.toString();
	}
	
	// Try and find the given variable in the passed in array
	private static String findSubstitutionValue(String var, SubstitutionVariable[] subVars) {
		// The first variable with a matching name wins; a null name in the array throws a
		// NullPointerException.
		for (int i=0,n=subVars.length;i<n;i++) {
			if (subVars[i].getName().equals(var)) {
				return subVars[i].getValue();
			}
		}
		return null;
	}
}
