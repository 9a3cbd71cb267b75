/*
 * Carries a message between the SDK's tree form and the transport as a text body plus a
 * string-keyed header map. The public constructor seeds three default header entries, while the
 * package-private one adopts a caller's body and map directly. fromTree copies only an MTree's
 * text body into a fresh default envelope. toXmlString serializes a DOM node to text using one
 * shared static transformer factory.
 */
package com.tibco.sdk.amx;

import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.marshalling.MarshalConstants;

import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class Envelope
    implements MarshalConstants 
{
    private String body;
    /**
     * Raw map of header name to value; getHeaders hands out this same map, so changes made through
     * it show up in this envelope.
     */
    private HashMap headers;
    
    private static TransformerFactory transformerFactory = TransformerFactory.newInstance();
    
    /**
     * Constructor
     */
    public Envelope(){
        headers = new HashMap();
        // Every default-constructed envelope starts with these three entries, so headerCount
        // returns 3 before any setHeader call.
        headers.put("ae_type", "2");
        headers.put("ae_pfmt", "10");
        headers.put("ae_ver", "30"); 
    }
    
    /**
     * Stores the given map itself rather than a copy; with a null map, setHeader, getHeader and
     * headerCount throw NullPointerException.
     */
    Envelope(String body, HashMap headers) {
        this.body = body;
        this.headers = headers;
    }
    
    public void setBody(String text){
        this.body = text;
    }
    
    public String getBody(){
        return body;
    }

    public void setHeader(String header, String value) {
        this.headers.put(header, value);
    }
    
    public String getHeader(String header){
        // Returns null for a header never set; the cast means a non-String value put in through
        // getHeaders fails here with ClassCastException.
        return (String)this.headers.get(header);
    }
        
    public HashMap getHeaders() {
        return this.headers;
    }
    
    public int headerCount(){
        // Counts distinct keys, so setting an existing header again replaces its value without
        // raising the count.
        return this.headers.keySet().size();
    }

    public String toString(){
        return "{ " + body + "   " + headers.toString() + "  }";
    }

    /////////////
    //
    // Transformations
    //
    /////////////
    
    public static Envelope fromTree(MTree treeData) throws MException{
            Envelope envelope = new Envelope();
            // Only the text body carries over; the headers are the constructor defaults, not
            // anything taken from the tree.
            envelope.setBody(treeData.getTextBody());
            return envelope;
    }
    
    public static String toXmlString(Node node) {
	String text = null;
	try
	{
	    // A new Transformer is made per call from the shared factory; with no output properties
	    // set, it copies the node's content as is.
	    Transformer transformer = transformerFactory.newTransformer();
	    StringWriter sw = new StringWriter();
	    Result result = new StreamResult(sw);
	    Source xmlSource = new DOMSource(node);
	    transformer.transform(xmlSource, result);
	    text = sw.getBuffer().toString();
	}
	catch (Exception e) {
	    // Any failure is printed and swallowed, so callers get null instead of an exception.
	    e.printStackTrace();
	}
	return text;
    }
    
}
