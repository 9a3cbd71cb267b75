package com.tibco.sdk.properties;

import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.sdk.MProperties;
import com.tibco.sdk.MPropertyElement;
import com.tibco.sdk.internal.EmptyEnumeration;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * an MPropertyElement that wraps a RepoDirNode.
 * 
 * @see RepoDirNode
 */
public class RepoDirPropertyElement extends AbstractPropertyElement implements
		MPropertyElement {

	private String dirName;
	private RepoDirNode dirNode;
	private boolean withData;

	/**
	 * @param dirNode
	 *            the repository directory node to be returned as an
	 *            MPropertyElement
	 * @param path
	 * @param properties
	 * @param withData
	 */
	public RepoDirPropertyElement(RepoDirNode dirNode, String path,
			MProperties properties, boolean withData) {
		super(path, properties);
		this.dirNode = dirNode;
		// The root directory "/" gets the empty name so it does not add a separator to child
		// paths.
		if (dirNode.getName().toString().equals("/")) {
			dirName = "";
		} else {
			dirName = dirNode.getRelativeName();
		}
		this.withData = withData;
	}

	/**
	 * @param dirNode
	 *            the repository directory node to be returned as an
	 *            MPropertyElement
	 * @param path
	 * @param properties
	 */
	public RepoDirPropertyElement(RepoDirNode dirNode, String path,
			MProperties properties) {
		this(dirNode, path, properties, true);
	}

	/**
	 * @param dirName
	 *            the name to be assigned to the MPropertyElement
	 * @param dirNode
	 * @param path
	 * @param properties
	 */
	public RepoDirPropertyElement(String dirName, RepoDirNode dirNode,
			String path, MProperties properties) {
		this(dirName, dirNode, path, properties, true);
	}

	/**
	 * @param dirName
	 * @param dirNode
	 * @param path
	 * @param properties
	 * @param withData
	 */
	public RepoDirPropertyElement(String dirName, RepoDirNode dirNode,
			String path, MProperties properties, boolean withData) {
		super(path, properties);
		this.dirName = dirName;
		this.dirNode = dirNode;
		this.withData = withData;
	}

	public Enumeration elements() {
		Iterator objs = null;
		try {
			// The flags differ from get and getCount, which call getChildObjects(false, false); a
			// failure gives an empty enumeration.
			objs = dirNode.getChildObjects(false, true);
		} catch (Exception e) {
			return EmptyEnumeration.getInstance();
		}
		Vector myVector = new Vector();
		while (objs.hasNext()) {
			RepoNode node = (RepoNode) objs.next();
			StringBuffer pathBuffer = new StringBuffer(getPath());
			int pos = pathBuffer.length();
			// Children's paths are joined with exactly one '/', so "" or "a/" plus "x" gives "/x"
			// or "a/x".
			if (pos == 0 || pathBuffer.charAt(pos - 1) != '/') {
				pathBuffer.append("/");
			}
			pathBuffer.append(node.getRelativeName());
			if (node instanceof RepoObjectNode) {
				myVector.addElement(new MRepoObjPropertyElement(
						(RepoObjectNode) node, pathBuffer.toString(),
						getProperties(), withData));
			} else {
				// Any child that is not a RepoObjectNode is cast to RepoDirNode, which throws
				// ClassCastException for any other node type.
				myVector.addElement(new RepoDirPropertyElement(
						(RepoDirNode) node, pathBuffer.toString(),
						getProperties(), withData));
			}
		}
		if (myVector.isEmpty()) {
			return EmptyEnumeration.getInstance();
		} else {
			return myVector.elements();
		}
	}

	public Object get(String name, int index) {
		// A directory holds each name once, so only index 0 can match.
		if (index != 0) {
			return null;
		}
		Iterator objects = null;
		try {
			objects = dirNode.getChildObjects(false, false);
		} catch (Exception e) {
			return null;
		}
		while (objects.hasNext()) {
			RepoNode node = (RepoNode) objects.next();
			if (name.equals(node.getRelativeName())) {
				StringBuffer pathBuffer = new StringBuffer(getPath());
				int pos = pathBuffer.length();
				// As in elements(), the child path is joined with exactly one '/'.
				if (pos == 0 || pathBuffer.charAt(pos - 1) != '/') {
					pathBuffer.append("/");
				}
				pathBuffer.append(name);
				if (node instanceof RepoObjectNode) {
					return new MRepoObjPropertyElement(
							(RepoObjectNode) node, pathBuffer.toString(),
							getProperties(), withData);
				} else {
					return new RepoDirPropertyElement((RepoDirNode) node,
							pathBuffer.toString(), getProperties(),
							withData);
				}
			}
		}
		return null;
	}

	public int getCount(String name) {
		Iterator objects = null;
		try {
			objects = dirNode.getChildObjects(false, false);
		} catch (Exception e) {
			return 0;
		}
		while (objects.hasNext()) {
			RepoNode node = (RepoNode) objects.next();
			if (name.equals(node.getRelativeName())) {
				// A directory counts each child name once at most, so the result is 0 or 1.
				return 1;
			}
		}
		return 0;
	}

	/**
	 * returns the relative name
	 * 
	 * @return the relative name
	 */
	public String getName() {
		return dirName;
	}

	/**
	 * @see MPropertyElement#getFullName()
	 */
	public String getFullName() {
		// Always null, unlike MRepoObjPropertyElement, which returns the node's full name.
		return null;
	}

	/**
	 * @return the repository directory node
	 */
	public RepoDirNode getDirNode() {
		return dirNode;
	}

	public String toString() {
		StringBuffer stringBuffer = new StringBuffer(
				"MRepoDirPropertyElement: ");
		stringBuffer.append(dirName);
		stringBuffer.append(" : ");
		stringBuffer.append(dirNode.getName());
		return stringBuffer.toString();
	}

}
