/*
 * Base class for child entities: it holds an entity's identity, name, description, parent link,
 * persisted properties and last-modified time, and handles template callbacks. Setters that change
 * persisted state call markForStorage, which hands the entity to the mutable domain, so a domain
 * must be set through setDomain before any changes are recorded. onStore and onImport check and
 * repair the parent link and name uniqueness when the store or an importer calls them. readEntity
 * and writeEntity move the persisted fields through entity streams by name, and diff compares two
 * entities through those written maps. Template variables and iterators are resolved by calling
 * getters found by reflection, and the introspection data is built lazily by internalInit.
 */
package com.tibco.pof.entity;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.entity.build.MutableChildFactory;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableExtendible;
import com.tibco.pof.entity.impl.AbstractEntityDomain;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entity.impl.InternalMutableDomain;
import com.tibco.pof.entity.impl.TransientPropertiesFactory;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.AbstractEntityStore;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityOutputStream;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.entitystore.EntityTransaction;
import com.tibco.pof.entitystore.MapEntityOutputStream;
import com.tibco.pof.log.Logger;
import com.tibco.pof.template.ExtendedVariable;
import com.tibco.pof.template.Introspectable;
import com.tibco.pof.template.Printable;
import com.tibco.pof.template.PrintableString;
import com.tibco.pof.template.StringTemplateBuilder;
import com.tibco.pof.template.Template;
import com.tibco.pof.template.TemplateCallbackHandler;
import com.tibco.pof.template.TemplateIterator;
import com.tibco.pof.template.TemplateVariable;
import com.tibco.pof.template.impl.AbstractIntrospectable;
import com.tibco.pof.util.ConvertText;
import com.tibco.pof.util.Reflect;
import com.tibco.pof.util.Strings;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.sdk.tools.MTrace;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the operations that are common to all child entity types.
 * 
 */

public abstract class AbstractChildEntity implements MutableEntity,
		InternalEntity, EntityTransactionListener, Serializable, Comparable,
		TemplateCallbackHandler, MutableExtendible, Introspectable,
		EntityImportExportListener {

	/**
	 * Modification time. Zero means it was never set, so the first setLastModified call accepts
	 * any value. diff skips this field through the default skip list.
	 */
	protected long mLastModified = 0;

	/**
	 * URI of the parent in the store, kept as a string rather than a reference.
	 * setEntityStoreParent, onImport and readEntity give it a "pof:" prefix; null means no parent.
	 */
	protected String mEntityStoreParent = null;

	/**
	 * Not serialized, so it must be set again through setDomain after deserialization. While it is
	 * null, markForStorage does nothing.
	 */
	protected transient EntityDomain mEntityDomain = null;

    @Override
	public long getLastModified() {
		return this.mLastModified;
	}

    @Override
	public void setLastModified(long lastModified) {
		// never move the modification time backwards
		if (this.mLastModified != 0 && lastModified < this.mLastModified)
			lastModified = this.mLastModified + 1L;
		this.mLastModified = lastModified;
	}

    @Override
	public EntityStore getEntityStore() {
		// Assumes the domain is an AbstractEntityDomain. Any other domain type makes the cast
		// throw ClassCastException.
		return ((AbstractEntityDomain) this.getDomain()).getEntityStore();
	}

	/**
	 * Assigned lazily by getID when it is first read, or explicitly by setID or readEntity.
	 */
	protected String mID = null;

	protected String mName = null;

	/**
	 * Starts as true for newly built entities. isDirty reports true for as long as it stays set.
	 */
	protected transient boolean mIsNew = true;

	protected transient AuthenticationContext mAuthenticationContext = null;

	protected String mDescription = null;
	private transient boolean isRevision=false;

	/**
	 * Created lazily by the first setProperty call. Every reader treats null as an empty property
	 * set.
	 */
	protected HashMap mProperties = null;

	/**
	 * Holds values in the form produced by ConvertText.convertTo. getSecuredProperty converts them
	 * back when they are read.
	 */
	protected HashMap mObscuredProperties = null;

	/**
	 * Built once by internalInit from the template elements found in this entity's String fields.
	 */
	private transient AbstractIntrospectable mAI;

	protected transient boolean mInitialized = false;

    @Override
	public String getID() {
		// The first call to any method that needs the ID, including hashCode, equals and
		// toStringInstance, generates and keeps a GUID, so an entity always has an ID once it has
		// been compared or printed.
		if (mID == null) {
			this.mID = AbstractEntityStore.generateGUID().intern();
		}
		return mID;
	}

    @Override
	public String getName() {
		return this.mName;
	}

    @Override
	public String getDescription() {
		return this.mDescription;
	}

    @Override
	public void setEntityStoreParent(Entity entity) {
		setEntityStoreParent(entity, false);
	}

	public void setEntityStoreParent(Entity entity, boolean acceptSelf) {
		// Rejects a parent equal to this entity, which means a parent with the same ID, unless
		// acceptSelf is true. A null parent clears the link.
		if (acceptSelf == false && entity != null && entity.equals(this))
			throw new IllegalArgumentException("invalid parent "
					+ ((InternalEntity) entity).toStringInstance());
		if (entity == null)
			mEntityStoreParent = null;
		else {
			mEntityStoreParent = entity.getURI();
			// Prefixes URIs that lack the scheme. For example, a parent URI "a/b" is stored as
			// "pof:/a/b".
			if (!mEntityStoreParent.startsWith("pof:"))
				mEntityStoreParent = "pof:/" + mEntityStoreParent;
		}
	}

    @Override
	public Entity getEntityStoreParent() {
		if (mEntityStoreParent == null)
			return null;
		// The parent is looked up in the domain on every call, so the result follows whatever the
		// domain currently holds for that URI.
		return this.getDomain().getEntityByURI(mEntityStoreParent);
	}

    @Override
	public String getEntityStoreParentURI() {
		return this.mEntityStoreParent;
	}

	/**
	 * Merges two arrays into a single one, the elements of the first array
	 * followed by those of the second.
	 */
	protected static String[] mergeArrays(String[] first, String[] second) {
		// For example, {"a"} and {"b", "c"} give {"a", "b", "c"}. Either argument being null
		// throws NullPointerException.
		String[] newArray = new String[first.length + second.length];

		for (int i = 0; i < first.length; i++) {
			newArray[i] = first[i];
		}

		for (int i = 0; i < second.length; i++) {
			newArray[first.length + i] = second[i];
		}

		return newArray;
	}

    @Override
	public int hashCode() {
		// hashCode and equals depend only on the ID. Two entities of different classes with the
		// same ID are therefore equal, and two fresh entities are not, because each gets its own
		// generated ID.
		return this.getID().hashCode();
	}

    @Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Entity))
			return false;
		return this.getID().equals(((Entity) o).getID());
	}

    @Override
	public void setID(String id) {
		// Entities that are not keyed by name have their ID in the URI, so the old URI has to be
		// captured before mID changes. That old URI is then passed to the transaction, which
		// updates its notifications. A null id throws NullPointerException at intern.
		boolean isKeyedByName = this instanceof KeyByName;
		String previousURI = null;
		if (!isKeyedByName) {
			previousURI = this.getURI();
		}

		mID = id.intern();

		if (!(this instanceof KeyByName)) {
			((InternalMutableDomain) this.getMutableDomain())
					.getEntityTransaction().updateNotifications(this,
							previousURI);
		}
	}

    @Override
	public void setName(String name) {

		// The name "__Reserved" is rejected for every entity type.
		if (name != null && name.equals("__Reserved"))
			throw new IllegalArgumentException(
					"Name __Reserved cannot be used for entity "
							+ Strings.shortClassName(this.getClass()));

		boolean markForStorage = true;

		// if the names are the same, no sense doing anything here. No need to
		// mark for storage
		if (this.mName != null
				&& name != null && this.mName.equals(name) ) {
			markForStorage = false;
		}

		if (this.mName != null
				&& this instanceof KeyByName) {
			// The URI of an entity keyed by name changes with its name, so
			// the domain has to be told about the rename.
			if (!this.isNew() && this.getEntityStoreParent() != null
					&& !(this.getEntityStoreParent() instanceof EntityDomain)) {
				throw new IllegalArgumentException(
						"Cannot change the name of entity "
								+ this.toStringInstance()
								+ " that is keyed by name because it is a child entity that can no longer be referenced by the parent. You should not make this entity keyed by name.");
			}

			// The old URI must be taken before mName changes, because getURI derives the URI from
			// the current name for entities keyed by name.
			String oldURI = this.getURI();
			this.mName = name;
			((InternalMutableDomain) this.getMutableDomain()).renameEntity(
					oldURI, this.getURI());
		} else {
			this.mName = name;
		}

		// A name that is unchanged and non-null skips storage. Any other change, including going
		// from null to a name, marks the entity for storage.
		if (markForStorage) {
			this.markForStorage();
		}
	}

	
    @Override
	public void setDescription(String description) {
		// The description limit is 1024 characters. A description of 1025 characters throws before
		// any state changes.
		if (description != null && description.length() > 1024) {
			throw new IllegalArgumentException(
					"Cannot specify a description of more than 1024 characters.");
		}
		// if the descriptions are the same, no sense doing anything here. 
		// No need to mark for storage
		if (this.mDescription == null && description == null) {
			return;
		}
		else  if (this.mDescription == null && description != null) {
			this.mDescription = description;
			this.markForStorage();		
		}
		else  if (this.mDescription != null && description == null) {
			this.mDescription = description;
			this.markForStorage();		
		}
		else 
		if (! this.mDescription.equals(description)) {
		this.mDescription = description;
		this.markForStorage();
		}
	}


    @Override
	public boolean isNew() {
		return this.mIsNew;
	}

    @Override
	public void setIsNew(boolean isNew) {
		this.mIsNew = isNew;
	}

    @Override
	public boolean isMutable() {
		// Returns false while no domain is set, because null is not an instance of MutableDomain.
		return this.getDomain() instanceof MutableDomain;
	}

    @Override
	public String toString() {
		// Returns the name, which may be null. compareTo depends on this value.
		return this.getName();
	}

    @Override
	public String toStringInstance() {
		// Produces text such as "Foo=<newEntity>=abc" in quotes for an unnamed entity with short
		// class name Foo and ID abc. Calling getID here assigns an ID if none exists yet.
		StringBuffer sb = new StringBuffer(111);
		sb.append('\"');
		sb.append(Strings.shortClassName(this.getClass()));
		sb.append('=');
		String name = this.getName();
		if (name == null)
			name = "<newEntity>";
		sb.append(name);
		sb.append('=');
		sb.append(this.getID());
		sb.append('\"');
		return sb.toString();
	}

    @Override
	public void onStore(Entity childEntity)
			throws EntityInvalidSyntaxException, EntityLockedException {

		// First confirms that the parent still lists this entity as a child, looking it up by name
		// for entities keyed by name and by ID otherwise. If it does not, IllegalArgumentException
		// is thrown.
		Entity parent = getEntityStoreParent();

		if (parent != null) {
			// make sure that the parent still references this entity as a child
			if (parent instanceof ChildFactory) {
				Entity childInParent = null;
				if (this instanceof KeyByName) {
					childInParent = ((ChildFactory) parent).getChildByName(
							this.getEntityType(), this.getName());
				} else {
					childInParent = ((ChildFactory) parent).getChildByID(
							this.getEntityType(), this.getID());
				}
				if (childInParent == null) {
					throw new IllegalArgumentException("Parent "
							+ ((InternalEntity) parent).toStringInstance()
							+ " has no reference to child "
							+ this.toStringInstance()
							+ " expected to find URI " + childEntity.getURI()
							+ " with children " + ((AbstractEntity) parent).mChildren);
				}
			}
		}

		// If we are keyed by name, throw an exception if there is another
		// entity with that name other than self
		String name = childEntity.getName();
		// The domain itself is excluded from the name checks. Any other entity keyed by name needs
		// a non-empty name.
		if (this instanceof KeyByName
				&& !(this instanceof EntityDomain)) {
			if (name==null || name.length()==0) {
				throw new EntityInvalidSyntaxException(
						this.getDomain().getDefaultAuthenticationContext()
								.getLocale(), "POF-12028",
						new String[] { childEntity.getEntityType().getName() });			
				}
			
			// Looks the name up in the read-only view of the domain. A match with the same ID
			// counts as this entity and is allowed.
			Entity dup = EntityStoreManager.getReadOnlyEntityDomain(this.getDomain())
					.getChildByName(childEntity.getEntityType(), childEntity.getName());
			if (dup != null && ! dup.equals(this)) {
					throw new EntityInvalidSyntaxException(this.getDomain()
							.getDefaultAuthenticationContext().getLocale(),
							"POF-12007", new String[] {
						        Strings.shortClassName(this.getEntityType()),
						        childEntity.getName() });
			}
			
			// The check against cached transaction state runs only when a parent URI is set. It
			// rejects another cached entity of the same type and name that has a different ID.
			if ( this.getEntityStoreParentURI()!=null) {
				// Make sure that the entity is not there twice in the cached transaction state.
				for (Object o : this.getDomain().getCachedChildren()) {
					Entity tdup = (Entity)o;
					if (tdup.getEntityType()==this.getEntityType() && tdup.getName().equals(this.getName())) {
						if (! tdup.getID().equals(this.getID())) {
							throw new EntityInvalidSyntaxException(this.getDomain()
									.getDefaultAuthenticationContext().getLocale(),
									"POF-12007", new String[] {
								        Strings.shortClassName(this.getEntityType()),
								        childEntity.getName() });
						}
					}
				}
				
			}
			
		}
		
	}

	protected void detectDuplicate(Entity childEntity)
			throws EntityInvalidSyntaxException, EntityLockedException {
		// Get the siblings
		ChildFactory parent = (ChildFactory) this.getEntityStoreParent();

		// Requires a parent that is a ChildFactory. Without a parent, parent.getChildren throws
		// NullPointerException.
		detectDuplicateInTree(this, (Entity) parent, parent.getChildren(childEntity
				.getEntityType()).iterator());
	}

	protected void detectDuplicateInTree(Entity forbiddenSelf, Entity parent,
			Iterator siblingsItor) throws EntityInvalidSyntaxException,
			EntityLockedException {
		Entity sibling;

		try {
			while (siblingsItor.hasNext()) {
				sibling = (Entity) siblingsItor.next();

				// Names are compared case-sensitively, and every sibling not equal to this entity
				// is checked. forbiddenSelf is used only in the exception arguments.
				if (sibling.getName().equals(getName())
						&& !sibling.equals(this)) {
					throw new EntityInvalidSyntaxException(this.getDomain()
							.getDefaultAuthenticationContext().getLocale(),
							"POF-12008", new String[] {
									Strings.shortClassName(this
											.getEntityType()),
									parent.getName(), forbiddenSelf.getName() });
				}
			}
		} finally {
			// The sibling iterator is released in the finally block, so an EntityIterator is
			// released whether or not a duplicate was found.
			if (siblingsItor instanceof EntityIterator) {
			((EntityIterator) siblingsItor).release();
			}
		}
	}

    @Override
	public void onRemove(Entity childEntity)
			throws EntityInvalidSyntaxException, EntityLockedException {
	}

    @Override
	public int compareTo(Object object) {
		// Check nulls... we'll do that on the string version, though.
		String s1 = this.toString();
		// Orders by name ignoring case; a null name on this entity sorts after the other, and a
		// null name on the other sorts it first. For example, "abc" against "ABD" is negative.
		// Equal names such as "a" and "A" fall back to comparing IDs when both are
		// AbstractChildEntity.
		String s2 = object.toString();

		if (s1 == null)
			return 1;
		if (s2 == null)
			return -1;

		int compare = s1.compareToIgnoreCase(s2);
		if (compare == 0 && object instanceof AbstractChildEntity) {
			return this.getID().compareTo(
					((AbstractChildEntity) object).getID());
		} else
			return compare;
	}

	public String getLogCategory() {
		return Strings.shortClassName(this.getEntityType());
	}

    @Override
	public MTrace getLogger() {
		return Logger.getLogger();
	}

    @Override
	public void onImport(EntityImporter importer) throws ClassNotFoundException {

		// The parent URI gets the same "pof:" prefix as in setEntityStoreParent before any lookup,
		// so the map keys and getURI see the prefixed form.
		if (null != mEntityStoreParent 
				&& (! mEntityStoreParent.startsWith("pof:"))) {
			mEntityStoreParent = "pof:/" + mEntityStoreParent;
		}

		String oldURI = this.getURI();

		// Everything after this point runs only when the importer migrates URIs. It uses
		// mEntityDomain directly, so the domain must be set before onImport is called.
		if (importer.getMigrateURIs()) {
			// The oldURI -> newURI mapping is recorded in a map owned by the
			// importer.
			if (mEntityStoreParent != null) {
				// Looks the parent up first by its full URI and then by its short URI. When it is
				// found, the parent has been given a new URI, so the back pointer is moved to it
				// and the old child URI is removed from the parent.
				String found = (String) importer.getMigrateMap().get(mEntityStoreParent);
				if (found==null) {
					// try the short URI
					found = (String) importer.getMigrateMap().get(UriFactory.getShortURI(mEntityStoreParent));
				}
				if (found != null) {
					// the parent was migrated, so set the back pointer
					if(! found.startsWith("pof:"))
						mEntityStoreParent = "pof:/"+found;
					else
					mEntityStoreParent = found;
					MutableChildFactory parent = (MutableChildFactory)this.getEntityStoreParent();
					if (parent!=null)
						parent.removeBrokenChildURI(this.getURI());
				}
			}

			// If an entity with this URI already exists in the domain, a new GUID is given and the
			// old-to-new mapping is recorded in the importer's map, so entities imported later
			// that point at the old URI can be redirected.
			if (mEntityDomain.getEntityByURI(oldURI) != null) {
				this.setID(AbstractEntityStore.generateGUID());
				String newURI = this.getURI();
				importer.getMigrateMap().put(oldURI, newURI);
			} // end if entity exists in mEntityDomain

			// now manually setup parent/child relations if we have a parent
			if (mEntityStoreParent != null) {
				// Finally registers this entity with its parent as a child, using the parent link
				// that may have been updated above.
				MutableChildFactory parent = (MutableChildFactory)this.getEntityStoreParent();
				if (parent != null)
				{
					parent.addChild(this);
				}
			}
		} // end if migrating URIs while importing

	}

    @Override
	public void onExport(EntityExporter exporter) throws IOException {
		// nothing to do
	}

	/**
	 * Reads our contents from an entity stream.
	 */
	public void readEntity(EntityInputStream inputStream) throws IOException {

		// Each value is fetched by the same name writeEntity uses for it, and the parent URI gets
		// the same "pof:" prefix as in setEntityStoreParent.
		mEntityStoreParent = inputStream.readString("mEntityStoreParent");
		if (mEntityStoreParent!=null && (! mEntityStoreParent.startsWith("pof:")))
			mEntityStoreParent = "pof:/"+mEntityStoreParent;
		mID = inputStream.readString("mID");
		mName = inputStream.readString("mName");
		mDescription = inputStream.readString("mDescription");

		mProperties = (HashMap) inputStream.readMap("mProperties",
				mProperties, HashMap.class);
		mObscuredProperties = (HashMap) inputStream.readMap(
				"mObscuredProperties", mObscuredProperties, HashMap.class);

		mLastModified = inputStream.readLong("mLastModified");
	}

	/**
	 * Writes the contents of this object to an entity stream. The field names
	 * must match the ones read in readEntity.
	 */
	public void writeEntity(EntityOutputStream outputStream) throws IOException {

		// These names also become the map keys that diff compares through MapEntityOutputStream,
		// which is why the skip list refers to "mLastModified".
		outputStream.writeLong("mLastModified", mLastModified);
		outputStream.writeString("mEntityStoreParent", mEntityStoreParent);
		outputStream.writeString("mID", mID);
		outputStream.writeString("mName", mName);
		outputStream.writeString("mDescription", mDescription);
		outputStream.writeMap("mProperties", mProperties);
		outputStream.writeMap("mObscuredProperties", mObscuredProperties);
	}

    @Override
	public EntityDomain getDomain() {
		return mEntityDomain;
	}

    @Override
	public MutableDomain getMutableDomain() {
		// A null domain or a domain that is not mutable leads to IllegalArgumentException, so
		// every storage and deletion path needs a mutable domain.
		if (mEntityDomain instanceof MutableDomain)
			return (MutableDomain) mEntityDomain;

		throw new IllegalArgumentException("Entity "
				+ this.toStringInstance()
				+ " was not created from a mutable domain.");
	}

    @Override
	public String getPreviousName() {
		// Both previous-value getters read the snapshot set through setCachedEntity. The name
		// getter throws when there is no snapshot, while getPreviousURI returns null.
		Entity old = getCachedEntity();
		if (old == null)
			throw new IllegalArgumentException(
					"Cannot get the previous name of an entity that was not retrieved in a mutable domain.");

		return old.getName();
	}

    @Override
	public String getPreviousURI() {
		Entity old = getCachedEntity();
		if (old == null)
			return null;
		return old.getURI();
	}

	/**
	 * Snapshot of this entity's earlier state, used by getPreviousName and getPreviousURI. Setting
	 * null clears it and writes a debug log entry.
	 */
	private transient Entity cachedEntity = null;

    @Override
	public void setCachedEntity(Entity e) {
		if (e == null)
			getLogger().debug(
							"debugRole",
							getLogCategory(),
							"Clearing cached entity "
									+ this.toStringInstance()
									+ ". Probably was removed in a transaction that will be notifying shortly.",
							null);
		cachedEntity = e;
	}

    @Override
	public Entity getCachedEntity() {
		if (cachedEntity != null) {
			return cachedEntity;
		}
		return null;
	}

    @Override
	public void setDomain(EntityDomain domain) {
		mEntityDomain = domain;
	}

    @Override
	public Printable handle(TemplateVariable v) {
		Printable p = null;
		// Only an ExtendedVariable whose namespace is in getSupportedNamespaces is resolved here;
		// anything else returns null. An empty or null argument prints an empty string.
		if (v instanceof ExtendedVariable) {
			ExtendedVariable var = (ExtendedVariable) v;

			// Only variables in one of our namespaces are resolved here.
			if (getSupportedNamespaces().contains(var.getNamespace())) {
				if (var.getArgument() == null || var.getArgument().length() == 0)
					return new PrintableString("");

				// Try to resolve the argument to a variable of the current
				// context
				Method m;
				Object r;

				// For type "Attribute", the argument names a no-argument getter; for example,
				// argument "Name" calls getName(). Any other type names a one-String getter that
				// takes the argument; for example, type "Property" with argument "x" calls
				// getProperty("x").
				if (var.getType().equals("Attribute")) {
					try {
						m = Reflect.getDeclaredMethod(this.getClass(), "get"
								+ var.getArgument(), null);
						if (!m.isAccessible())
							m.setAccessible(true);
						r = m.invoke(this, null);
						// even if null, print "". We found something, even if
						// it was null.
						if (null == r) {
							return new PrintableString("");
						}
						p = new PrintableString(r.toString());
					} catch (IllegalAccessException ex) {
						// Reflection failures are logged and p stays null, so the method returns
						// null for that variable.
						getLogger().debug("errorRole",
										getLogCategory(),
										Logger.getExceptionStackTrace(ex),
										null);
					} catch (InvocationTargetException ex) {
						getLogger().debug("errorRole",
										getLogCategory(),
										Logger.getExceptionStackTrace(ex),
										null);
					} catch (NoSuchMethodException ex) {
						getLogger().trace("POF-12053", null,
										new Object[] { var.getArgument() });
					}
				} else {
					// dynamic property
					try {
						m = Reflect.getDeclaredMethod(this.getClass(), "get"
								+ var.getType(),
								new Class[] { String.class });
						if (!m.isAccessible())
							m.setAccessible(true);
						r = m.invoke(this, new Object[] { var.getArgument() });
						// even if null, print "". We found something, even if
						// it was null.
						if (null == r) {
							return new PrintableString("");
						}
						p = new PrintableString(r.toString());
					} catch (IllegalAccessException ex) {
						getLogger().debug("errorRole",
										getLogCategory(),
										Logger.getExceptionStackTrace(ex),
										null);
					} catch (InvocationTargetException ex) {
						getLogger().debug("errorRole",
										getLogCategory(),
										Logger.getExceptionStackTrace(ex),
										null);
					} catch (NoSuchMethodException ex) {
						getLogger().trace("POF-12053", null,
										new Object[] { var.getArgument() });
					}
				}
			}
		}
		return p;
	}

    @Override
	public List handle(TemplateIterator iter) {
		// The iterator name must start with a supported namespace followed by a dot. For example,
		// "Foo.Items" under namespace "Foo" gives the getter name "Items".
		boolean isHandled = false;
		Iterator supportedNamespaces = getSupportedNamespaces().iterator();
		String supportedNamespace = null;
		while (supportedNamespaces.hasNext() && !isHandled) {
			supportedNamespace = (String) supportedNamespaces.next();
			isHandled = iter.getName().startsWith(supportedNamespace + '.');
		}

		if (isHandled) {
			Method m;
			ArrayList iterations = new ArrayList();
			Object r;
			Iterator iit;
			String name = iter.getName().substring(
					supportedNamespace.length() + 1);
			// The first attempt calls the no-argument getter. A List is walked by index, and any
			// other Collection is turned into an Iterator and walked. A result of any other type
			// returns an empty list.
			try {
				// First, check for a simple list.
				m = Reflect.getDeclaredMethod(this.getClass(), "get" + name,
						null);
				if (!m.isAccessible())
					m.setAccessible(true);
				r = m.invoke(this, null);
				if (r instanceof List) {
					for (int i = 0; i < ((List) r).size(); i++) {
						Object template = ((List) r).get(i);
						addListIteration(iter, iterations, template);
					}
				} else if (r instanceof Collection) {
					iit = ((Collection) r).iterator();
					r = iit;
				}
				if (r instanceof Iterator) {
					while (((Iterator) r).hasNext()) {
						Object template = ((Iterator) r).next();
						addListIteration(iter, iterations, template);
					}
				}
				return iterations;
			} catch (IllegalAccessException e) {
				getLogger().debug("errorRole",
								this.getLogCategory(), Logger.getExceptionStackTrace(e),
								null);
			} catch (InvocationTargetException e) {
				getLogger().debug("errorRole",
								this.getLogCategory(), Logger.getExceptionStackTrace(e),
								null);
			} catch (NoSuchMethodException e) {
			}
			// not found, try a table

			try {
				// We have to get the getter methods if this is a map, and ensure
				// that it exists.
				m = Reflect.getDeclaredMethod(this.getClass(), "get" + name
						+ "Names", null);
				Method m2 = Reflect.getDeclaredMethod(this.getClass(), "get"
						+ name, new Class[] { String.class });
				if (!m.isAccessible())
					m.setAccessible(true);
				if (!m2.isAccessible())
					m2.setAccessible(true);
				r = m.invoke(this, null);
				if (r instanceof List) {
					for (int i = 0; i < ((List) r).size(); i++) {
						Object key = ((List) r).get(i);
						addMapIteration(iter, iterations, key,
										m2.invoke(this, new Object[] { key }));
					}
				} else if (r instanceof Collection) {
					iit = ((Collection) r).iterator();
					r = iit;
				}
				if (r instanceof Iterator) {
					while (((Iterator) r).hasNext()) {
						Object key = ((Iterator) r).next();
						addMapIteration(iter, iterations, key,
										m2.invoke(this, new Object[] { key }));
					}
				}
				return iterations;
			} catch (IllegalAccessException e) {
				getLogger().debug("errorRole",
								this.getLogCategory(), Logger.getExceptionStackTrace(e),
								null);
			} catch (InvocationTargetException e) {
				getLogger().debug("errorRole",
								this.getLogCategory(), Logger.getExceptionStackTrace(e),
								null);
			} catch (NoSuchMethodException e) {
				getLogger().trace("POF-12054",null, new Object[]{name,name,name});
			}
		}
		return null;
	}

	/**
	 * Returns the supported namespaces for this object
	 */
	protected Collection getSupportedNamespaces() {
		// By default the set holds one namespace, the short class name of the entity type.
		// Subclasses can override this method to add more.
		HashSet namespaces = new HashSet(11);
		namespaces.add(Strings.shortClassName(this.getEntityType()));
		return namespaces;
	}

	private void addListIteration(TemplateIterator iter, List iterations,
			Object value) {
		Template template = iter.addIteration();
		// A value that is itself a callback handler is registered so that its own variables
		// resolve inside the iteration. Any other value is exposed as "<iterator name>.value".
		if (value instanceof TemplateCallbackHandler) {
			template
					.registerCallbackHandler((TemplateCallbackHandler) value);
		} else {
			template.setVariable(iter.getName() + ".value", value.toString());
		}
		iterations.add(template);
	}

	private void addMapIteration(TemplateIterator iter, List iterations,
			Object key, Object value) {
		Template template;
		template = iter.addIteration();
		// For example, iterator "Foo.Items" with key "k" and value "v" sets "Foo.Items.name" to
		// "k" and "Foo.Items.value" to "v". A null key or null value sets nothing.
		if (key instanceof TemplateCallbackHandler) {
			template
					.registerCallbackHandler((TemplateCallbackHandler) key);
		} else if (key != null) {
			template.setVariable(iter.getName() + ".name", key.toString());
		}
		if (value instanceof TemplateCallbackHandler) {
			template
					.registerCallbackHandler((TemplateCallbackHandler) value);
		} else if (value != null) {
			template.setVariable(iter.getName() + ".value", value.toString());
		}
		iterations.add(template);
	}

    @Override
	public Entity copy(ChildFactory newParent, EntityTransaction trans) {
		return null;
	}

    @Override
	public String getLongURI() {
		return ((AbstractEntityDomain) this.getDomain()).getLongURI(this);
	}

    @Override
	public String getURI() {
		// The URI key is the name for types that are keyed by name and the ID for all others. It
		// is combined with the domain, the parent URI and the type.
		if (KeyByName.class.isAssignableFrom(getEntityType())) {
			return UriFactory.getRelativeURI(getDomain(),
					getEntityStoreParentURI(), getEntityType(), getName());
		} else {
			return UriFactory.getRelativeURI(getDomain(),
					getEntityStoreParentURI(), getEntityType(), getID());
		}
	}

    @Override
	public void setAuthenticationContext(
			AuthenticationContext authenticationContext) {
		this.mAuthenticationContext = authenticationContext;
	}

    @Override
	public boolean isDirty() {
		// An entity in a domain that is not mutable is never dirty. A new entity is always dirty.
		// Otherwise the domain decides, based on whether this URI is marked for storage.
		if (!isMutable())
			return false;
		if (isNew())
			return true;
		return getMutableDomain().isMarkedForStorage(getURI());
	}

    @Override
	public Collection getPropertyNames() {
		// Returns the map's live key set, or an immutable empty set while no property has been
		// set.
		if (mProperties == null)
			return Collections.EMPTY_SET;
		return mProperties.keySet();
	}

    @Override
	public String getProperty(String name) {
		if (mProperties == null)
			return null;
		return (String) mProperties.get(name);
	}

    @Override
	public void setProperty(String name, String value) {
		if (mProperties == null)
			mProperties = new HashMap();
		// The value is stored first and then compared with the old one. Storage is skipped only
		// when both are non-null and equal. For example, setting "a" over "a" does not mark, but
		// setting null over null does.
		Object previousValue = mProperties.put(name, value);
		if (previousValue != null && value != null
				&& previousValue.equals(value))
			return;
		this.markForStorage();
	}

    @Override
	public void removeProperty(String name) {
		if (mProperties == null)
			return;
		// Marks for storage only when the key was present, so removing an absent name changes
		// nothing.
		if (mProperties.containsKey(name))
			this.markForStorage();
		mProperties.remove(name);
	}

    @Override
	public boolean isPropertySet(String name) {
		return propertyExists(name);
	}

    @Override
	public boolean propertyExists(String name) {
		if (mProperties == null)
			return false;
		return mProperties.containsKey(name);
	}

    @Override
	public Collection getObscuredPropertyNames() {
		// Each obscured-property method forwards to its secured counterpart, so both families
		// share mObscuredProperties.
		return getSecuredPropertyNames();
	}

    @Override
	public Collection getSecuredPropertyNames() {
		if (mObscuredProperties == null)
			return Collections.EMPTY_SET;
		return mObscuredProperties.keySet();
	}

    @Override
	public String getObscuredProperty(String name) {
		return getSecuredProperty(name);
	}

    @Override
	public String getSecuredProperty(String name) {

		if (mObscuredProperties == null)
			return null;

		try {
			// Converts the stored text back with convertFrom. If conversion throws, the stored
			// text is returned as it is.
			return new String(ConvertText.convertFrom((String) mObscuredProperties.get(name)));
		} catch (Exception e) {
			getLogger().debug("errorRole", getLogCategory(),
							Logger.getExceptionStackTrace(e), null);
			return (String) mObscuredProperties.get(name);
		}

	}

    @Override
	public void setObscuredProperty(String name, String value) {
		setSecuredProperty(name, value);
	}

    @Override
	public void setSecuredProperty(String name, String value) {
		if (mObscuredProperties == null)
			mObscuredProperties = new HashMap();

		try {
			// A null value makes toCharArray throw. That lands in the catch block, which stores
			// null without marking for storage.
			String convertedValue = ConvertText.convertTo(value.toCharArray());
			Object previousValue = mObscuredProperties.put(name, convertedValue);
			// The comparison is done on the converted form, so storing the same value twice does
			// not mark the entity for storage again.
			if (previousValue != null && convertedValue != null
					&& previousValue.equals(convertedValue))
				return;
			this.markForStorage();
		} catch (Exception e) {
			getLogger().debug("errorRole", getLogCategory(),
							Logger.getExceptionStackTrace(e), null);
			mObscuredProperties.put(name, value);
		}
	}

    @Override
	public void removeObscuredProperty(String name) {
		removeSecuredProperty(name);
	}

    @Override
	public void removeSecuredProperty(String name) {
		if (mObscuredProperties == null)
			return;
		if (mObscuredProperties.containsKey(name))
			this.markForStorage();
		mObscuredProperties.remove(name);
	}

    @Override
	public boolean isObscuredPropertySet(String name) {
		return securedPropertyExists(name);
	}

    @Override
	public boolean securedPropertyExists(String name) {
		if (mObscuredProperties == null)
			return false;
		return mObscuredProperties.containsKey(name);
	}

    @Override
	public Collection getTransientPropertyNames() {
		// Transient properties live in the holder kept by TransientPropertiesFactory for this
		// entity. They are not written by writeEntity and are not part of diff.
		return TransientPropertiesFactory.getTransientProperties(this).getTransientPropertyNames();
	}

    @Override
	public Object getTransientProperty(Object name) {
		return TransientPropertiesFactory.getTransientProperties(this).getTransientProperty(name);
	}

    @Override
	public void setTransientProperty(Object name, Object value) {
		TransientPropertiesFactory.getTransientProperties(this).setTransientProperty(name, value);
	}

    @Override
	public void removeTransientProperty(Object name) {
		TransientPropertiesFactory.getTransientProperties(this).removeTransientProperty(name);
	}

    @Override
	public boolean isTransientPropertySet(Object name) {
		return transientPropertyExists(name);
	}

    @Override
	public boolean transientPropertyExists(Object name) {
		return TransientPropertiesFactory.getTransientProperties(this).transientPropertyExists(name);
	}

	private synchronized void internalInit() {
		// Runs once per instance under the instance lock. mInitialized is transient, so a
		// deserialized copy rebuilds the data on first use.
		if (mInitialized)
			return;

		Field field;
		Object o;
		List l = Reflect.getFields(this.getClass());
		int size = l.size();
		mAI = new AbstractIntrospectable();
		for (int i = 0; i < size; i++) {
			field = (Field) l.get(i);
			// Only String fields are parsed as templates. A field whose value fails to parse is
			// logged and skipped, and the variables and iterators of the other fields are still
			// collected.
			if (field.getType() != String.class)
				continue;
			Template t;
			try {
				t = StringTemplateBuilder.getTemplate((String) field
						.get(this));
			} catch (Exception e) {
				getLogger().debug("errorRole", getLogCategory(),
								Logger.getExceptionStackTrace(e), null);
				continue;
			}

			List templateElements = t.getElements();
			int elementSize = templateElements.size();
			for (int j = 0; j < elementSize; j++) {
				o = templateElements.get(j);
				if (o instanceof TemplateVariable
						|| o instanceof TemplateIterator) {
					mAI.getElements().add(o);
				}
			}
		}
		mInitialized = true;
	}

	/**
	 * Creates a new instance of the given class and copies the fields of this
	 * object into it. String fields are resolved as templates with the given
	 * list and converted to the type of the target field.
	 * 
	 * @param clazz
	 *            - the class to instantiate
	 * @param template
	 *            - passed to the template resolution of string fields
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	protected Object getRuntimeObject(Class clazz, List template) throws InstantiationException, IllegalAccessException {

		// Needs a no-argument constructor on clazz. The loop then walks clazz and each superclass
		// up to Object, copying every non-static field from the field of the same name on this
		// object.
		Object runtimeObject = clazz.newInstance();

		Field[] fields;
		Field targetField;
		Field sourceField;
		String templateText, fieldVal;
		Class type;
		while (clazz != null && clazz != Object.class) {
			fields = clazz.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				targetField = fields[i];
				type = targetField.getType();

				int modifiers = targetField.getModifiers();

				// static fields are not copied
				if (Modifier.isStatic(modifiers)) {
					continue;
				}

				if (!targetField.isAccessible())
					targetField.setAccessible(true);

				try {
					sourceField = Reflect.getDeclaredField(this.getClass(), targetField
							.getName());

					// String source fields are first resolved as templates with the given list and
					// then parsed into the target type. For example, text that resolves to "42"
					// set into an int field gives 42. Parse errors such as NumberFormatException
					// are not caught here, and target types not listed keep their default value.
					if (sourceField.getType() == String.class) {
						templateText = (String) sourceField.get(this);
						fieldVal = StringTemplateBuilder.toString(templateText,
								template);

						if (type == Byte.class
								|| type == byte.class)
							targetField.set(runtimeObject, new Byte(fieldVal).byteValue());
						else if (type == Boolean.class
								|| type == boolean.class)
							targetField.set(runtimeObject, new Boolean(fieldVal)
									.booleanValue());
						else if (type == Character.class
								|| (type == char.class && fieldVal != null && fieldVal
										.length() == 1))
							targetField.set(runtimeObject, new Character(fieldVal.charAt(0))
									.charValue());
						else if (type == Double.class
								|| type == double.class)
							targetField.set(runtimeObject, new Double(fieldVal)
									.doubleValue());
						else if (type == Float.class
								|| type == float.class)
							targetField.set(runtimeObject, new Float(fieldVal)
									.floatValue());
						else if (type == Integer.class
								|| type == int.class)
							targetField.set(runtimeObject, new Integer(fieldVal).intValue());
						else if (type == Long.class
								|| type == long.class)
							targetField.set(runtimeObject, new Long(fieldVal).longValue());
						else if (type == Date.class)
							targetField.set(runtimeObject, new Date(fieldVal));
						else if (type == String.class)
							targetField.set(runtimeObject, fieldVal);
						else if (type.isArray()
								&& type.getComponentType().isPrimitive()
								&& type.getComponentType() == byte.class)
							targetField.set(runtimeObject, fieldVal.getBytes());
					} else
						targetField.set(runtimeObject, sourceField.get(this));
				} catch (NoSuchFieldException nsfe) {
					// A target field with no matching source field is logged unless the target is
					// transient.
					if (!Modifier.isTransient(modifiers)) {
						getLogger().debug("errorRole",
										getLogCategory(), Logger.getExceptionStackTrace(nsfe),
										null);
					}
				}
			}
			clazz = clazz.getSuperclass();
		}
		return runtimeObject;
	}

    @Override
	public List getElements() {
		// Each introspection accessor calls internalInit first, so the first call on any of them
		// builds mAI.
		internalInit();
		return mAI.getElements();
	}

    @Override
	public TemplateVariable getVariable(String name) {
		internalInit();
		return mAI.getVariable(name);
	}

    @Override
	public TemplateIterator getIterator(String name) {
		internalInit();
		return mAI.getIterator(name);
	}

    @Override
	public Iterator getIteratorNames() {
		internalInit();
		return mAI.getIteratorNames();
	}

    @Override
	public Iterator getVariableNames() {
		internalInit();
		return mAI.getVariableNames();
	}

    @Override
	public Iterator getVariableNames(String prefix) {
		internalInit();
		return mAI.getVariableNames(prefix);
	}

    @Override
	public void markForDeletion() {
		((InternalMutableDomain) getMutableDomain()).delete(this);
	}

    @Override
	public void markForStorage() {
		// nothing can be stored until a domain has been set
		if (mEntityDomain != null) {
			((InternalMutableDomain) getMutableDomain()).store(this);
		}
	}

	protected void setUniqueName(ChildFactory cf) {
		setUniqueName(cf.getChildren(this.getEntityType()));
	}

	protected void setUniqueName(Collection c) {
		// Repeats full passes until no other entity has the same name, ignoring case. The first
		// clash appends "-1"; later clashes replace the text after the last '-' with the counter.
		// For example, "Foo" among "foo" and "Foo-1" becomes "Foo-1" and then "Foo-2". A null name
		// never clashes. Each rename goes through setName.
		int counter = 1;
		Entity e;
		int uniqueIndex;
		while (true) {
			uniqueIndex = -1;
			Iterator i = c.iterator();
			while (i.hasNext()) {
				e = (Entity) i.next();
				// Allow for comparison of self
				if (e.equals(this))
					continue;
				if (e.getName() == null)
					continue;
				if (e.getName().equalsIgnoreCase(getName())) {
					uniqueIndex = counter;
					break;
				}

			}
			if (uniqueIndex != -1) {
				if (counter == 1)
					this.setName(this.getName() + "-" + uniqueIndex);
				else {
					uniqueIndex = this.getName().lastIndexOf("-");
					if (uniqueIndex == -1)
						throw new RuntimeException("Illegal Entity name: "
								+ this.getName());
					this.setName(this.getName().substring(0, uniqueIndex) + "-"
							+ counter);
				}
				counter++;
			} else
				break;
		}
	}

	/**
	 * Subclasses can extend this list by overriding skipFieldsForDiff, and mergeArrays can join
	 * their own list with this one.
	 */
	private static final String[] ABSTRACT_CHILD_ENTITY_SKIP_FIELDS_FOR_DIFF = { "mLastModified" };

	protected String[] skipFieldsForDiff() {
		return ABSTRACT_CHILD_ENTITY_SKIP_FIELDS_FOR_DIFF;
	}

    @Override
	public boolean diff(Entity other) {
		return diff(other, skipFieldsForDiff());
	}

	/*
	 * Compares the written form of this entity with that of the other entity,
	 * ignoring the given fields.
	 */
	public boolean diff(Entity other, String[] skipFields) {

		// Both entities are written into maps without the skipped fields, and the result is true
		// when the maps differ. An IOException counts as a difference.
		try {
			MapEntityOutputStream myMap = new MapEntityOutputStream (this, skipFields);
			myMap.writeEntity();
			MapEntityOutputStream otherMap = new MapEntityOutputStream (other,skipFields);
			otherMap.writeEntity();
			boolean diff = ! myMap.getMap().equals(otherMap.getMap());

			if (getLogger().isRoleActive("debugRole")
						&& diff) {
				// When debug logging is on, each differing key is listed. For example, my map
				// {mName:"a"} against {mName:"b", x:1} logs ",DIFF mName,ADDED x", and a key
				// absent from the other map adds ",MISSING" before its DIFF.
				StringBuffer difs = new StringBuffer();
				Map allFields = new HashMap();
				for(Object o : myMap.getMap().keySet()) {

					allFields.put(o, null);

					Object me = myMap.getMap().get(o);

					if (! otherMap.getMap().containsKey(o))
						difs.append(",MISSING "+o);

					Object them = otherMap.getMap().get(o);
					if (me==null && them == null)
						continue;
					if (me==null && them != null)
						difs.append(",DIFF "+o);
					else
					if (me!=null && them == null)
						difs.append(",DIFF "+o);
					else if (! me.equals(them))
						difs.append(",DIFF "+o);
				}

				for(Object o : otherMap.getMap().keySet()) {
					if (! allFields.containsKey(o))
						difs.append(",ADDED "+o);
				}

				getLogger().debug(
								  "debugRole",
								getLogCategory(),
								"got diff entity " + this.toStringInstance() + " with " + difs.toString(),
								null);
			}

		return diff;
		} catch (IOException ioe) {
			getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(ioe),
			null);
			return true;
		}

	}

	/**
	 * Marks the entity for storage if the two values are different
	 * 
	 * @param source
	 * @param target
	 */
	protected void maybeMarkForStorage(String source, String target) {
		// Marks only on change. For example, null and "a" mark, while "a" and "a" or null and null
		// do not.
		if (source == null && target == null)
			return;
		if (source != null && target == null)
			this.markForStorage();
		else if (source == null && target != null)
			this.markForStorage();
		else if (!source.equals(target))
			this.markForStorage();
	}
	private transient int localID = 0;

    @Override
	public int getLocalID() {
		return localID;
	}

    @Override
	public void setLocalID(int localID) {
		this.localID = localID;
	}
	
    @Override
	public boolean getIsRevision() {
		return this.isRevision;
	}

    @Override
	public void setIsRevision(boolean value) {
		this.isRevision = value;
	}

    @Override
	public void markForDeletionIgnoringLocks() throws ServerNotAvailableException {
		// Each EntityLockedException breaks the reported lock and the call is retried until it
		// succeeds. Any other exception ends the loop.
		while (true) {
			try {
				markForDeletion();
				return;
			} catch (EntityLockedException ele) {
				ele.getLockable().breakLock();
			}

		}
	}

    @Override
	public MutableEntity markForStorageIgnoringLocks() throws ServerNotAvailableException, EntityNotFoundException {
		while (true) {
			try {
				markForStorage();
				break;
			} catch (EntityLockedException ele) {
				ele.getLockable().breakLock();
			}
		}
		// After storing, this instance is removed from the mutable domain and looked up again by
		// URI. The domain's instance is returned, or EntityNotFoundException is thrown if the
		// domain has none.
		getMutableDomain().removeChild(this);
		MutableEntity e = (MutableEntity)getDomain().getEntityByURI(this.getURI());

		if (e != null) {
			return e;
		} else {
			throw new EntityNotFoundException(this);
		}
	}

}
