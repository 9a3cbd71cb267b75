/*
 * Serializes entities and raw byte streams into an in-memory XML DOM. Each exported entity becomes
 * a properties element, and each stream becomes an inputstream element holding its uri and bytes,
 * all appended under the current grouping element. export(Entity) either has the entity store walk
 * a ChildFactory's children or writes a lone entity directly. Every field goes through an
 * ExportEntityOutputStream that rewrites child and parent URIs relative to the optional old root.
 * A map of exported IDs, shared across calls on one instance, keeps an entity from being written
 * twice, and write and toString render the whole owning document as indented XML.
 */
package com.tibco.pof.entitystore;

import com.tibco.infra.repository.Assoc;
import com.tibco.pof.entity.ChildFactory;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityExporter;
import com.tibco.pof.entity.EntityImportExportListener;
import com.tibco.pof.entity.impl.AbstractEntityDomain;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entitystore.dom.DomEntityOutputStream;
import com.tibco.pof.log.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** EntityStore xml format
	<persistent-objects>
 		<inputstream>
 			<uri></uri>
			<inputstream>
 		</inputstream>
 		<inputstream>
 			<uri></uri>
			<inputstream>
 		</inputstream>
 		<properties>
		</properties>
		<properties>
		</properties>
	</persistent-objects>
*/
public class EntityExporterImpl implements EntityExporter
{
	public static final String LOG_CATEGORY = "EntityExporter";

	public static final String ENTITY_TAG = "properties";
	public static final String ENTITY_GROUPING_TAG = "persistent-objects";
	
	/**
	 * Document every created element belongs to; it is built by the one- and no-argument
	 * constructors, or taken from the parent element's owner.
	 */
	protected Document mDoc;
	
	/**
	 * Element that new children are appended to; it is null only after construction with a null
	 * grouping, in which case the first element created becomes the document root and takes this
	 * role.
	 */
	protected Element mElement;
	
	/**
	 * Opaque value held for callers, such as listeners handed this exporter in onExport; nothing
	 * in this class reads it.
	 */
	protected Object mArgument;
	
	// store the exported entities so that we don't do them twice
	protected HashMap mExportedEntities = new HashMap();
	
	// Parent/full URI used to strip out fully qualified reference
	// may be null, will result in no reference being modified
	protected Entity mOldRoot = null;
	
	public EntityExporterImpl()
	{
		this(ENTITY_GROUPING_TAG);
	}
	
	public EntityExporterImpl(String grouping)
	{
		try {
			// A parser configuration failure is rethrown unchecked, so construction either yields
			// a usable document or fails.
			mDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			if (null != grouping) {
				Element element = mDoc.createElement(grouping);
				mDoc.appendChild(element);
				mElement = element;
			} else {
				mElement = null;
			}
		}
		catch (ParserConfigurationException e) {
			throw new RuntimeException(e.toString());
		}
	}
	
	public EntityExporterImpl(String grouping, Element parent)
	{
		if (null == parent)
			throw new IllegalArgumentException();
		// Shares the parent's document so the exported nodes live inside an existing tree; with a
		// null grouping, elements go straight under parent.
		mDoc = parent.getOwnerDocument();
		if (null != grouping) {
			Element element = mDoc.createElement(grouping);
			parent.appendChild(element);
			mElement = element;
		} else {
			mElement = parent;
		}
	}

	protected Element createElement(String name)
	{
		// A document may have only one root element, so when there is no grouping element the
		// first created element becomes the root and later elements nest inside that first one.
		Element e = mDoc.createElement(name);
		if (null != mElement) {
			mElement.appendChild(e);
		} else {
			mDoc.appendChild(e);
			mElement = e;
		}
		return e;
	}
	
	/**
	 * Redirects where later elements are appended; since createElement builds nodes from mDoc, an
	 * element from another document would make appendChild throw a DOM exception.
	 */
	public void setElement(Element element) {
		mElement = element;
	};
	
	public Object getArgument() {
		return mArgument;
	}
	
	public void setArgument(Object argument) {
		mArgument = argument;
	}
	
	public void export(Entity entity) throws IOException
	{
		ExportHelper helper = new ExportHelper(new ExportEntityOutputStream());
		// check if the entity is a root entity
		if (entity instanceof ChildFactory) {
			// Root entities are exported by having the domain's entity store walk their children
			// in mode 0, calling the helper for each; the cast requires the domain to be an
			// AbstractEntityDomain.
			EntityStore repository = ((AbstractEntityDomain)entity.getDomain()).getEntityStore();
			repository.executeEntityStoreWalk(helper, (ChildFactory)entity, 0);
		} else {
			// A non-root entity is written alone at depth 0 without involving any store.
			helper.executeEntityStoreWalk(entity, 0);
		}
	}

	/** Returns whether an entity has been exported */
	public boolean hasExported(Entity entity)
	{
		// Looks up the same ID key the walk records after a successful write, so an entity whose
		// write failed reports false.
		if (null == entity)
			return false;
		else
			return mExportedEntities.containsKey(entity.getID());
	}
	
	/**
	 * Walk callback used by both export paths; it turns each visited entity into one properties
	 * element, writing through the filter stream when one is set, and ignores the depth.
	 */
	class ExportHelper implements EntityStoreWalk
	{
		ExportEntityOutputStream mFilter = null;
		ExportHelper(ExportEntityOutputStream filter)
		{
			mFilter = filter;
		}
		// callback method when process walk thru child factory
		public void executeEntityStoreWalk(Entity entity, int depth)
		{
			try {
				// if we have already exported an entity with this ID,
				// do nothing (this can happen when two root entities
				// include a common child entity).
				if (mExportedEntities.containsKey(entity.getID())) {
					return;
				}
				// createElement appends under mElement, so entities appear in the order they are
				// visited.
				Element element = createElement(ENTITY_TAG);
				// re-attach the node to the grouping element
				if (mElement != element)
					mElement.appendChild(element);

				// The DOM stream writes into the new element; when a filter exists it is
				// re-pointed at this stream and entity, so one filter instance serves every entity
				// of the walk.
				EntityOutputStream outputStream = new DomEntityOutputStream(element, entity);
				if (null != mFilter) {
					mFilter.init(outputStream, entity);
					outputStream = mFilter;
				}
				outputStream.writeEntity();

				// Listeners are told after their fields have been written but before the ID is
				// recorded; a failed write skips both the callback and the recording, and the
				// IOException is only logged at debug level.
				if (entity instanceof EntityImportExportListener) {
					((EntityImportExportListener)entity).onExport(EntityExporterImpl.this);
				}
				
				// keep track of the entity
				mExportedEntities.put(
					entity.getID(), null);

			} catch (IOException ex) {
				((InternalEntity)entity).getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
			}
		}
	}
	
	private byte[] getFileContent(InputStream in) throws IOException
	{
		// Reads the stream to its end into memory in 4192-byte chunks and closes it; an empty
		// stream yields an empty array.
		BufferedInputStream bInStream = new BufferedInputStream(in);
		ByteArrayOutputStream bOutStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[4192];
		int len;
		while ( (len = bInStream.read(buffer)) != -1) {
			bOutStream.write(buffer, 0, len);
		}
		bInStream.close();
		bOutStream.close();
		return bOutStream.toByteArray();
	}
	
	public void export(String url, InputStream in) throws IOException
	{
		// Each call adds one inputstream element with a uri child and the full stream content; the
		// stream is consumed and closed, and repeated URLs are not checked.
		Element element = createElement("inputstream");
		if (mElement != element)
			mElement.appendChild(element);
		EntityOutputStream outputStream = new DomEntityOutputStream(element, null);
		outputStream.writeString("uri", url);
		outputStream.writeBytes("inputstream", getFileContent(in));
	}
	
	public Element getElement()
	{
		return mElement;
	}
	
	public void write(Writer writer) throws TransformerConfigurationException, TransformerException
	{
		// Serializes the whole document owning the current element, not just that element, with
		// indentation on; getElement must be non-null, which with a null grouping means something
		// must have been exported first.
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer= factory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT,"yes");
		StreamResult output = new StreamResult(writer);
		transformer.transform(new DOMSource(getElement().getOwnerDocument()), output);
	}
	
	public String toString()
	{
		// Returns the exception text instead of the XML when transformation fails, so the result
		// type doesn't tell failure from content.
		try {
			StringWriter writer = new StringWriter();
			write(writer);
			return writer.toString();
		} catch(Exception ex) {
			return ex.toString();
		}
	}
	
	/**
	 * The old root's URI is the prefix stripped from child and parent references; when it is null,
	 * writeList keeps children as given and writeString only adds the pof: prefix.
	 */
	public Entity getOldRoot() {
		return mOldRoot;
	}

	public void setOldRoot(Entity oldRoot) {
		mOldRoot = oldRoot;
	}
	
	 // used to adjust anything if needed
    private final class ExportEntityOutputStream extends AbstractEntityOutputStream implements EntityOutputStream
    {
		/**
		 * DOM stream for the entity being exported; init sets it before each writeEntity, and
		 * every write method forwards to it.
		 */
		private EntityOutputStream delegate = null;
		// values are written through the delegate, so nothing is stored here
		protected void put(String name, String data) throws IOException
		{
		}
		private void init(EntityOutputStream delegate, Entity entity)
		{
			// mEntity is an inherited field; setting it together with the delegate re-targets this
			// reusable filter to the next entity.
			mEntity = entity;
			this.delegate = delegate;
		}
		// call method of parent class
        public void writeEntity() throws IOException
        {
            // Field writing is left to the base class; since put stores nothing, output reaches
            // the document only through the delegate calls below.
            super.writeEntityFields();
        }
        public void setEntityClassName(String className)
            throws IOException
        {
            delegate.setEntityClassName(className);
        }
        public void setEntityTypeClassName(String className)
            throws IOException
        {
            delegate.setEntityTypeClassName(className);
        }
        public void writeAssoc(String name, Assoc value)
            throws IOException
        {
            delegate.writeAssoc(name, value);
        }
        public void writeBoolean(String name, boolean value)
            throws IOException
        {
            delegate.writeBoolean(name, value);
        }
        public void writeByte(String name, byte value)
            throws IOException
        {
            delegate.writeByte(name, value);
        }
        public void writeBytes(String name, byte[] value)
            throws IOException
        {
            delegate.writeBytes(name, value);
        }
        public void writeChar(String name, char value)
            throws IOException
        {
            delegate.writeChar(name, value);
        }
        public void writeDate(String name, Date value)
            throws IOException
        {
            delegate.writeDate(name, value);
        }
        public void writeDouble(String name, double value)
            throws IOException
        {
            delegate.writeDouble(name, value);
        }
        public void writeFloat(String name, float value)
            throws IOException
        {
            delegate.writeFloat(name, value);
        }
        public void writeInt(String name, int value)
            throws IOException
        {
            delegate.writeInt(name, value);
        }
        public void writeList(String name, List list)
            throws IOException
        {
        	// Only the mChildren list is rewritten, and in place, so the caller's list ends up
        	// holding strings. A leading old-root URI in each child's toString becomes pof:, and
        	// any result of four characters or fewer is dropped. Example: with root URI "r/",
        	// "r/a" becomes "pof:a", while "r/" becomes "pof:" and is removed, so i and nSize step
        	// back to revisit the shifted slot.
        	if (null != list && name.equals("mChildren")) {
	            int nSize = list.size();
	            String parentName = null;
	            if (getOldRoot() != null)
	            	parentName = getOldRoot().getURI();
	            for (int i=0;i<nSize;i++)
	            {
	            	String childName = list.get(i).toString();
	            	if (null != parentName && childName.startsWith(parentName)) {
	            		childName = "pof:" + childName.substring(parentName.length());
	            	}
	            	if (childName.length() <= "pof:".length()) {
	            		list.remove(i);
	            		--i; --nSize;
	            	} else {
	            		list.set(i, childName);
	            	}
	            }
        	}
            delegate.writeList(name, list);
        }
        public void writeLong(String name, long value)
            throws IOException
        {
            delegate.writeLong(name, value);
        }
        public void writeMap(String name, Map value)
            throws IOException
        {
            delegate.writeMap(name, value);
        }
        public void writeString(String name, String value)
            throws IOException
        {
            // Only mEntityStoreParent is rewritten: an old-root prefix becomes pof:, any other
            // value not already starting with pof: gets it added, and a result no longer than pof:
            // is written as null. Example: with root URI "r/", "r/p" gives "pof:p", "x" gives
            // "pof:x", and "r/" gives "pof:", which becomes null.
            if (null != value && name.equals("mEntityStoreParent")) {
  	            String parentName = null;
  	            if (getOldRoot() != null)
  	            	parentName = getOldRoot().getURI();
           	    if (null != parentName && value.startsWith(parentName)) {
  	            	value = "pof:" + value.substring(parentName.length());
  	            } else if (!value.startsWith("pof:")) {
            		value = "pof:" + value;
            	}
  	            	
  	            if (value.length() <= "pof:".length()) {
  	            	value = null;
  	            }
            }
            delegate.writeString(name, value);
        }
    }

}
