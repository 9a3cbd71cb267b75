package com.tibco.sdk.properties;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MProperties;
import com.tibco.sdk.MPropertyElement;
import com.tibco.sdk.internal.EmptyEnumeration;

import java.util.Enumeration;

/**
 * an MPropertyElement that wraps a RepoObjectNode.
 * 
 * @see RepoObjectNode
 */
public class MRepoObjPropertyElement extends AbstractPropertyElement
		implements MPropertyElement {

	/**
	 * Name given to this element; taken from the node's relative name unless a name is passed in.
	 */
	private String name;
	private RepoObjectNode node;
	/**
	 * Default for the data flag handed to RepoObjectNode.getData(boolean) by elements(),
	 * get(String, int) and getAssoc().
	 */
	private boolean withData;

	/**
	 * @param node
	 *            the repository object node to be returned as an
	 *            MPropertyElement
	 * @param path
	 * @param properties
	 */
	public MRepoObjPropertyElement(RepoObjectNode node, String path,
			MProperties properties) {
		this(node, path, properties, true);
	}

	/**
	 * @param node
	 * @param path
	 * @param properties
	 * @param withData
	 */
	public MRepoObjPropertyElement(RepoObjectNode node, String path,
			MProperties properties, boolean withData) {
		super(path, properties);
		this.node = node;
		name = node.getRelativeName();
		this.withData = withData;
	}

	/**
	 * @param name
	 *            the name to be assigned to the MPropertyElement
	 * @param node
	 *            the repository object node to be returned as an
	 *            MPropertyElement
	 * @param path
	 * @param properties
	 */
	public MRepoObjPropertyElement(String name, RepoObjectNode node,
			String path, MProperties properties) {
		this(name, node, path, properties, true);
	}

	/**
	 * @param name
	 * @param node
	 * @param path
	 * @param properties
	 * @param withData
	 */
	public MRepoObjPropertyElement(String name, RepoObjectNode node,
			String path, MProperties properties, boolean withData) {
		super(path, properties);
		this.name = name;
		this.node = node;
		this.withData = withData;
	}

	/**
	 * returns the relative name
	 * 
	 * @return the relative name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @see MPropertyElement#getFullName()
	 */
	public String getFullName() {
		if (node != null) {
			return node.getName().toString();
		} else {
			return null;
		}
	}

	/**
	 * @return the repository object node
	 */
	public RepoObjectNode getRepoObjectNode() {
		return node;
	}

	/**
	 * @see MPropertyElement#elements()
	 */
	public Enumeration elements() {
		Assoc a = null;
		try {
			// Any failure reading the node, including a null node, is swallowed and treated as no
			// data, so callers see an empty enumeration instead of an exception.
			a = node.getData(withData);
		} catch (Exception e) {
		}
		if (a == null) {
			return EmptyEnumeration.getInstance();
		}
		// This AssocElement is built without a withData argument, so only the node read above
		// honours this element's flag.
		AssocElement ae = new AssocElement(name, a, getPath(), getProperties());
		return ae.elements();
	}

	/**
	 * @see MPropertyElement#get(String, int)
	 */
	public Object get(String name, int index) {
		return get(name, index, withData);
	}

	/**
	 * @param withData
	 *            passed to <code>RepoObjectNode.getData(boolean)</code> and
	 *            to the <code>AssocElement</code> that performs the lookup.
	 * @see MPropertyElement#get(String, int)
	 */
	public Object get(String name, int index, boolean withData) {
		Assoc a = null;
		try {
			// Failures are swallowed here as in elements(); a missing node or read error shows up
			// as a null result.
			a = node.getData(withData);
		} catch (Exception e) {
		}
		if (a == null) {
			return null;
		}
		AssocElement ae = new AssocElement(name, a, getPath(), getProperties(),
				withData);
		return ae.get(name, index);
	}

	/**
	 * get the representative <code>Assoc</code> found at the node.
	 * 
	 * @return the representative <code>Assoc</code>
	 * @throws MException
	 */
	public Assoc getAssoc() throws MException {
		return getAssoc(withData);
	}

	/**
	 * get the representative <code>Assoc</code> found at the node.
	 * 
	 * @param withData
	 *            passed to <code>RepoObjectNode.getData(boolean)</code>
	 * @return the representative <code>Assoc</code>, or null if the node
	 *         is not found
	 * @throws MException
	 */
	public Assoc getAssoc(boolean withData) throws MException {
		// Unlike elements() and get(), this method tells "node not found" (null) apart from other
		// failures, which are wrapped and thrown.
		try {
			return node.getData(withData);
		} catch (NodeNotFoundException nnfe) {
			return null;
		} catch (Exception e) {
			throw new MNestedException("AESDKJ-0439", e);
		}
	}

	/**
	 * @see MPropertyElement#getCount(String)
	 */
	public int getCount(String name) {
		return getCount(name, withData);
	}

	/**
	 * @param withData
	 *            passed to the <code>AssocElement</code> that performs the
	 *            count; the node's data is read with
	 *            <code>RepoObjectNode.getData()</code>.
	 * @return the count of items found at 'name'
	 * @see RepoObjectNode#getData()
	 */
	public int getCount(String name, boolean withData) {
		Assoc a = null;
		try {
			// The data is read with the no-argument getData(), so withData reaches only the
			// AssocElement and not this read.
			a = node.getData();
		} catch (Exception e) {
		}
		// A node that cannot be read counts as having zero items rather than raising an error.
		if (a == null) {
			return 0;
		}
		AssocElement ae = new AssocElement(name, a, getPath(), getProperties(),
				withData);
		return ae.getCount(name);
	}

	public String toString() {
		StringBuffer stringBuffer = new StringBuffer(
				"MRepoObjPropertyElement: ");
		stringBuffer.append(name);
		stringBuffer.append(" : ");
		// Throws NullPointerException when the element was built with a null node, although
		// getFullName() guards against that case.
		stringBuffer.append(node.getName());
		return stringBuffer.toString();
	}

}
