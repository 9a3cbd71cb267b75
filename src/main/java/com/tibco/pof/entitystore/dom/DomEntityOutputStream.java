/*
 * Writes an entity's properties into a DOM as child "property" elements of a root element, each
 * identified by a "name" attribute. Every write first removes any earlier element with that name
 * and then appends a fresh one, so the last write wins and rewritten properties move to the end.
 * Null values are never stored, which makes writing null equivalent to deleting the property. Byte
 * arrays are encoded to text, and lists and maps become nested "value" children that
 * DomEntityInputStream reads back.
 */
package com.tibco.pof.entitystore.dom;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entitystore.AbstractEntityOutputStream;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.Encode;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An EntityOutputStream that writes the entity property information to a DOM
 * <properties>
 * <property name="locale" value="en_US"/>
 * <property name="mEntityStoreVersion" value="1.1"/>
 * </properties>
 * @see DomEntityInputStream
 */
public class DomEntityOutputStream extends AbstractEntityOutputStream {
	/**
	 * Combined with the property name so that each map gets its own null-key marker, e.g. field
	 * "attrs" gives "__nullkeyattrs".
	 */
	static final String NULL_KEY = "__nullkey"; // used for marking an entry having null as a key for maps
	Element mObjectRootElement = null; 
	
	/**
	 * Creates a DomEntityOutputStream
	 * @param element the root element of the stream
	 * @param entity the entity being persisted
	 */
	public DomEntityOutputStream(Element element, Entity entity){
		mObjectRootElement = element;
		mEntity = entity;
	}
	
	/**
	 * Creates an element and appends it 
	 * to the root element
	 * @return the new property element
	 */
	private Element createElement(){
		// New elements always go at the end of the root's children; callers remove any old element
		// with the same name first.
		Element element = mObjectRootElement.getOwnerDocument().createElement("property");
		mObjectRootElement.appendChild(element);
		return element;
	}
	
	/**
	 * Removes the attribute child from the root element
	 * @param attrName
	 */
	private void removeElement(String attrName){
		NodeList children = mObjectRootElement.getChildNodes();
		
		// The length is read once, which is sound because the method returns right after the only
		// removal, before the live NodeList can shift.
		final int length = children.getLength();

		for(int i= 0; i < length; i++){
			Node node = children.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE){
				Element child = (Element)node;
				if(child.getTagName().equals("property")){
					String name = child.getAttribute("name");
					// Only the first matching "property" child is removed, so a name is expected
					// to appear at most once.
					if(name == null)
						continue;
					else if(name.equals(attrName)){
						mObjectRootElement.removeChild(child);
						return;
					}
				}
			}
		}
	}
	/**
	 * Adds an attribute to the end of the DOM
	 * @param field
	 * @param value
	 */
	protected void put(String field, String value){
		// Removal happens before the null check, so putting null clears any earlier value for the
		// field.
		removeElement(field);
		if(value == null)
			return;
		final Element property_ = createElement();
		property_.setAttribute("name", field);
		property_.setAttribute("value", value);
	}


	/**
	 * This should store the name of the class of Entity that will be written using
	 * writeEntity();
	 */
	public void setEntityClassName(String pClassName) throws IOException{
		writeString("__className", pClassName);
	}

	public void setEntityTypeClassName(String pClassName) throws IOException{
		writeString("__entityTypeClassName", pClassName);
	}
	
	/**
	 * Writes a byte array to be persisted
	 */
	public void writeBytes(String field, byte[] value) throws IOException{
		removeElement(field);		
		// We don't persist null values
		if(value == null)
			return;
		Element prop = createElement();
		prop.setAttribute("name", field);
			try{
				// Encoding failures are logged and rethrown as IOException with the message only;
				// the element is already appended by then, with a name but no value.
				String result = Encode.encode(value);
				prop.setAttribute("value", result);
			}catch( Exception e){
				Logger.getLogger().debug("errorRole", "EntityOutputStream", Logger.getExceptionStackTrace(e), null);
				throw new IOException(e.toString());
			}

	}
	
	public void writeList(String field, List value) throws IOException{
		removeElement(field);
		if(value == null)
			return;
		List valueList = value;
		if(valueList != null){
			Iterator iterator = valueList.iterator();
			Element list = createElement();
			list.setAttribute("name", field);
			while(iterator.hasNext()){
				Object listObject = iterator.next();
				String objectString = null;
				// Non-String items are stored through toString, so reading them back gives
				// Strings, not the original types.
				if(listObject instanceof String)
					objectString = (String)listObject;
				else if(listObject != null)
					objectString = listObject.toString();
				Element listItem = list.getOwnerDocument().createElement("value");
				list.appendChild(listItem);
				listItem.setAttribute("val", objectString);
			}
		}
	}

	
	public void writeMap(String field, Map value) throws IOException{
		removeElement(field);
		if(value == null)
			return;
		Map valueMap = value;
		if(valueMap != null){
			Element map = createElement();
			map.setAttribute("name", field);
		    Iterator iterator = valueMap.keySet().iterator();
			while(iterator.hasNext()){
				Element mapItem = map.getOwnerDocument().createElement("value");
				map.appendChild(mapItem);
				// Keys are cast to String, so a map with non-String keys fails here with a
				// ClassCastException.
				String mapKey = (String)iterator.next();
				Object mapValue = valueMap.get(mapKey);
				String valueString = null;
				if(mapValue instanceof String)
					valueString = (String)mapValue;
				else if(mapValue != null)
					valueString = mapValue.toString();
				// Only a null key with a non-null value gets the marker; readMap turns the marker
				// back into a null key.
				if (mapKey == null && valueString!=null) 
					mapKey = NULL_KEY+field;
				mapItem.setAttribute("key", mapKey);
				mapItem.setAttribute("val", valueString);
			}
		}
	}
}
