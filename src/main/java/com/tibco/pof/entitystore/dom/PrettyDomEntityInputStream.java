/*
 * Rebuilds a tree of entities from a DOM in which each entity is a "properties" element and its
 * children are nested "properties" elements. Property names are looked up through
 * PrettyDomEntityOutputStream.convertName, so readable names such as "__Type" are found where the
 * plain stream would use "__className". getEntitities creates and fills the entity, assigns the
 * stream's domain, then recurses into child elements, each read by a new stream that shares the
 * store, domain and parentMap. parentMap, keyed by DOM element, supplies the value for the
 * entity's mEntityStoreParent field, which the writer skips.
 */
package com.tibco.pof.entitystore.dom;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.MonitorProvider;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.WrapperIOException;
import com.tibco.pof.util.EntityTree;
import com.tibco.pof.util.Reflect;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * PrettyDomEntityInputStream reads the data of an Entity and its children from a DOM
 * written with the converted property names of PrettyDomEntityOutputStream
 * @see PrettyDomEntityOutputStream
 */
public class PrettyDomEntityInputStream extends DomEntityInputStream {
	
	/**
	 * Already-converted names; passing them through convertName again leaves them unchanged,
	 * because no mapping source equals a mapping target.
	 */
	public final static String TYPE_CLASS_NAME_MARKER = PrettyDomEntityOutputStream.convertName("__entityTypeClassName");

	public final static String ENTITY_CLASS_NAME_MARKER = PrettyDomEntityOutputStream.convertName("__className");
	
	/**
	 * Maps a DOM element to the value placed in the entity's mEntityStoreParent field; it may be
	 * null, in which case no parent is set.
	 */
	protected HashMap parentMap = null;
	
	public PrettyDomEntityInputStream(Element element, EntityStore entityStore, EntityDomain entityDomain, HashMap parentMap){
		super(element, entityStore, entityDomain);
		this.parentMap = parentMap;
	}
		
	public String getValue(String key){
		if (null==key)
			return null;
		return super.getValue(PrettyDomEntityOutputStream.convertName(key));
	}
	
	/**
	 * Gets the class name of the entity that is being read.
	 */
	public String getEntityClassName() throws IOException{
		return readString(ENTITY_CLASS_NAME_MARKER);
	}
	
	/**
	 * Gets the class name of the entity type that is being read.
	 */
	public String getEntityTypeClassName() throws IOException{
		return readString(TYPE_CLASS_NAME_MARKER);
	}	
	
	/**
	 * Missing fields and access failures are ignored on purpose, so entity classes without
	 * mEntityStoreParent still load.
	 */
	protected void readEntity(Entity entity) throws IOException {
		super.readEntity(entity);
		if (parentMap!=null) {
			String prop = (String)parentMap.get(mObjectRootElement);
			if (prop!=null) {
				try {
					Field f = Reflect.getDeclaredField(entity.getClass(), "mEntityStoreParent");
					f.setAccessible(true);
					f.set(entity, prop);
				} catch (NoSuchFieldException nsfe) {
					// ignore
				} catch (IllegalAccessException iae) {
					// ignore
				} 
			}
		}
	}

	public List readList(String key, List container, Class classType) throws IOException{
		if (null==key)
			return null;
		return super.readList(PrettyDomEntityOutputStream.convertName(key), container, classType);
	}
	


	public Map readMap(String key, Map container, Class classType) throws IOException{
		if (null == key)
			return null;
		return super.readMap(PrettyDomEntityOutputStream.convertName(key), container, classType);
	}


	public EntityTree getEntitities() throws IOException, ClassNotFoundException {
		try {
			Entity entity = null;
			// An EntityDomain type wraps instantiation errors in EntityStoreException; other types
			// let them reach the outer handlers, which wrap them in WrapperIOException.
			if (EntityDomain.class.isAssignableFrom(mEntityStore.getClassLoader().loadClass(getEntityTypeClassName()))) {
				try {					
					Class clazz = mEntityStore.getClassLoader().loadClass(getEntityClassName());
					entity = (Entity)clazz.newInstance();
				}catch(IllegalAccessException e){
					throw new EntityStoreException("EntityInputStream",e);
				}catch(InstantiationException e) {
					throw new EntityStoreException("EntityInputStream",e);
				}	
			} else {
				entity = (Entity) mEntityStore.getClassLoader().loadClass(getEntityClassName()).newInstance();
			}
			readEntity(entity);
			// Both branches assign this stream's domain, so any domain set while reading is
			// replaced.
			if (entity.getDomain() == null)		
				((InternalEntity)entity).setDomain(mEntityDomain);
			else 
				((InternalEntity)entity).setDomain(mEntityDomain);
			if (entity instanceof MonitorProvider) {
				getEntityStore().setMonitor(entity.getURI());
			}
			if (mEntityStore.getLogger().isRoleActive("debugRole"))
				mEntityStore.getLogger().debug("debugRole",mEntityStore.getLogCategory(), "Retrieved entity with uri " + entity.getURI() + " for " + mEntityDomain,null);
			EntityTree tree = new EntityTree(entity);
			readChildren(tree);
			return tree;
		}
		catch (IllegalAccessException e) {
			throw new WrapperIOException(e);
		} catch (InstantiationException e) {
			throw new WrapperIOException(e);
		}
		finally {
			// destroy runs even when reading fails, so a stream serves one getEntitities call and
			// cannot be reused afterwards.
			destroy();
		}
	}

	protected void readChildren(EntityTree tree) throws IOException, ClassNotFoundException {
		NodeList children = mObjectRootElement.getChildNodes();
		int count = children.getLength();
		for(int i=0; i < count; i++){
			Node node = children.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE){
				Element element = (Element)node;
				// Only direct child elements named "properties" are treated as child entities;
				// property elements are skipped. Recursion depth follows the nesting depth of the
				// DOM.
				if (element.getNodeName().equals("properties")) {
					PrettyDomEntityInputStream pdeis = new PrettyDomEntityInputStream(element,mEntityStore,mEntityDomain,parentMap);
					tree.add(pdeis.getEntitities());
				}
			}

		}
		
	}


		
}
