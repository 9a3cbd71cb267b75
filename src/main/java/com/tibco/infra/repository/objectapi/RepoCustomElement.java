package com.tibco.infra.repository.objectapi;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.RepoClient;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds one named node whose children are kept in m_storage, a name-to-value list that may repeat
 * a name. The value's type sets its kind: a String is an attribute, a GlobalName is a global
 * reference, and an Assoc is a nested element. Every query and count below tells the kinds apart
 * only by this instanceof check.
 */
public class RepoCustomElement {

	// local storage object for the custom element
	protected Assoc m_storage = new Assoc();
	
	// name of the custom element
	private String elementName = null;
	
	// client reference
	private RepoClient client = null;

	/**
	 * RepoCustomElement constructor - 'name' is the name of this custom
	 * element.
	 */
	public RepoCustomElement(RepoClient thisClient, String name)
	                                                            throws Exception {

		// The catch only rethrows, so callers see the original RepoExceptionObject and its type is
		// kept. The name is checked for null before the empty test, because equals on a null name
		// would throw NullPointerException.
		try {
			// validate input
			client = thisClient;
			if (client == null)
				throw new RepoExceptionObject(
				                              "The RepoClient of the custom element cannot be NULL ...");
			if (name == null)
				throw new RepoExceptionObject(
				                              "The name of the custom element cannot be NULL ...");
			if (name.equals(""))
				throw new RepoExceptionObject(
				                              "The name of the custom element cannot be an empty string ...");
			elementName = name;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * RepoCustomElement constructor - 'name' is the name of this custom
	 * element.  'attributes' is a vector of "name=value" strings.
	 * 'elements' is a vector of RepoCustomElement objects.  'globalReferences'
	 * is a vector of "name=global reference" strings.
	 */
	public RepoCustomElement(RepoClient thisClient, String name,
	                         Vector attributes, Vector elements,
	                         Vector globalReferences) throws Exception {

		// Entries are appended in a fixed order: attributes first, then global references, then
		// child elements. Order-based reads such as getNth and getAllNames see them in that order,
		// not in the order the caller listed them.
		try {
			// validate input
			client = thisClient;
			if (client == null)
				throw new RepoExceptionObject(
				                              "The RepoClient of the custom element cannot be NULL ...");
			if (name == null)
				throw new RepoExceptionObject(
				                              "The name of the custom element cannot be NULL ...");
			if (name.equals(""))
				throw new RepoExceptionObject(
				                              "The name of the custom element cannot be an empty string ...");
			elementName = name;
			// Each entry is split at its first '=' and both sides are trimmed. For example, " a =
			// b=c " gives the name "a" and the value "b=c". An entry with no '=' is skipped
			// without error. A non-String entry throws ClassCastException, which the catch
			// rethrows unchanged.
			if (attributes != null) {
				Enumeration e = attributes.elements();
				while (e.hasMoreElements()) {
					String attr = (String) e.nextElement();
					if (attr.indexOf("=") != -1) {
						String attrName = attr
						                      .substring(0, attr.indexOf("="))
						  	                  .trim();
						String attrVal = attr.substring(attr.indexOf("=") + 1).trim();
						m_storage.append(attrName, attrVal);
					}
				}
			}
			if (globalReferences != null) {
				Enumeration e = globalReferences.elements();
				while (e.hasMoreElements()) {
					String gName = (String) e.nextElement();
					// The reference must exist in the repository before it is appended. If one
					// reference is missing, construction stops and this object is never returned,
					// even though earlier entries were already added to its storage.
					if (gName.indexOf("=") != -1) {
						String attrName = gName.substring(0, gName.indexOf("="))
						  	                   .trim();
						String gRef = gName.substring(gName.indexOf("=") + 1)
						  	               .trim();
						if (!RepoStandardObject.nodeExists(client, gRef))
							throw new RepoReferenceNotFoundException(
							                                         "The global reference: "
							                                                 + gRef
							                                                 + "\nfor attribute "
							                                                 + attrName
							                                                 + " does not exist ...");
						m_storage.append(attrName, new GlobalName(gRef));
					}
				}
			}
			if (elements != null) {
				Enumeration e = elements.elements();
				while (e.hasMoreElements()) {
					// The child's own Assoc is appended, not a copy. Later changes made through
					// the child object also show up under this element, and the reverse is true as
					// well.
					RepoCustomElement ce = (RepoCustomElement) e.nextElement();
					m_storage.append(ce.getName(), ce.getStorage());
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * RepoCustomElement constructor - 'name' is the name of this custom
	 * element. 'assoc' is an Assoc object containing attributes 
	 * and elements of this custom element.  Used internally ...
	 */
	protected RepoCustomElement(RepoClient thisClient, String name, Assoc assoc)
	                                                                            throws Exception {

		// The given Assoc becomes this element's storage as it is, so both holders share every
		// later change. A null assoc is not checked here.
		try {
			// validate input
			client = thisClient;
			if (client == null)
				throw new RepoExceptionObject(
				                              "The RepoClient of the custom element cannot be NULL ...");
			if (name == null)
				throw new RepoExceptionObject(
				                              "The name of the custom element cannot be NULL ...");
			if (name.equals(""))
				throw new RepoExceptionObject(
				                              "The name of the custom element cannot be an empty string ...");
			elementName = name;
			m_storage = assoc;
		} catch (Exception e) {
			throw e;
		}
	}

    /**
     * Get the name of this element
     */
	public String getName() {

		return elementName;
	}

    /**
     * Create another element with the same client and name that shares this
     * element's storage
     */
	public RepoCustomElement cloneElement() throws Exception {

		try {
			// The clone shares m_storage with this element, so edits through either one are seen
			// by both. Only the name and client are separate, so setName on one does not rename
			// the other.
			return new RepoCustomElement(client, elementName, m_storage);
		} catch (Exception e) {
			throw e;
		}
	}

    /**
     * Set the name of this element
     */
	public void setName(String name) throws Exception {

		// Only null is rejected here. Unlike the constructors, an empty name is accepted.
		try {
			if (name == null)
				throw new RepoExceptionObject(
				                              "The name of the custom element cannot be NULL ...");
			elementName = name;
		} catch (Exception e) {
			throw e;
		}
	}

    /**
     * Get the Assoc storage containing all the elements and attributes of
     * this element
     */
	private Assoc getStorage() {

		return m_storage;
	}

    /**
     * Compare this element to another element and determine whether they are
     * identical or not
     */
	public boolean equals(RepoCustomElement elem) {

		// This overloads equals rather than overriding equals(Object), so Vector.removeElement and
		// other collection lookups do not call it. A null elem throws NullPointerException. Two
		// elements match only if both their names and their storage, compared with Assoc.equals,
		// are equal.
		if (elem.getStorage().equals(m_storage)
		        && elementName.equals(elem.getName())) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * Get the object (element, attribute, global reference) specified by the
     * given path from this node.  Paths are traversed using '/' characters
     * between names.  Returns null if the element is not found.
     */
	public Object get(String path) throws Exception {

		// Every failure, including a null path, is wrapped in RepoExceptionObject. The wrapper
		// keeps the cause's class and message in its text but not its type, so callers cannot
		// catch RepoElementNotFoundException from here.
		try {
			Object values = null;
			StringTokenizer st = new StringTokenizer(path, "/");
			// This branch is taken for exactly one token. The whole path string is then used as
			// the key, so "/a" or "a/" looks up the key "/a" or "a/", not "a". A value that is not
			// an element, attribute or global reference gives null.
			if (st.countTokens() == 1) {
				// single name: look it up directly in this element
				values = m_storage.get(path);
				if (values == null) {
					return null;
				}
				if (values instanceof Assoc) {
					return new RepoCustomElement(client, path,
					                             (Assoc) values);
				}
				if (values instanceof String
				        || values instanceof GlobalName) {
					return values.toString();
				}
				return null;
			} else {
				// walk the path through the nested elements
				RepoCustomElement sce = null;
				// The last path segment is the name handed to the typed getter after the walk. For
				// "x/y/z", newPath is "z".
				String newPath = path.substring(path.lastIndexOf("/") + 1);
				Assoc assoc = m_storage;
				int i = 0;
				while (st.hasMoreTokens()) {
					i++;
					String token = st.nextToken();
					// Each element token before the last moves the walk one level down. sce holds
					// the element created for the most recent such token, so it is the parent of
					// the last name.
					if (!token.equals("")) {
						values = assoc.get(token);
						if (values == null) {
							return null;
						} else if (values instanceof Assoc) {
							if (!st.hasMoreTokens()) {
								break;
							}
							assoc = (Assoc) values;
							sce = new RepoCustomElement(client, token, assoc);
						} else if (values instanceof String || values instanceof GlobalName) {
							// only the last token may be an attribute or global reference
							if (!st.hasMoreTokens()) {
								break;
							} else {
								throw new RepoElementNotFoundException(
								                                       "The input key contains an attribute or global reference prior to the last token");
							}
						}
					}
				}
				// Once the walk ends, the value found by Assoc.get only picks the getter. The
				// result may still be a single value or a Vector when the last name repeats.
				if (values instanceof Assoc) {
					return sce.getElement(newPath);
				} else if (values instanceof String) {
					return sce.getAttribute(newPath);
				} else if (values instanceof GlobalName) {
					return sce.getGlobalReference(newPath);
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.get() ..." + "\n" 
			                              + e.getClass() + ": " + "\n" + e.getMessage());
		}
	}

    /**
     * Get a list of the attribute names contained in this element
     */
	public Vector getAttributeNames() throws Exception {

		try {
			Vector attributes = new Vector();
			AssocPair pair = null;
			Object values = null;

			// collect the names of all string values
			int size = m_storage.getCount();
			// Only String values count as attributes. Names are listed in storage order, and a
			// name is listed once for each occurrence.
			for (int i = 0; i < size; i++) {
				pair = m_storage.getNth(i);
				String name = pair.getName();
				values = pair.getValue();
				if (values instanceof String) {
					attributes.addElement(name);
				}
			}
			// return the list of attributes
			return attributes;
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.getAttributeNames() ..." + "\n" 
			                              + e.getClass() + ": " + "\n" + e.getMessage());
		}
	}

    /**
     * Get a list of the element names contained in this element
     */
	public Vector getElementNames() throws Exception {

		try {
			Vector elements = new Vector();
			AssocPair pair = null;
			Object values = null;

			// collect the names of all child elements
			int size = m_storage.getCount();
			// Only Assoc values count as child elements. A repeated name appears once per
			// occurrence.
			for (int i = 0; i < size; i++) {
				pair = m_storage.getNth(i);
				String name = pair.getName();
				values = pair.getValue();
				if (values instanceof Assoc) {
					elements.addElement(name);
				}
			}
			// return the list of elements
			return elements;
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.getElementNames() ..." + "\n" 
			                              + e.getClass() + ": " + "\n" + e.getMessage());
		}
	}

    /**
     * Get a list of the global reference names contained in this element
     */
	public Vector getGlobalReferenceNames() throws Exception {

		try {
			Vector globals = new Vector();
			AssocPair pair = null;
			Object values = null;

			// collect the names of all global references
			int size = m_storage.getCount();
			// Only GlobalName values count as global references. Names are returned once per
			// occurrence.
			for (int i = 0; i < size; i++) {
				pair = m_storage.getNth(i);
				String name = pair.getName();
				values = pair.getValue();
				if (values instanceof GlobalName) {
					globals.addElement(name);
				}
			}
			// return the list of global reference names
			return globals;
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.getGlobalReferenceNames() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Get a list of all child elements, attributes, and global reference names
     * contained in this element.
     */
	public Vector getAllNames() throws Exception {

		try {
			Vector all = new Vector();
			AssocPair pair = null;
			Object values = null;

			// get all member names of this element
			int size = m_storage.getCount();
			// Every entry's name is listed whatever its kind, with duplicates kept. The size
			// equals the sum of the three typed counts only if every value is a String, GlobalName
			// or Assoc.
			for (int i = 0; i < size; i++) {
				pair = m_storage.getNth(i);
				all.addElement(pair.getName());
			}
			return all;
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.getAllNames() ..." + "\n" 
			                              + e.getClass() + ": " + "\n" + e.getMessage());
		}
	}

    /**
     * Get the total number of attributes under this element
     */
	public int getAttributeCount() throws Exception {

		try {
			Object values = null;
			int ctr = 0;

			// count the string values
			int size = m_storage.getCount();
			for (int i = 0; i < size; i++) {
				values = m_storage.getNth(i).getValue();
				if (values instanceof String) {
					ctr++;
				}
			}
			// return the number of attributes
			return ctr;
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.getAttributeCount() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Get the total number of elements under this element
     */
	public int getElementCount() throws Exception {

		try {
			Object values = null;
			AssocPair pair = null;
			String name = null;
			int ctr = 0;

			// count the child elements
			int size = m_storage.getCount();
			for (int i = 0; i < size; i++) {
				pair = m_storage.getNth(i);
				name = pair.getName();
				values = pair.getValue();
				if (values instanceof Assoc) {
					ctr++;
				}
			}
			// return the number of elements
			return ctr;
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.getElementCount() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Get the total number of global reference names under this element
     */
	public int getGlobalReferenceCount() throws Exception {

		try {
			Object values = null;
			int ctr = 0;

			// count the global references
			int size = m_storage.getCount();
			for (int i = 0; i < size; i++) {
				values = m_storage.getNth(i).getValue();
				if (values instanceof GlobalName) {
					ctr++;
				}
			}
			// return the number of global references
			return ctr;
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.getGlobalReferenceCount() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Get the total number of attributes with the given name under this element
     */
	public int getAttributeCount(String name) throws Exception {

		try {
			Object values = null;
			AssocPair pair = null;
			String eName = null;
			int ctr = 0;

			// count the string values with the given name
			int size = m_storage.getCount();
			// A null name never matches, because equals is called on the stored key.
			for (int i = 0; i < size; i++) {
				pair = m_storage.getNth(i);
				eName = pair.getName();
				values = pair.getValue();
				if ((values instanceof String) && (eName.equals(name))) {
					ctr++;
				}
			}
			// return the number of attributes
			return ctr;
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.getAttributeCount() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Get the total number of elements with the given name under this element
     */
	public int getElementCount(String name) throws Exception {

		try {
			Object values = null;
			AssocPair pair = null;
			String eName = null;
			int ctr = 0;

			// count the child elements with the given name
			int size = m_storage.getCount();
			for (int i = 0; i < size; i++) {
				pair = m_storage.getNth(i);
				eName = pair.getName();
				values = pair.getValue();
				if ((values instanceof Assoc) && (eName.equals(name))) {
					ctr++;
				}
			}
			// return the number of elements
			return ctr;
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.getElementCount() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Get the total number of global reference names with the given name under
     * this element
     */
	public int getGlobalReferenceCount(String name) throws Exception {

		try {
			Object values = null;
			AssocPair pair = null;
			String eName = null;
			int ctr = 0;

			// count the global references with the given name
			int size = m_storage.getCount();
			for (int i = 0; i < size; i++) {
				pair = m_storage.getNth(i);
				eName = pair.getName();
				values = pair.getValue();
				if ((values instanceof GlobalName) && (eName.equals(name))) {
					ctr++;
				}
			}
			// return the number of global references
			return ctr;
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.getGlobalReferenceCount() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Is the element with the given name under this element a repeating 
     * element?
     */
	public boolean isRepeatingElement(String name) throws Exception {

		try {
			// A count of 0 throws instead of returning false, so callers must handle a missing
			// name separately from a non-repeating one.
			int eCount = getElementCount(name);
			if (eCount == 1) {
				return false;
			} else if (eCount > 1) {
				return true;
			}
			throw new RepoElementNotFoundException(
			                                       "Element " + name
			                                               + " does not exist in this element ...");
		} catch (Exception e) {
			throw e;
		}
	}

    /**
     * Is the attribute with the given name under this element a repeating 
     * attribute?
     */
	public boolean isRepeatingAttribute(String name) throws Exception {

		try {
			// As with elements, an absent attribute throws RepoElementNotFoundException rather
			// than returning false.
			int eCount = getAttributeCount(name);
			if (eCount == 1) {
				return false;
			} else if (eCount > 1) {
				return true;
			}
			throw new RepoElementNotFoundException(
			                                       "Attribute " + name
			                                               + " does not exist in this element ...");
		} catch (Exception e) {
			throw e;
		}
	}

    /**
     * Is the global reference name with the given name under this element a 
     * repeating global reference name?
     */
	public boolean isRepeatingGlobalReference(String name) throws Exception {

		try {
			// An absent global reference throws rather than returning false.
			int gCount = getGlobalReferenceCount(name);
			if (gCount == 1) {
				return false;
			} else if (gCount > 1) {
				return true;
			}
			throw new RepoElementNotFoundException(
			                                       "Global Reference " + name
			                                               + " does not exist in this element ...");
		} catch (Exception e) {
			throw e;
		}
	}

    /**
     * Get the specified attribute(s) stored by this element.  Attributes are
     * returned either as a String (single occurrence) or a Vector (multiple
     * occurrences) of Strings.  Returns null if no matching attributes are
     * found.
     */
	public Object getAttribute(String name) throws Exception {

		try {
			Vector values = new Vector();
			Object val = null;
			AssocPair pair = null;
			String key = null;
			// collect the string values with the given name
			int size = m_storage.getCount();
			// The return type depends on the number of matches: null for none, a String for one,
			// and a Vector of Strings in storage order for two or more. Callers must test with
			// instanceof before casting.
			for (int i = 0; i < size; i++) {
				pair = m_storage.getNth(i);
				key = pair.getName();
				val = pair.getValue();
				if ((val instanceof String) && (key.equals(name))) {
					values.addElement(val.toString());
				}
			}
			if (values.isEmpty()) {
				return null;
			} else if (values.size() == 1) {
				return values.elementAt(0).toString();
			} else if (values.size() > 1) {
				return values;
			} else {
				return null;
			}
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.getAttribute() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Get the specified element(s) stored by this element.  Elements are
     * returned either as a RepoCustomElement (single occurrence) or a Vector
     * (multiple occurrences) of RepoCustomElements.  Returns null if no
     * matching elements are found.
     */
	public Object getElement(String name) throws Exception {

		try {
			Vector values = new Vector();
			Object val = null;
			AssocPair pair = null;
			String key = null;
			// collect the child elements with the given name
			int size = m_storage.getCount();
			// Each match is wrapped in a new RepoCustomElement that shares the stored Assoc. Edits
			// made to a returned element therefore change this element's storage.
			for (int i = 0; i < size; i++) {
				pair = m_storage.getNth(i);
				key = pair.getName();
				val = pair.getValue();
				if ((val instanceof Assoc) && (key.equals(name))) {
					values.addElement(new RepoCustomElement(client, key,
					                                        (Assoc) val));
				}
			}
			if (values.isEmpty()) {
				return null;
			} else if (values.size() == 1) {
				return (RepoCustomElement) values.elementAt(0);
			} else if (values.size() > 1) {
				return values;
			} else {
				return null;
			}
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.getElement() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Get the specified global reference(s) stored by this element.  Global
     * references are returned either as a String (single occurrence) or a
     * Vector (multiple occurrences) of Strings.  Returns null if no matching
     * global references are found.
     */
	public Object getGlobalReference(String name) throws Exception {

		try {
			Vector values = new Vector();
			Object val = null;
			AssocPair pair = null;
			String key = null;

			// collect the global references with the given name
			int size = m_storage.getCount();
			// GlobalName values come back as their toString text, never as GlobalName objects. One
			// match gives a String, and several give a Vector.
			for (int i = 0; i < size; i++) {
				pair = m_storage.getNth(i);
				key = pair.getName();
				val = pair.getValue();
				if ((val instanceof GlobalName) && (key.equals(name))) {
					values.addElement(val.toString());
				}
			}
			if (values.isEmpty()) {
				return null;
			} else if (values.size() == 1) {
				return values.elementAt(0).toString();
			} else if (values.size() > 1) {
				return values;
			} else {
				return null;
			}
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.getGlobalReference() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Get the String representation of this element
     */
	@Override
	public String toString() {

		// Readable dump for diagnostics. The body comes entirely from Assoc.toString.
		String s = "Element Name: " + elementName + "\n";
		s += "====================================================" + "\n";
		s += m_storage.toString();
		return s;
	}

    /**
     * Delete an Attribute with this name from this element.  Throws exception if 
     * no matching attribute is found.  If there are multiple values for the 
     * attribute with the specified name, they are all deleted.
     */
	public void deleteAttribute(String name) throws Exception {

		try {
			// The number of remove(name) calls equals the number of String values found for the
			// name. Each call is meant to drop one stored entry with that name.
			Object value = getAttribute(name);
			if (value == null) {
				throw new RepoElementNotFoundException("Attribute " + name
				                                           + " does not exist in this element ...");
			}
			// if it's a string value, delete
			else if (value instanceof String) {
				// remove the value from the storage object
				m_storage.remove(name);
			}
			// if it's a vector, delete all values
			if (value instanceof Vector) {
				int size = ((Vector) value).size();
				for (int i = 0; i < size; i++) {
					// remove the value from the storage object
					m_storage.remove(name);
				}
			}
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.deleteAttribute() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Delete a specific Attribute with name, value from this element.  Throws 
     * exception if no matching attribute is found.  If there are multiple 
     * values for the attribute with the specified name, only the one with 
     * matching value is deleted.
     */
	public void deleteAttribute(String name, String value) throws Exception {

		try {
			// For a single value, the entry is removed whether or not it equals the given value.
			Object values = getAttribute(name);
			// if it's null, nothing to delete
			if (values == null) {
				throw new RepoElementNotFoundException("Attribute " + name
				                                           + " does not exist in this element ...");
			}
			// if it's a string value, delete
			if (values instanceof String) {
				// remove the value from the storage object
				m_storage.remove(name);
			}
			// if it's a vector, delete all values
			if (values instanceof Vector) {
				// Every value under the name is removed, then the survivors are appended again.
				// removeElement drops only the first value equal to the given one. If none is
				// equal, all values are restored and no exception is thrown. The survivors end up
				// after all other entries, so order relative to other names changes.
				Vector vectorValues = (Vector) values;
				int size = vectorValues.size();
				for (int i = 0; i < size; i++) {
					// remove the value from the storage object
					m_storage.remove(name);
				}
				// remove this value
				vectorValues.removeElement(value);
				// put the other string values back in
				Enumeration e = vectorValues.elements();
				while (e.hasMoreElements()) {
					Object otherValue = e.nextElement();
					m_storage.append(name, otherValue.toString());
				}
			}
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.deleteAttribute() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Delete an Element with this name from this element.  Throws exception if 
     * no matching element is found.  If there are multiple values for the 
     * element with the specified name, they are all deleted.
     */
	public void deleteElement(String name) throws Exception {

		try {
			// The number of removals comes from the number of child elements returned by
			// getElement for this name.
			Object value = getElement(name);
			if (value == null) {
				throw new RepoElementNotFoundException("Element " + name
				                                           + " does not exist in this element ...");
			}
			// if it's a custom element, delete
			else if (value instanceof RepoCustomElement) {
				// remove the value from the storage object
				m_storage.remove(name);
			}
			// if it's a vector, delete all values
			if (value instanceof Vector) {
				int size = ((Vector) value).size();
				for (int i = 0; i < size; i++) {
					// remove the value from the storage object
					m_storage.remove(name);
				}
			}
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.deleteElement() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Delete a specific Element with name, value from this element.  Throws 
     * exception if no matching element is found.  If there are multiple values 
     * for the element with the specified name, only the one with matching value 
     * is deleted.
     */
	public void deleteElement(String name, RepoCustomElement element)
	        throws Exception {

		try {
			Object value = getElement(name);
			if (value == null) {
				throw new RepoElementNotFoundException("Element " + name
				                                           + " does not exist in this element ...");
			}
			// if it's a single CustomElement value, delete
			if (value instanceof RepoCustomElement) {
				// remove the object from the storage object
				m_storage.remove(name);
			}
			// if it's a vector, delete all values
			if (value instanceof Vector) {
				// The same remove-all-then-append approach as deleteAttribute(name, value).
				// Survivors are put back using their shared Assoc, so they keep any references
				// held elsewhere, but they move to the end of storage.
				Vector vectorValues = (Vector) value;
				int size = vectorValues.size();
				for (int i = 0; i < size; i++) {
					// remove the value from the storage object
					m_storage.remove(name);
				}
				// remove this value
				for (int j = 0; element != null && j < vectorValues.size(); j++) {
					if (((RepoCustomElement) vectorValues.elementAt(j)).equals(element)) {
						vectorValues.removeElementAt(j);
						break;
					}
				}
				// put the other elements back in
				Enumeration e = vectorValues.elements();
				while (e.hasMoreElements()) {
					RepoCustomElement ce = (RepoCustomElement) e.nextElement();
					m_storage.append(name, ce.getStorage());
				}
			}
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.deleteElement() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Delete a GlobalReference with this name from this element.  Throws 
     * exception if no matching global reference is found.  If there are 
     * multiple values for the global reference with the specified name, they 
     * are all deleted.
     */
	public void deleteGlobalReference(String name) throws Exception {

		try {
			// The number of removals comes from getGlobalReference, which counts only GlobalName
			// values for the name.
			Object value = getGlobalReference(name);
			// if it's null, nothing to delete
			if (value == null) {
				throw new RepoElementNotFoundException("Global Reference "
				                                           + name
				                                           + " does not exist in this element ...");
			}
			// if it's a string value, delete
			else if (value instanceof String) {
				// remove the object from the storage object
				m_storage.remove(name);
			}
			// if it's a vector, delete all values
			if (value instanceof Vector) {
				int size = ((Vector) value).size();
				for (int i = 0; i < size; i++) {
					// remove the object from the storage object
					m_storage.remove(name);
				}
			}
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.deleteGlobalReference() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Delete a specific GlobalReference with name, value from this element.
     * Throws exception if no matching global reference is found.  If there are 
     * multiple values for the global reference with the specified name, only 
     * the one with matching value is deleted.
     */
	public void deleteGlobalReference(String name, String reference)
	        throws Exception {

		try {
			Object value = getGlobalReference(name);
			if (value == null) {
				throw new RepoElementNotFoundException("Global Reference "
				                                           + name
				                                           + " does not exist in this element ...");
			}
			// if it's a single String value, delete
			if (value instanceof String) {
				// remove the object from the storage object
				m_storage.remove(name);
			}
			// if it's a vector, delete all values
			if (value instanceof Vector) {
				// The matching value is compared as a String against the toString text of each
				// reference. Survivors are rebuilt as new GlobalName objects and appended at the
				// end of storage.
				Vector vectorValues = (Vector) value;
				int size = vectorValues.size();
				for (int i = 0; i < size; i++) {
					// remove the value from the storage object
					m_storage.remove(name);
				}
				// remove this value
				vectorValues.removeElement(reference);
				// put the other references back in
				Enumeration e = vectorValues.elements();
				while (e.hasMoreElements()) {
					Object otherReference = e.nextElement();
					m_storage.append(name, new GlobalName(otherReference.toString()));
				}
			}
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.deleteGlobalReference() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Update an Attribute (delete and create) with this name, oldValue in this
     * element.  Throws exception if no matching attribute is found.  If there 
     * are multiple values for the attribute with the specified name, only the 
     * one with matching value is deleted.
     */
	public void updateAttribute(String name, String oldValue, String newValue)
	        throws Exception {

		try {
			// The delete runs first. If it throws, for example because the name is absent, nothing
			// is created. The new value is appended at the end of storage, not put in the old
			// value's place.
			deleteAttribute(name, oldValue);
			createAttribute(name, newValue);
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.updateAttribute() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Update an Element (delete and create) with this name, oldValue in this
     * element.  Throws exception if no matching element is found.  If there are 
     * multiple values for the element with the specified name, only the one 
     * with matching value is deleted.
     */
	public void updateElement(String name, RepoCustomElement oldValue,
	                          RepoCustomElement newValue) throws Exception {

		try {
			// The new element is stored under its own name, which may differ from name.
			deleteElement(name, oldValue);
			createElement(newValue);
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.updateElement() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Update a GlobalReference (delete and create) with this name, oldValue in 
     * this element.  Throws exception if no matching global reference is found.
     * If there are multiple values for the global reference with the specified 
     * name, only the one with matching value is deleted.
     */
	public void updateGlobalReference(String name, String oldValue,
	                                  String newValue) throws Exception {

		try {
			// If the delete succeeds but the new reference does not exist in the repository, the
			// old value is already gone and no replacement is added.
			deleteGlobalReference(name, oldValue);
			createGlobalReference(name, newValue);
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.updateGlobalReference() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Create an Attribute for this name, value in this element.  No replacement
     * semantics are applied (i.e. if value already exists, it will simply be 
     * appended ...)
     */
	public void createAttribute(String name, String value) throws Exception {

		// Duplicates are allowed. Appending an existing name and value adds a second entry, which
		// makes the attribute repeating.
		try {
			// PUT THE VALUE IN STORAGE
			m_storage.append(name, value);
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.createAttribute() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Create an Element for this name, value in this element.  No replacement
     * semantics are applied (i.e. if value already exists, it will simply be 
     * appended ...)
     */
	public void createElement(RepoCustomElement element) throws Exception {

		// The element's own Assoc is appended, not a copy, so the element and this storage share
		// it.
		try {
			// PUT THE VALUE IN STORAGE
			m_storage.append(element.getName(), element.getStorage());
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.createElement() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}

    /**
     * Create a Global reference for this name, value in this element.  No 
     * replacement semantics are applied (i.e. if value already exists, it will 
     * simply be appended ...)
     */
	public void createGlobalReference(String name, String value)
	        throws Exception {

		try {
			// The reference must resolve through the client before anything is stored. On failure
			// the storage is left unchanged.
			if (!RepoStandardObject.nodeExists(client, value)) {
				throw new RepoReferenceNotFoundException(
				                                         "The new global name reference"
				                                                 + value
				                                                 + " does not exist ...");
			}
			// PUT THE VALUE IN STORAGE
			m_storage.append(name, new GlobalName(value));
		} catch (Exception e) {
			throw new RepoExceptionObject(
			                              "Exception in RepoCustomElement.createGlobalReference() ..."
			                                  + "\n" + e.getClass() + ": "
			                                  + "\n" + e.getMessage());
		}
	}
}
