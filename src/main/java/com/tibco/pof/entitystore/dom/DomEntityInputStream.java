/*
 * Reads an entity's persisted properties back from a DOM written by DomEntityOutputStream. Every
 * property is a direct child element of the root, found by its "name" attribute. Scalar values
 * come from the "value" attribute, byte arrays are decoded from that text with Encode, and lists
 * and maps are rebuilt from nested child elements carrying "val" and "key" attributes. Only direct
 * children of the root are searched, so nested elements never satisfy a lookup.
 */
package com.tibco.pof.entitystore.dom;

import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entitystore.AbstractEntityInputStream;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.Encode;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DomEntityInputStream can be used to read the data of an Entity From a DOM
 * <properties>
 * <property name="locale" value="en_US"/>
 * <property name="mEntityStoreVersion" value="1.1">
 * 	<value>etc</value>
 * 	</property>
 * </properties>
 * @see DomEntityOutputStream
 */
public class DomEntityInputStream extends AbstractEntityInputStream{
	Element mObjectRootElement = null;
	
	/**
	 * Constructor for DomEntityInputStream
	 * @param element the root element of the properties object to be read
	 * @param entityStore the entity store
	 * @param domain the domain to which the retrieved uris belong
	 */
	public DomEntityInputStream(Element element, EntityStore entityStore, EntityDomain domain){
		super(entityStore, domain);
		mObjectRootElement = element;
	}
	
	public Element getElement(){
		return mObjectRootElement;
	}
	
	/**
	 * Returns the first direct child whose "name" equals key; an empty "value" attribute is
	 * treated as absent, so an empty string written out reads back as null.
	 */
	public String getValue(String key){
		NodeList children = mObjectRootElement.getChildNodes();
		int count = children.getLength();
		for(int i=0; i < count; i++){
			Node node = children.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE){
				Element element = (Element)node;
				if(((Element)node).getAttribute("name").equals(key)){
					String readValue = element.getAttribute("value");
					if(readValue == null || readValue.length() <= 0)
						return null;
					else
						return readValue;
				}
			}
		}
		return null;
	}
	
	/**
	 * Gets the class name of the entity that is being read.
	 */
	public String getEntityClassName() throws IOException{
		return readString("__className");
	}
	
	/**
	 * Gets the class name of the entity type that is being read.
	 */
	public String getEntityTypeClassName() throws IOException{
		return readString("__entityTypeClassName");
	}	
	
	public byte[] readBytes(String key) throws IOException{
		String val = null;
		
			val = getValue(key);
		
		// A missing property yields null rather than an exception; decoding failures are logged
		// and rethrown as IOException carrying only the message text.
		if(val == null)
			return null;
		else{
			try{
				return Encode.decode(val);
			}catch( Exception e){
				Logger.getLogger().debug("errorRole","EntityInputStream", Logger.getExceptionStackTrace(e), null);
				throw new IOException(e.toString());
			}
		}
	}
	
	public List readList(String key, List container, Class classType) throws IOException{
		NodeList children = mObjectRootElement.getChildNodes();
		Element listElement = null;
		int count = children.getLength();
		// The loop has no break, so if several children share the name the last one is used.
		for(int i=0; i < count; i++){
			Node node = children.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE){
				Element element = (Element)node;
				if((element).getAttribute("name").equals(key))
					listElement = element;
			}
		}
		if(listElement != null){
			// When no container is supplied, one is created reflectively from classType, which
			// therefore needs an accessible no-argument constructor; this happens only when the
			// property exists.
			if(container == null){
				try {
					container = (List)classType.newInstance();
				} catch (Exception e) {
					Logger.getLogger().debug("errorRole","EntityInputStream", Logger.getExceptionStackTrace(e), null);
					throw new IOException(e.toString());
				}
			}
			NodeList listChildren = listElement.getChildNodes();
			if(listChildren != null){
				count = listChildren.getLength();
				for(int i=0; i < count; i++){
					Node node = listChildren.item(i);
					if(node.getNodeType() == Node.ELEMENT_NODE){
						// Items are added as the raw "val" strings, so non-String elements written
						// through toString come back as Strings.
						container.add(((Element)node).getAttribute("val"));
					}
				}
			}
			return container;
		} else
			return null;
	}

	/**
	 * Unlike readList, this stops at the first child with a matching name.
	 */
	public Map readMap(String key, Map container, Class classType) throws IOException{
		NodeList children = mObjectRootElement.getChildNodes();
		Element mapElement = null;
		int count = children.getLength();
		for(int i=0; i < count; i++){
			Node node = children.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE){
				Element element = (Element)node;
				if(((Element)node).getAttribute("name").equals(key)){
					mapElement = element;
					break;
				}
			}
		}
		if(mapElement != null){
			if(container == null){
				try {
					container = (Map)classType.newInstance();
				} catch (Exception e) {
					Logger.getLogger().debug("errorRole","EntityInputStream", Logger.getExceptionStackTrace(e), null);
					throw new IOException(e.toString());
				}
			}
			NodeList entryNodes = mapElement.getChildNodes();
			if(entryNodes != null){
				count = entryNodes.getLength();
				for(int i=0; i < count; i++){
					Node node = entryNodes.item(i);
					if(node.getNodeType() == Node.ELEMENT_NODE){
						Element element = (Element)node;
						String value = element.getAttribute("val");
						String mapKey = element.getAttribute("key");
						// The null-key marker is suffixed with the property name, so for key
						// "attrs" an entry keyed "__nullkeyattrs" is restored as a null key.
						if (mapKey.equals(DomEntityOutputStream.NULL_KEY+key)) { 
							// marker written for a null map key
							mapKey =null;
				        }
						container.put(mapKey, value);
					}
				}
			}
			return container;
		} else
			return null;
	}
	
}
