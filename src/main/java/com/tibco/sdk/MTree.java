package com.tibco.sdk;

import com.tibco.sdk.amx.AmxMessageTree;
import com.tibco.sdk.internal.TreeDumper;
import com.tibco.sdk.jms.JmsEventMessage;
import com.tibco.sdk.metadata.MClassRegistry;
import com.tibco.sdk.tools.MGUID;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvXml;

import java.util.Enumeration;

/**
 * An MTree is a tree of MNodes, backed by an implementation that
 * matches its message format.
 */

public class MTree extends MNode {

	/**
	 * Every public accessor below forwards to this field. Whenever it is replaced, setDelegate
	 * must be called again so the MNode side uses the same implementation.
	 */
	TreeImpl m_TreeImpl;
	/**
	 * Stays 2 for the name-only and key/value constructors, which never assign it. toString dumps
	 * formats 2 and 4 with TreeDumper.
	 */
	int m_format = 2;

	/** Construct an MTree as a holder for some MNodes
	  * (which are added with {@link MTree#append}).
	  */

	public MTree(String name) {
		// The name-only constructor always builds a TreeMessage and keeps format 2.
		super(name, new TibrvMsg());
		m_TreeImpl = new TreeMessage(name);
		setDelegate(m_TreeImpl);
	}

	/** Construct an MTree of the given message format as a holder for
	  * some MNodes (which are added with {@link MTree#append}).
	  */

	public MTree(String name, int format) {
		super(name, format);
		// Formats 1 and 2 share the same TreeMessage, and format 4 passes the format to it. Any
		// value outside 1 to 5 throws after super has already run.
		if (format == 1 || format == 2) {
			m_TreeImpl = new TreeMessage(name);
		} else if (format == 3) {
			m_TreeImpl = new JmsEventMessage();
		} else if (format == 4) {
			m_TreeImpl = new TreeMessage(name, format);
		} else if (format == 5) {
			m_TreeImpl = new AmxMessageTree();
		} else {
			throw new MRuntimeException("AESDKJ-0521", "");
		}
		// Assigned only once a valid implementation has been chosen.
		m_format = format;
		setDelegate(m_TreeImpl);
	}

	/** (Internal) Construct an MTree from a key and a value object. */

	public MTree(String key, Object valueObject) {
		super(key, valueObject);
		m_TreeImpl = new TreeMessage(key, valueObject);
		setDelegate(m_TreeImpl);
	}

	/** (Internal) Construct an MTree by decoding a TibrvMsg (usually
	  * a top-level message).
	  */

	public MTree(TibrvMsg message, boolean isJms) throws MException {
		super(message, isJms);
		m_TreeImpl = new TreeMessage(message, isJms);
		Object data = null;
		// Lookup errors are ignored. The format becomes 4 only if this field holds a TibrvXml,
		// otherwise it stays 2; isJms does not affect it.
		try {
			data = message.get("^xmldata^");
		} catch (TibrvException e) {}
		if (data instanceof TibrvXml) {
			m_format = 4;
		}
		setDelegate(m_TreeImpl);
	}

	/** (Internal) Construct an MTree from a message object from another Java-based TIBCO product. */

	public MTree(Object message) {
		// The format is fixed at 3 and the implementation wraps the given message object.
		super(null, 3);
		m_TreeImpl = new JmsEventMessage(message);
		m_format = 3;
		setDelegate(m_TreeImpl);
	}

	/** Append the given node to this tree. */

	public void  append(MNode node)
		throws MException
	{
		m_TreeImpl.appendNode(node);
	}

	/** Append a node with the given key and value object to this MTree.
	  */
	public void  append(String key, Object valueObject) throws MException {
		m_TreeImpl.appendValue(key, valueObject);
	}

	/** Append a boolean value to this MTree
	  * with the given key.
	  */

	public void  append(String key, boolean x) throws MException {
		m_TreeImpl.appendBoolean(key, x);
	}

	/** Append a byte value to this MTree
	  * with the given key.
	  */

	public void  append(String key, byte x) throws MException {
		m_TreeImpl.appendByte(key, x);
	}

	/** Append a short value to this MTree
	  * with the given key.
	  */

	public void  append(String key, short x) throws MException {
		m_TreeImpl.appendShort(key, x);
	}

	/** Append an int value to this MTree
	  * with the given key.
	  */

	public void  append(String key, int x) throws MException {
		m_TreeImpl.appendInt(key, x);
	}

	/** Append a long value to this MTree
	  * with the given key.
	  */

	public void  append(String key, long x) throws MException {
		m_TreeImpl.appendLong(key, x);
	}

	/** Append a float value to this MTree
	  * with the given key.
	  */

	public void  append(String key, float x) throws MException {
		m_TreeImpl.appendFloat(key, x);
	}

	/** Append a double value to this MTree
	  * with the given key.
	  */

	public void  append(String key, double x) throws MException {
		m_TreeImpl.appendDouble(key, x);
	}

	/** Return the MNode with the given key.
	  */

	public MNode  getNode(String key) {
		return m_TreeImpl.getNode(key);
	}

	/** Return the <code>valueObject</code> of the MNode with the given key.
	  */

	public Object getValue(String key) {
		return m_TreeImpl.getValue(key);
	}

	/** Return an Enumeration containing every MNode in this MTree. */

	public Enumeration  getNodes() {

		return m_TreeImpl.getNodes();
	}

	/** Return true iff the MTree contains a node
	  * with the given key.
	  */

	public boolean  containsNode(String key) {
		return m_TreeImpl.containsNode(key);
	}

	/** Replace the tracking information in this MTree with
	  * the given MTrackingInfo object.
	  */

	public void  setTrackingInfo(MTrackingInfo trackingInfo) {

		m_TreeImpl.setTrackingInfo(trackingInfo);
	}

	/** Return this MTree's tracking information. */

	public MTrackingInfo  getTrackingInfo() {

		return m_TreeImpl.getTrackingInfo();
	}

	@Override
	public String toString() {
		// Format 1 also uses a TreeMessage but is printed by the implementation's own toString,
		// not TreeDumper.
		if ((m_format == 2) || (m_format == 4)) {
			return new TreeDumper(this).toString();
		} else {
			return m_TreeImpl.toString();
		}
	}

	/**
	  * Return a number designating this MTree's message format.
	  */

	public int getMessageFormat() {
		return m_format;
	}

/**
 * Set a single text string as the body of this MTree.
 */

	public void setTextBody(String body) throws MException {
		m_TreeImpl.setTextBody(body);
	}

/**
 * Return the text body of this MTree.
 */

	public String getTextBody() throws MException {
		return m_TreeImpl.getTextBody();
	}

/**
 * Replace the contents and message format of this MTree with those of
 * the given MTree.
 */

	public void replaceContents(MTree other) {
		// The other tree's implementation is shared, not copied, so later changes through either
		// tree are seen by both. The class registry is not carried over.
		m_TreeImpl = other.m_TreeImpl;
		m_format = other.m_format;
		setDelegate(m_TreeImpl);
	}

/**
 * Set the representation encoding of this MTree.
 */

	public void setRepresentationEncoding(short encoding) {
		m_TreeImpl.setRepresentationEncoding(encoding);
	}

/**
 * Return the representation encoding of this MTree.
 */

	public short getRepresentationEncoding() {
		return m_TreeImpl.getRepresentationEncoding();
	}

/**
 * Set the representation type of this MTree.
 */

	public void setRepresentationType(short type) {
		m_TreeImpl.setRepresentationType(type);
	}

/**
 * Return the representation type of this MTree.
 */

	public short getRepresentationType() {
		return m_TreeImpl.getRepresentationType();
	}

/**
 * Set the representation format of this MTree.
 */

	public void setRepresentationFormat(short format) {
		m_TreeImpl.setRepresentationFormat(format);
	}

/**
 * Set the representation version of this MTree.
 */

	public void setRepresentationVersion(short version) {
		m_TreeImpl.setRepresentationVersion(version);
	}

/**
 * Return the representation format of this MTree.
 */

	public short getRepresentationFormat() {
		return m_TreeImpl.getRepresentationFormat();
	}

/**
 * Return the representation version of this MTree.
 */

	public short getRepresentationVersion() {
		return m_TreeImpl.getRepresentationVersion();
	}

/**
 * Set the given node as a property of this MTree.
 */

	public void setProperty(String key, MNode value) {
		m_TreeImpl.setProperty(key, value);
	}

/**
 * Set a Boolean JMS property in this MTree
 */

	public void setJmsProperty(String name, boolean value) {
		m_TreeImpl.setJmsPropertyBoolean(name, value);
	}

/**
 * Set a character JMS property in this MTree by converting the character
 * to an integer.
 */

	public void setJmsProperty(String name, char value) {
		// The char is widened to its code value, so 'A' is stored as the int 65.
		m_TreeImpl.setJmsPropertyInt(name, value);
	}

/**
 * Set a double JMS property in this MTree
 */

	public void setJmsProperty(String name, double value) {
		m_TreeImpl.setJmsPropertyDouble(name, value);
	}

/**
 * Set a float JMS property in this MTree
 */

	public void setJmsProperty(String name, float value) {
		m_TreeImpl.setJmsPropertyFloat(name, value);
	}

/**
 * Set an integer JMS property in this MTree
 */

	public void setJmsProperty(String name, int value) {
		m_TreeImpl.setJmsPropertyInt(name, value);
	}

/**
 * Set a long JMS property in this MTree
 */

	public void setJmsProperty(String name, long value) {
		m_TreeImpl.setJmsPropertyLong(name, value);
	}

/**
 * Set a short JMS property in this MTree
 */

	public void setJmsProperty(String name, short value) {
		m_TreeImpl.setJmsPropertyShort(name, value);
	}

/**
 * Set a string-valued JMS property in this MTree
 */

	public void setJmsProperty(String name, String value) {
		// Goes through setProperty(String, String), so an override of that method also changes
		// this one.
		setProperty(name, value);
	}

/**
 * Set a string-valued property in this MTree
 */

	public void setProperty(String name, String value) {
		m_TreeImpl.setPropertyString(name, value);
	}

/**
 * Return a JMS property from this MTree as a string
 */

	public String getJmsProperty(String name) {
		// If the implementation returns null, this throws NullPointerException. Use
		// getJmsPropertyObject to test whether a property is present.
		return m_TreeImpl.getJmsPropertyObject(name).toString();
	}

/**
 * Return a JMS property from this MTree as an object.
 */

	public Object getJmsPropertyObject(String name) {
		return m_TreeImpl.getJmsPropertyObject(name);
	}

/**
 * Return a property from this MTree.
 */

	public MNode getProperty(String name) {
		return m_TreeImpl.getProperty(name);
	}

/**
 * Return an enumeration of the properties in this MTree.
 */

	public Enumeration newPropertyEnumerator() {
		return m_TreeImpl.newPropertyEnumerator();
	}

	@Override
	protected void finalize() throws Throwable {
		// Forwards finalization to the current implementation.
		m_TreeImpl.finalize();
	}

	public boolean hasTrackingInfo() {
		return (m_TreeImpl.hasTrackingInfo());
	}

	public TibrvMsg to_tibrvMsg() {
        return m_TreeImpl.getMessage();
	}

/**
 * Return the "native" message underlying this MTree.
 */

	public Object getUnderlyingMsg() {
		return m_TreeImpl.getUnderlyingMsg();
	}

	public void setAssignMsgGUID(MGUID messageID) {
		m_TreeImpl.setAssignMsgGUID(messageID);
	}

	public MGUID getAssignMsgGUID() {
		return m_TreeImpl.getAssignMsgGUID();
	}

	public int getFieldCount() {
		return m_TreeImpl.getFieldCount();
	}

	public String getFieldName(int nth) {
		return m_TreeImpl.getFieldName(nth);
	}

	public void use_tibrvMsg(TibrvMsg msg) {
		m_TreeImpl.setMessage(msg);
	}

	public void clear() {
		m_TreeImpl.clear();
	}

	// Resets the representation fields and replaces the implementation with a fresh one for the given format.
	void forceWireFormat(int format) throws MException {
		setRepresentationType((short) 0);
		setRepresentationVersion((short) 0);
		setRepresentationFormat((short) 0);
		setRepresentationEncoding((short) 0);
		// Unlike the format constructor, any value other than 3 or 4, including 5 and out-of-range
		// numbers, falls back to a plain TreeMessage without error.
		m_format = format;
		switch (format) {
			case 3:
				m_TreeImpl = new JmsEventMessage();
				break; 
			case 4:
				m_TreeImpl = new TreeMessage(null, format);
				break;
			default:
				m_TreeImpl = new TreeMessage(null);
		}
		// Rebinds node-level access to the new, empty implementation, so earlier contents are no
		// longer reachable through this tree.
		setDelegate(m_TreeImpl);
	}

        /**
         * Held only here. Neither replaceContents nor forceWireFormat touches it.
         */
        private MClassRegistry classRegistry = null;
        /**
         * Sets the class registry for this MTree.
         *
         */
        public void setClassRegistry(MClassRegistry classRegistry) {
          this.classRegistry = classRegistry;
        }
        /**
         * Gets the class registry for this MTree.
         *
         */
        public MClassRegistry getClassRegistry() {
          return this.classRegistry;
        }

	public void use_tibamxMsg(com.tibco.sdk.amx.Envelope tibamxMsg) {
		m_TreeImpl.useTibamxMsg(tibamxMsg);
	}

}
