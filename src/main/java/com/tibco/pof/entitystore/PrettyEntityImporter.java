/*
 * Reads entities from the pretty XML layout into a mutable domain. The Node constructor first
 * walks nested properties elements and, for each one without an explicit parent value, records the
 * URI of its enclosing entity in parentMap. Every PrettyDomEntityInputStream built here receives
 * that map. importEntities parses the Reader only when no element was given. importEntitiesHelper
 * then turns each properties element into an EntityTree and stores the bytes of each inputstream
 * element in the domain. handleEntity walks a tree depth first, adding each entity to the domain
 * and marking it for storage when mAddIntoDomain is set.
 */
package com.tibco.pof.entitystore;

import com.tibco.pof.entity.AbstractEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityImportExportListener;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.LeafEntity;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.dom.DomEntityInputStream;
import com.tibco.pof.entitystore.dom.PrettyDomEntityInputStream;
import com.tibco.pof.entitystore.dom.PrettyDomEntityOutputStream;
import com.tibco.pof.util.EntityTree;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * PrettyEntityImporter imports entities from the pretty DOM format. If the Node is given
 * to the constructor, PrettyEntityImporter collects the information about the parents
 * before importing. Otherwise, the Reader is passed to the parent, and no information
 * about the parent is collected. The parents are in a HashMap keyed by the nodes.
 */
public class PrettyEntityImporter extends EntityImporterImpl {

	public static final String PRETTY_PARENT_NAME = PrettyDomEntityOutputStream.convertName("mEntityStoreParent");
	public static final String PRETTY_TYPE_NAME = PrettyDomEntityOutputStream.convertName("__entityTypeClassName");
    public static final String PRETTY_ID = PrettyDomEntityOutputStream.convertName("mID");
    
    
    /**
     * Maps a properties Element to the URI of its parent. Only the Node constructor fills it, so
     * it stays empty when the Reader constructor is used.
     */
    protected HashMap parentMap = new HashMap();

	public PrettyEntityImporter(MutableDomain domain, Reader reader) {
		super(domain, reader);
	}
    /**
     * The parent URIs of nested properties nodes without an explicit parent are
     * collected in a HashMap that's keyed by the nodes.
     */    
    public PrettyEntityImporter(Node node, MutableDomain domain, String rootDomainURI) {
		// The empty reader only satisfies the parent constructor; it is never parsed, because
		// mNode is already set when importEntities runs.
		super(domain, new java.io.StringReader(""));
		if(node instanceof Element) {
            mNode = (Element)node;
        } else {
            throw new IllegalArgumentException("Passed non-Element to " +
                                               "PrettyEntityImporter constructor");
        }
		
		// Only top-level properties children start a walk, each seeded with rootDomainURI as its
		// parent; other children are ignored here.
		NodeList list = node.getChildNodes();
		int count = list.getLength();
		for (int i = 0; i < count; i++) {
			Node subNode = list.item(i);
			if (subNode instanceof org.w3c.dom.Element) {
				if (null != subNode.getNodeName() && subNode.getNodeName().equals("properties")) {
					collectParents(subNode, rootDomainURI);
				}
			} 
		}
	}
    /**
     * Records the parent for this node unless it carries its own parent property, then recurses
     * into nested properties children. Those children get this node's own URI as their parent.
     */
    private void collectParents(Node theNode, String parent) {
    	if (!(theNode instanceof Element)) {
    		return;
    	}
    	NodeList props = ((Element)theNode).getChildNodes();
    	if (null == getValue(theNode, PRETTY_PARENT_NAME)){    			      
    		parentMap.put(theNode, parent);
    	}
        
        int len = props.getLength();
		// The URI handed to children is parent/type/id, built from this node's own values.
		// Example: parent pof:/d, type value Foo and id value 7 give pof:/d/Foo/7.
		String child = parent + "/" + getValue(theNode, PRETTY_TYPE_NAME)
						  + "/" + getValue(theNode, PRETTY_ID);
        for(int i = 0; i < len; i++) {
            Node node = props.item(i);
			if (node instanceof Element) {
	            if (null != node.getNodeName() && node.getNodeName().equals("properties")) {
					collectParents(node, child);
				}
			} 
        }
	}
    /**
     * Looks at direct element children only and returns the value attribute of the first one whose
     * name attribute matches. A missing or empty value and a missing match both give null, so
     * callers cannot tell these cases apart.
     */
    public static String getValue(Node n, String name){
        NodeList list = n.getChildNodes();
        int len = list.getLength();
        for (int i = 0; i < len; i++) {
        	
            Node prop = list.item(i);
            if (prop.getNodeType() == Node.ELEMENT_NODE){
            	Element property = (Element) prop ;
                String pname = property.getAttribute("name");
                if (pname.equals(name)) {
                    String value = property.getAttribute("value");
                    if(value == null || value.length() <= 0) value = null;
                    return value;
                }
            }
        }
        return null;
    }
    @Override
    protected DomEntityInputStream getEntityInputStream(Element ele) {
        // Every stream built for a properties element receives the shared parentMap.
        return new PrettyDomEntityInputStream(ele, getEntityStore(), mEntityDomain, parentMap);
    }
    
    @Override
    public List importEntities() throws IOException {
        return importEntities(true);
    }
    public List importEntities(boolean addToDomain) throws IOException {
        getLogger().debug("debugRole",
                          "EntityImporter",
                          "importing into domain " + getEntityStore().toString(),
                          null);
        mSkipped = new HashMap();
        ArrayList parsed = new ArrayList();
        // The Reader constructor gives no node: the document is read from the Reader, as the
        // parent does.
        if(mNode == null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // External general entities, external parameter entities and external DTD loading
                // are turned off before the Reader is parsed.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                mNode = factory.newDocumentBuilder().parse(new InputSource(mReader)).getDocumentElement();
            } catch (IOException e) {
                // An IOException passes through unchanged; any other exception is wrapped in
                // WrapperIOException, so callers see only IOException.
                throw e;
            } catch (Exception e) {
                throw new WrapperIOException(e);
            }
        }
        importEntitiesHelper(mNode);
        if(addToDomain) addParsedToDomain(parsed);
        // After import, each URI in mRootRoleReferences is looked up in the domain and attached to
        // the root role entity if it is a LeafEntity. Unresolved URIs and non-leaf entities are
        // skipped.
        if(mRootRoleEntity != null && mRootRoleReferences != null) {
            for(Iterator i = mRootRoleReferences.iterator(); i.hasNext();) {
                Entity ent = mEntityDomain.getEntityByURI((String)i.next());
                if(ent instanceof LeafEntity) {
                    mRootRoleEntity.addChild((LeafEntity)ent);
                }
            }
        }
        return mImportedEntities;
    }

	class PrettyImportEntityInputStream extends ImportEntityInputStream {
        public PrettyImportEntityInputStream(EntityStore store, EntityDomain dom) {
            super(store, dom);
        }
        
        /**
         * The cast relies on setEntityInputStream having been given a PrettyDomEntityInputStream,
         * which is what getEntityInputStream here returns.
         */
        public EntityTree getEntities() throws IOException, ClassNotFoundException {
            return ((PrettyDomEntityInputStream)mEIS).getEntitities();
        }
    }

	/**
	 * Walks the element's direct children. persistent-objects wrappers are recursed into,
	 * properties elements become entity trees and inputstream elements become stored byte streams;
	 * other elements and text nodes are ignored.
	 */
	@Override
	protected void importEntitiesHelper(Element node) 
			throws EntityStoreException, IOException, EntityLockedException{
        PrettyImportEntityInputStream ieis = null;
        NodeList nodes = node.getChildNodes();
        int len = nodes.getLength();
        for(int i = 0; i < len; i++) {
            Node n = nodes.item(i);
            if(n.getNodeType() == Node.ELEMENT_NODE) {
            	Element ele = (Element)n;
                if(ele.getTagName().equals("persistent-objects")) {
                    importEntitiesHelper(ele);
                } else if(ele.getTagName().equals("properties")) {
                    DomEntityInputStream eis = getEntityInputStream(ele);
                    String eisclass = eis.getEntityClassName();
                    // One import stream is created lazily and reused for every properties element
                    // at this level, with each element's stream swapped in. A recursive call
                    // creates its own.
                    if(ieis == null) {
                        ieis = new PrettyImportEntityInputStream(getEntityStore(), mEntityDomain);
                    }
                    ieis.setEntityInputStream(eis);
                    EntityTree et = null;
                    try {
                        et = ieis.getEntities();
                    } catch(ClassNotFoundException e) {
						getLogger().debug("errorRole",
                                          "EntityImporter",
                                          "Could not find Java class " + 
                                          				eisclass, 
                                          null);
                        continue;
                    }
                    mImportedEntities.add(et.getEntity());
                    // Only the last tree read remains in mEntityTree, which getEntityTree returns.
                    mEntityTree = et;
                } else if (ele.getTagName().equals("inputstream")) {
	            	// No domain is passed; only the uri string and the bytes are read from this
	            	// element.
	            	DomEntityInputStream eis = new PrettyDomEntityInputStream(ele,
                                                                              getEntityStore(), 
                                                                              null,
                                                                              parentMap);
    		        String uri = eis.readString("uri");                    
    		        byte[] array = eis.readBytes("inputstream");
    		        if(array == null) {
                        getLogger().debug("errorRole",
                                          "EntityImporter",
                                          "Could not find bytes in the imported data", 
                                          null);
                    } else {
                        InputStream is = new ByteArrayInputStream(array);
                        mEntityDomain.storeInputStream(uri, is, array.length);
                        
                        // The map key drops the last extension and adds the pof:/ prefix; for
                        // example, lib/a.xsd becomes pof:/lib/a before getShortURI. A uri without
                        // a dot is used as is, without the prefix.
                        String shortUri = uri;
                        int extIndex = uri.lastIndexOf('.');
                        if(extIndex >= 0) {
                            shortUri = "pof:/" + uri.substring(0,extIndex);
                        }
                        mStreamMap.put(UriFactory.getShortURI(shortUri),array);                    
                    }
	            }
            }
        }
    }

	/**
	 * Accepts either an EntityTree or a bare entity, which must be both a MutableEntity and an
	 * InternalEntity or the casts throw ClassCastException. It processes this entity first, then
	 * recurses into each child tree.
	 */
	protected void handleEntity(Object obj) throws ClassNotFoundException {
        MutableEntity me = null;
        if(obj instanceof EntityTree) {
            // obj is an EntityTree
            EntityTree et = (EntityTree)obj;
            me = (MutableEntity)et.getEntity();
        } else {
            // obj is an Entity
            me = (MutableEntity)obj;
        }
                
        InternalEntity ie =  (InternalEntity)me;
        // Every imported entity starts out as new and as a revision; only the URI match below
        // turns isNew off.
        ie.setIsNew(true);
    
        mCurrentEntity = me;
         if(me instanceof EntityImportExportListener) {
            ((EntityImportExportListener)me).onImport(this);
        }
        // The entity's own listener runs before the importer-level listener and the walker. All of
        // them see mCurrentEntity already set to this entity.
        if(mListener != null) mListener.onImport(this);

        if(mWalker != null) mWalker.executeEntityStoreWalk(me,0);
        
        getEntityStore().getLogger().debug("debugRole",
            "EntityImporter",
            "importing entity " + ie.toStringInstance() +
                " with esp " + ((InternalEntity)me).getEntityStoreParentURI(),
            null);

        ((InternalEntity)me).setIsRevision(true);
    
        mSeen.add(me);
        if(mAddIntoDomain) {
            // Without URI migration, an entity whose URI already exists in the domain takes that
            // entity's local ID and is no longer marked new. With migration it stays new; both
            // paths mark it for storage.
            if(!getMigrateURIs()) {
                Entity existingEntity = mEntityDomain.getChildByURI(me.getURI());
                if(existingEntity != null) {
                    // reuse the local ID of the entity already in the domain
                    ie.setIsNew(false);
                    ie.setLocalID(((InternalEntity)existingEntity).getLocalID());
                }
                me.markForStorage();
            } else {
                me.markForStorage();
            }
        }
        // The entity is added to the domain whether or not it was marked for storage.
        mEntityDomain.addChild(me);
        if(obj instanceof EntityTree) {
            EntityTree et = (EntityTree)obj;
            // Each child is attached to its parent before its own handleEntity call, so a parent
            // is always processed before its descendants.
            for(Iterator i = et.getChildren().iterator(); i.hasNext();) {
                EntityTree childtree = (EntityTree)i.next();
                MutableEntity child = (MutableEntity)childtree.getEntity();
                if(me instanceof AbstractEntity) {
                    if( null != child ) ((AbstractEntity)me).addChild(child);
                }
                handleEntity(childtree);
            }
        }
    }

	public EntityTree getEntityTree() {
		return mEntityTree;
	}
	/**
	 * The root element to import. It is set by the Node constructor, or by parsing the Reader on
	 * the first importEntities call.
	 */
	Element mNode=null;
	
	protected  EntityTree mEntityTree;
}
