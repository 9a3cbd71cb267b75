/*
 * Import runs in two phases. First, importEntitiesHelper walks the DOM: it stores input streams in
 * the domain at once and builds each entity through one ImportEntityInputStream, swapping in a new
 * DomEntityInputStream per element. Then addParsedToDomain hands the collected entities to
 * handleEntity, which fires the import callbacks and adds each entity to the domain. The inner
 * stream reads the outer mNewRoot and mOldDomainURI to rewrite parent and child URIs, so both must
 * be set before the elements that depend on them are read.
 */
package com.tibco.pof.entitystore;

import com.tibco.infra.repository.Assoc;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityHome;
import com.tibco.pof.entity.EntityImportExportListener;
import com.tibco.pof.entity.EntityImporter;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableTreeEntity;
import com.tibco.pof.entity.impl.AbstractEntityDomain;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.dom.DomEntityInputStream;
import com.tibco.pof.log.Logger;
import com.tibco.sdk.tools.MTrace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the XML written by EntityExporterImpl back into a domain: every "properties" element
 * becomes an entity, every "inputstream" element a stored input stream.
 * @see EntityExporterImpl
 */
public class EntityImporterImpl implements EntityImporter {

	public static final String LOG_CATEGORY = "EntityImporter";

	protected MutableDomain mEntityDomain;
	protected Reader mReader;
	protected Object mArgument;
	protected EntityImportExportListener mListener;
	protected EntityStoreWalk mWalker;
	protected Entity mCurrentEntity;
	protected Entity mNewRoot;
	protected boolean mMigrateURIs = false;
	protected Map mMigrateMap = new HashMap();
	protected boolean mAddIntoDomain = true;
	protected boolean mDoingFullImport = false;
	/**
	 * Null unless set; while null, the other-domain check in handleEntity is off.
	 */
	protected List mEntitiesForOtherDomain;
	/**
	 * Maps URI to rejected entity and is reset on each retry pass, so after an import it holds
	 * only the entities that failed both passes.
	 */
	protected HashMap mSkipped = new HashMap();
	protected List mImportedEntities = new ArrayList();
	/**
	 * Holds the entities whose callbacks and walk in handleEntity did not throw.
	 */
	protected List mSeen = new ArrayList();
	/**
	 * Holds the bytes of each stored input stream by URI; a repeated URI replaces the earlier
	 * bytes.
	 */
	protected Map mStreamMap = new HashMap();
	protected MutableTreeEntity mRootRoleEntity;
	protected List mRootRoleReferences;
	/**
	 * A parent URI equal to this value is read as no parent.
	 */
	protected String mOldDomainURI;

	public EntityImporterImpl(MutableDomain domain, Reader reader) {
		mEntityDomain = domain;
		mReader = reader;
	}

	public void setImportExportListener(EntityImportExportListener listener) {
		mListener = listener;
	}

	public Object getArgument() {
		return mArgument;
	}

	public void setArgument(Object argument) {
		mArgument = argument;
	}

	public Entity getCurrentEntity() {
		return mCurrentEntity;
	}

	public boolean getMigrateURIs() {
		return mMigrateURIs;
	}

	public void setMigrateURIs(boolean migrateURIs) {
		mMigrateURIs = migrateURIs;
	}

	public Map getMigrateMap() {
		return mMigrateMap;
	}

	public void setMigrateMap(Map migrateMap) {
		mMigrateMap = migrateMap;
	}

	public Entity getNewRoot() {
		return mNewRoot;
	}

	public void setNewRoot(Entity entity) {
		mNewRoot = entity;
	}

	public boolean isdoingFullImport() {
		return mDoingFullImport;
	}

	public void setdoingFullImport(boolean isdoingFullImport) {
		mDoingFullImport = isdoingFullImport;
	}

	public void setmEntitiesForOtherDomain(List entitiesForOtherDomain) {
		mEntitiesForOtherDomain = entitiesForOtherDomain;
	}

	public HashMap getSkipped() {
		return mSkipped;
	}

	/**
	 * When false, imported entities are linked into the domain without being marked for storage.
	 */
	public void setAddIntoDomain(boolean addIntoDomain) {
		mAddIntoDomain = addIntoDomain;
	}

	/**
	 * The walk is called on every imported entity before it is added to the domain.
	 */
	public void setEntityStoreWalk(EntityStoreWalk walker) {
		mWalker = walker;
	}

	/**
	 * Requires the domain given to the constructor to be an AbstractEntityDomain; otherwise this
	 * cast fails.
	 */
	public EntityStore getEntityStore() {
		return ((AbstractEntityDomain) mEntityDomain).getEntityStore();
	}

	public MTrace getLogger() {
		return getEntityStore().getLogger();
	}

	/**
	 * Parses the whole document, then adds the entities to the domain. Entities that fail are kept
	 * in getSkipped and tried once more after all others, since they may wait on a later one.
	 */
	public List importEntities() throws IOException {
		getLogger().debug("debugRole", LOG_CATEGORY, "importing into domain " + getEntityStore().toString(), null);
		mSkipped = new HashMap();
		Document doc;
		try {
			// External entities and the external DTD are switched off, so the parse reads only
			// what mReader supplies.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = factory.newDocumentBuilder().parse(new InputSource(mReader));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Parser configuration and SAX errors are wrapped so that only IOException is
			// declared.
			throw new WrapperIOException(e);
		}
		importEntitiesHelper(doc.getDocumentElement());
		// The list of handled entities is discarded; the result is every entity read, including
		// those left in getSkipped.
		addParsedToDomain(new ArrayList());
		return mImportedEntities;
	}

	/**
	 * Hands every imported entity to handleEntity, collecting those handled in parsed. Entity
	 * homes go first, so the domain does not create homes of its own for the imported types.
	 */
	public void addParsedToDomain(ArrayList parsed) {
		List pending = new ArrayList();
		for (Iterator i = mImportedEntities.iterator(); i.hasNext();) {
			Object entity = i.next();
			if (entity instanceof EntityHome)
				pending.add(entity);
		}
		for (Iterator i = mImportedEntities.iterator(); i.hasNext();) {
			Object entity = i.next();
			if (!(entity instanceof EntityHome))
				pending.add(entity);
		}
		// The second pass retries only the first pass's failures and is skipped when there were
		// none; failures in it are logged at errorRole.
		for (int pass = 0; pass < 2 && !pending.isEmpty(); pass++) {
			mSkipped = new HashMap();
			for (Iterator i = pending.iterator(); i.hasNext();) {
				Entity entity = (Entity) i.next();
				try {
					handleEntity(entity);
					parsed.add(entity);
				} catch (Exception e) {
					// Keyed by URI, so if two failing entities share a URI, only the later one is
					// retried.
					mSkipped.put(entity.getURI(), entity);
					getLogger().debug(pass == 0 ? "debugRole" : "errorRole", LOG_CATEGORY,
							"could not import " + entity.getURI() + ": " + Logger.getExceptionStackTrace(e), null);
				}
			}
			// Retry order follows the HashMap, not document order.
			pending = new ArrayList(mSkipped.values());
		}
	}

	protected DomEntityInputStream getEntityInputStream(Element ele) {
		return new DomEntityInputStream(ele, getEntityStore(), mEntityDomain);
	}

	/**
	 * Reads the entities and input streams under node; "persistent-objects" elements are
	 * descended into.
	 */
	protected void importEntitiesHelper(Element node) throws EntityStoreException, IOException, EntityLockedException {
		// One wrapper serves all entity elements at this level, each getting a fresh
		// DomEntityInputStream; a nested grouping element gets its own wrapper through the
		// recursion.
		ImportEntityInputStream ieis = new ImportEntityInputStream(getEntityStore(), mEntityDomain);
		NodeList nodes = node.getChildNodes();
		int len = nodes.getLength();
		for (int i = 0; i < len; i++) {
			Node n = nodes.item(i);
			// Text and comment nodes are skipped, as are elements with any other tag.
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element ele = (Element) n;
			if (ele.getTagName().equals(EntityExporterImpl.ENTITY_GROUPING_TAG)) {
				importEntitiesHelper(ele);
			} else if (ele.getTagName().equals(EntityExporterImpl.ENTITY_TAG)) {
				DomEntityInputStream eis = getEntityInputStream(ele);
				String eisclass = eis.getEntityClassName();
				ieis.setEntityInputStream(eis);
				try {
					// the old domain entity: the domain imported into is the current one
					if (!Entity.class.isAssignableFrom(getEntityStore().getClassLoader().loadClass(eisclass))) {
						// Built from the type class name, a slash and mID; entities read before
						// this element do not see it.
						mOldDomainURI = eis.getEntityTypeClassName() + "/" + eis.readString("mID");
						continue;
					}
					mImportedEntities.add(ieis.getEntity(eisclass));
				} catch (ClassNotFoundException e) {
					getLogger().debug("errorRole", LOG_CATEGORY, "Could not find Java class " + eisclass, null);
				}
			} else if (ele.getTagName().equals("inputstream")) {
				DomEntityInputStream eis = new DomEntityInputStream(ele, getEntityStore(), null);
				String uri = eis.readString("uri");
				byte[] array = eis.readBytes("inputstream");
				// Missing bytes are only logged, and nothing is stored for that URI.
				if (array == null) {
					getLogger().debug("errorRole", LOG_CATEGORY, "Could not find bytes in the imported data", null);
				} else {
					mEntityDomain.storeInputStream(uri, new ByteArrayInputStream(array), array.length);
					mStreamMap.put(uri, array);
				}
			}
		}
	}

	/**
	 * Adds one imported entity to the domain as a new entity, unless an entity with the same URI
	 * is kept (no URI migration), whose local id it then takes over.
	 */
	protected void handleEntity(Object obj) throws ClassNotFoundException {
		// A failed cast here throws ClassCastException, which addParsedToDomain records as a skip.
		MutableEntity me = (MutableEntity) obj;
		InternalEntity ie = (InternalEntity) me;
		ie.setIsNew(true);

		// Set before the callbacks so getCurrentEntity returns this entity inside them; they run
		// in order: the entity's own onImport, then the listener, then the walk at depth 0.
		mCurrentEntity = me;
		if (me instanceof EntityImportExportListener) {
			((EntityImportExportListener) me).onImport(this);
		}
		if (mListener != null)
			mListener.onImport(this);
		if (mWalker != null)
			mWalker.executeEntityStoreWalk(me, 0);

		getLogger().debug("debugRole", LOG_CATEGORY,
				"importing entity " + ie.toStringInstance() + " with esp " + ie.getEntityStoreParentURI(), null);

		// an entity whose parent lies outside this domain belongs to another domain
		if (mEntitiesForOtherDomain != null && ie.getEntityStoreParentURI() != null
				&& me.getEntityStoreParent() == null) {
			// The entity is still added to this domain below; the list only records it.
			mEntitiesForOtherDomain.add(me);
		}

		mSeen.add(me);
		if (mAddIntoDomain) {
			// With migration on, the entity stays new even if its URI exists. Otherwise an
			// existing entity with that URI lends its local id, and the import becomes an update
			// of it.
			if (!getMigrateURIs()) {
				Entity existingEntity = mEntityDomain.getChildByURI(me.getURI());
				if (existingEntity != null) {
					ie.setIsNew(false);
					ie.setLocalID(((InternalEntity) existingEntity).getLocalID());
				}
			}
			me.markForStorage();
		}
		// Runs whether or not the entity was marked for storage.
		mEntityDomain.addChild(me);
	}

	/**
	 * Reads through another entity input stream. With a new root set, the parent and child URIs
	 * that the exporter made relative to its old root are placed under the new root.
	 */
	public class ImportEntityInputStream extends AbstractEntityInputStream {
		/**
		 * Replaced for each element; only readString and readList do more than pass the call
		 * through.
		 */
		protected EntityInputStream mEIS;

		public ImportEntityInputStream(EntityStore store, EntityDomain domain) {
			super(store, domain);
		}

		public void setEntityInputStream(EntityInputStream eis) {
			mEIS = eis;
		}

		/**
		 * With no new root, or a domain as the new root, URIs are left as they are. A null URI
		 * becomes the new root itself. Any other URI gets the scheme and a slash prefixed if
		 * missing, then is resolved against the new root's URI.
		 */
		private String underNewRoot(String uri) {
			if (mNewRoot == null || mNewRoot instanceof EntityDomain)
				return uri;
			if (uri == null)
				return mNewRoot.getURI();
			if (!uri.startsWith(UriFactory.URI_SCHEME))
				uri = UriFactory.URI_SCHEME + "/" + uri;
			return UriFactory.appendRelativeURI(mNewRoot.getURI(), uri);
		}

		/**
		 * Goes through readString so the parent rewrite applies here too.
		 */
		protected String getValue(String fieldName) throws IOException {
			return readString(fieldName);
		}

		public String getEntityClassName() throws IOException {
			return mEIS.getEntityClassName();
		}

		public String getEntityTypeClassName() throws IOException {
			return mEIS.getEntityTypeClassName();
		}

		public byte readByte(String fieldName) throws IOException {
			return mEIS.readByte(fieldName);
		}

		public byte[] readBytes(String fieldName) throws IOException {
			return mEIS.readBytes(fieldName);
		}

		public boolean readBoolean(String fieldName) throws IOException {
			return mEIS.readBoolean(fieldName);
		}

		public char readChar(String fieldName) throws IOException {
			return mEIS.readChar(fieldName);
		}

		public double readDouble(String fieldName) throws IOException {
			return mEIS.readDouble(fieldName);
		}

		public float readFloat(String fieldName) throws IOException {
			return mEIS.readFloat(fieldName);
		}

		public int readInt(String fieldName) throws IOException {
			return mEIS.readInt(fieldName);
		}

		public long readLong(String fieldName) throws IOException {
			return mEIS.readLong(fieldName);
		}

		public Date readDate(String fieldName) throws IOException {
			return mEIS.readDate(fieldName);
		}

		public String readString(String fieldName) throws IOException {
			String value = mEIS.readString(fieldName);
			// Only the parent field is rewritten. A parent equal to the old domain's URI becomes
			// null; any other value, null included, goes through underNewRoot. So with a new root
			// that is not a domain, a missing parent becomes the new root's URI.
			if ("mEntityStoreParent".equals(fieldName))
				value = value != null && value.equals(mOldDomainURI) ? null : underNewRoot(value);
			return value;
		}

		public Assoc readAssoc(String fieldName) throws IOException {
			return mEIS.readAssoc(fieldName);
		}

		public List readList(String fieldName, List list, Class componentType) throws IOException {
			List result = mEIS.readList(fieldName, list, componentType);
			// a field the file does not name keeps the entity's own list
			if (result == null)
				return list;
			// Child URIs are replaced in place in the returned list and must be Strings.
			if ("mChildren".equals(fieldName) && mNewRoot != null) {
				for (int i = 0; i < result.size(); i++)
					result.set(i, underNewRoot((String) result.get(i)));
			}
			return result;
		}

		public Map readMap(String fieldName, Map map, Class componentType) throws IOException {
			return mEIS.readMap(fieldName, map, componentType);
		}

		public Object readObject(String fieldName) throws IOException {
			return mEIS.readObject(fieldName);
		}

		public void destroy() {
			// Does nothing when no stream has been set yet.
			if (mEIS != null)
				mEIS.destroy();
		}
	}
}
