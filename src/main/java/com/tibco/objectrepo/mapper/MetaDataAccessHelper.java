/*
 * Walks an XML schema model and flattens each element's content into lists of child components.
 * The two map builders visit every top-level element with a type and a content model. For each one
 * they inline nested model groups in order and store the children under the element name, either
 * as names or as components. get resolves a path to a component and, if it has a content model,
 * builds a nested Assoc that mirrors the child tree, with leaf component names as values; paths
 * found in PROPERTIES_NOSTORE are skipped.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.importexport.RepoMapping;
import com.tibco.xml.schema.SmDataComponent;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmException;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.SmParticleTerm;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmSupport;
import com.tibco.xml.schema.SmType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * MetaDataAccessHelper is a helper class that quickly find schema infos
 */
public class MetaDataAccessHelper {
	/*
	pre : schema != null
	post: returns map of component name -> list of component names
	*/
	public static HashMap getArrayOfComponentNames(SmSchema schema) {
		HashMap compMap = new HashMap();

		for (Iterator i = SmSupport.getAllElements(schema); i.hasNext();) {
			SmElement element = (SmElement) i.next();
			// Passing true makes each map value a String[] of child names.
			addElementComponents(compMap, element, true);
		}

		return compMap;
	}

	// returns map of component name -> array of SmDataComponents
	public static HashMap getArrayOfComponents(SmSchema schema) {
		HashMap compMap = new HashMap();

		for (Iterator i = SmSupport.getAllElements(schema); i.hasNext();) {
			SmElement element = (SmElement) i.next();
			// Passing false makes each map value an SmDataComponent[] of the child components
			// themselves.
			addElementComponents(compMap, element, false);
		}

		return compMap;
	}

	/*
	pre: element != null
	*/
	private static void addElementComponents(
		HashMap compMap,
		SmElement element,
		boolean returnNames) {
		SmType type = element.getType();

		// Elements without a type add no entry to the map.
		if (type != null) {
			String topName = element.getName();
			addTypeComponents(compMap, type, topName, returnNames);
		}

	}

	private static void addTypeComponents(
		HashMap compMap,
		SmType type,
		String topName,
		boolean returnNames) {
		topName = topName.intern();

		SmModelGroup mg = type.getContentModel();

		if (mg != null) {
			ArrayList list = (ArrayList) getParticleList(mg, returnNames);

			// getParticleList never returns null, so a content model with no particles still
			// stores an empty array.
			if (list != null) {
				if (returnNames) {
					String[] array = new String[list.size()];
					list.toArray(array);
					// Entries are keyed by element name, so a later element with the same name
					// replaces the earlier entry.
					compMap.put(topName, array);
				}
				else {

					SmDataComponent[] array =
						new SmDataComponent[list.size()];
					list.toArray(array);
					compMap.put(topName, array);
				}
			}
		}

	}

	private static List getParticleList(SmModelGroup mg, boolean returnNames) {
		ArrayList list = new ArrayList();
		fillParticleList(mg, list, returnNames);
		return list;
	}

	private static void fillParticleList(
		SmModelGroup mg,
		List list,
		boolean returnNames) {

		for (Iterator i = mg.getParticles(); i.hasNext();) {
			SmParticle particle = (SmParticle) i.next();
			SmParticleTerm term = particle.getTerm();

			// Nested groups are inlined depth-first, so a sequence (a, choice(b, c)) yields a, b,
			// c; terms of any other kind are dropped.
			if (term instanceof SmDataComponent) {
				if (returnNames) {
					list.add(getName((SmDataComponent) term));
				}
				else {
					list.add(term);
				}
			}
			else
				if (term instanceof SmModelGroup) {
					fillParticleList((SmModelGroup) term, list, returnNames);
				}
		}
	}

	public static String getName(SmDataComponent comp) {
		if (comp == null)
			return "<none>";
		String name = comp.getName();

		if (name == null) {
			return "*";
		}
		return name.intern();
	}

	/*
	pre : path with respect to schema
	post: returns a String if path points to a simple component;
	otherwise, returns an Assoc representing the type of the component;
	if no component exists at path, returns null
	*/
	public static Object get(
		SmSchema schema,
		String path,
		String[] PROPERTIES_NOSTORE) {
		try {
			SmDataComponent comp =
				SmSupport.getComponentByPath(schema, path);
			if (comp == null) {
				return null;
			}
			SmType type = comp.getType();
			SmModelGroup mg = type.getContentModel();

			if (mg != null) {
				Assoc assoc = new Assoc();
				List particleList = getParticleList(mg, true);

				for (int i = 0; i < particleList.size(); i++) {
					String childName = (String) particleList.get(i);
					// For example, path "a/b" with child "c" gives "a/b/c", which is then resolved
					// recursively.
					String nextPath = (path + "/" + childName).intern();

					if (PROPERTIES_NOSTORE != null
						&& PROPERTIES_NOSTORE != null
						&& RepoMapping.search(PROPERTIES_NOSTORE, nextPath) >= 0)
						continue;

					Object result = get(schema, nextPath, PROPERTIES_NOSTORE);
					// Children whose path resolves to no component are left out of the Assoc.
					if (result != null) {
						assoc.append(childName, result);
					}
				}
				return assoc;
			}
			else {
				// A component without a content model is a leaf, and its own name stands in as the
				// value.
				return comp.getName();
			}

		}
		catch (SmException e) {
		}
		// An SmException gives the same null result as a path with no component.
		return null;
	}

}
