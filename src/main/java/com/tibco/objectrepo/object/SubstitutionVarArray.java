/*
 * Keeps substitution variables in a TreeMap keyed by full name, so every array and listing comes
 * out in name order. All public methods synchronize on the instance. inGroup decides group
 * membership for lookup and removal, and getPrefixList derives the groups from the stored names. A
 * clone shares the variable objects but not the map.
 */
package com.tibco.objectrepo.object;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The substitution variables of one project (or the runtime set), kept by full name in name
 * order. A name's group is the path before its last '/': "a/b/X" is in group "a/b/", and "X" is
 * in the root group, written "/" (or "") where a group is named.
 */
public class SubstitutionVarArray implements Cloneable {

	/**
	 * Stores the variable under its name, replacing any variable of that name, and returns the
	 * replaced one (or null). With clockUpdate false the new entry keeps the replaced entry's
	 * modification time.
	 */
	public synchronized SubstitutionVariable put(SubstitutionVariable var, boolean clockUpdate) {
		// A variable without a name cannot be keyed, so it is dropped and null returned.
		if (null == var || null == var.getName()) return null;
		SubstitutionVariable old = (SubstitutionVariable) vars.put(var.getName(), var);
		if (null != old && !clockUpdate) {
			// The timestamp is copied onto the incoming object, so the caller's variable is
			// changed.
			var.setModTime(old.getModTime());
		}
		return old;
	}

	public synchronized void putAll(SubstitutionVarArray other) {
		if (null == other) return;
		Iterator itr = other.vars.values().iterator();
		while (itr.hasNext()) {
			// clockUpdate true: each copied variable keeps its own modification time instead of
			// taking the replaced one's.
			put((SubstitutionVariable) itr.next(), true);
		}
	}

	public synchronized SubstitutionVariable findName(String name) {
		if (null == name) return null;
		return (SubstitutionVariable) vars.get(name);
	}

	public synchronized SubstitutionVariable remove(String name) {
		if (null == name) return null;
		return (SubstitutionVariable) vars.remove(name);
	}

	/**
	 * The variables of a group. A null prefix means all variables. With recursive false only the
	 * variables directly in the group are returned, otherwise those of its subgroups too.
	 */
	public synchronized SubstitutionVariable[] getByPrefix(String prefix, boolean recursive) {
		List found = new ArrayList();
		Iterator itr = vars.values().iterator();
		while (itr.hasNext()) {
			SubstitutionVariable var = (SubstitutionVariable) itr.next();
			if (inGroup(var.getName(), prefix, recursive)) {
				found.add(var);
			}
		}
		return (SubstitutionVariable[]) found.toArray(new SubstitutionVariable[found.size()]);
	}

	/**
	 * Removes the variables of a group. The group may be given as the location of its file,
	 * "defaultVars/a/" for group "a/".
	 */
	public synchronized void removeByPrefix(String prefix, boolean recursive) {
		if (null != prefix) {
			// The directory must match a whole path segment, at the start or after a '/'; with
			// "x/<dir>/a/" the prefix becomes "a/", while "xx<dir>/a/" is left as it is.
			String dir = ObjectProvider.DEFAULT_VAR_DIRECTORY + "/";
			int idx = prefix.lastIndexOf(dir);
			if (idx >= 0 && (idx == 0 || prefix.charAt(idx - 1) == '/')) {
				prefix = prefix.substring(idx + dir.length());
			}
		}
		// Removal goes through the iterator, since removing from the map while iterating would
		// throw ConcurrentModificationException.
		Iterator itr = vars.keySet().iterator();
		while (itr.hasNext()) {
			if (inGroup((String) itr.next(), prefix, recursive)) {
				itr.remove();
			}
		}
	}

	/**
	 * The groups that hold at least one variable: "/" for the root group, "a/b/" for the others.
	 */
	public synchronized Collection getPrefixList() {
		TreeSet prefixes = new TreeSet();
		Iterator itr = vars.keySet().iterator();
		while (itr.hasNext()) {
			String name = (String) itr.next();
			int idx = name.lastIndexOf('/');
			// "a/b/X" adds "a/b/"; a name with no '/' adds "/".
			prefixes.add(idx < 0 ? "/" : name.substring(0, idx + 1));
		}
		return prefixes;
	}

	public synchronized SubstitutionVariable[] getArray() {
		return (SubstitutionVariable[]) vars.values().toArray(new SubstitutionVariable[vars.size()]);
	}

	public synchronized int getCount() {
		return vars.size();
	}

	public synchronized void clear() {
		vars.clear();
	}

	/**
	 * A new array holding the same variable objects.
	 */
	public synchronized Object clone() {
		SubstitutionVarArray copy = new SubstitutionVarArray();
		// Only the map is new; changes made to a shared variable object show in both arrays.
		copy.vars.putAll(vars);
		return copy;
	}

	private static boolean inGroup(String name, String prefix, boolean recursive) {
		if (null == prefix) {
			// With a null prefix, recursive gives every variable and non-recursive only the
			// root-group names, those with no '/'.
			return recursive || name.indexOf('/') < 0;
		}
		// "/a/b", "a/b" and "a/b/" all become "a/b/"; "/" and "" become "", the root group, which
		// every name starts with.
		if (prefix.startsWith("/")) prefix = prefix.substring(1);
		if (prefix.length() > 0 && !prefix.endsWith("/")) prefix += "/";
		if (!name.startsWith(prefix)) return false;
		// For "a/b/X" and prefix "a/": a '/' at index 3 follows the prefix, so it matches only
		// when recursive.
		return recursive || name.indexOf('/', prefix.length()) < 0;
	}

	private TreeMap vars = new TreeMap();
}
