package com.tibco.sdk;

/*
 * Splits a dotted name into a prefix, a middle part, a last segment
 * and a version.
 */

class NameParts {

	String prefix;
	String middle;
	String name;
	String version;
	String owner;

	/**
	 * Create a set of name parts from a dotted path.
	 */

	public NameParts(String repositoryNamespacePath, String owner) {
		this.owner = owner;
		// A null path leaves every part null, not empty.
		if (repositoryNamespacePath != null) {
			name = lastSegment(repositoryNamespacePath);
			prefix = firstSegment(repositoryNamespacePath);
			middle = middleSegment(repositoryNamespacePath);
			version = parseVersion(repositoryNamespacePath);
		}
	}

	/**
	 * Create a set of name parts from the given components.
	 * This sets all the components exactly as given.
	 */

	public NameParts(String name, String prefix, String middle, String owner) {
		this.owner = owner;
		this.name = name;
		this.prefix = prefix;
		this.middle = middle;
		// The version is derived from the name alone.
		if (name != null) {
			version = parseVersion(name);
		}
	}

	/**
	 * Return the text between the last dot (or the start) and the last dash,
	 * or an empty string if there is no such text.
	 */
	public String parseVersion(String repositoryName) {
		// Returns the text between the last dot and the last dash. "a.b.x-1" gives "x", and "x-1"
		// gives "x". It returns "" if there is no dash or the dash comes before the last dot, as
		// in "a-b.c".
		String version = "";
		int start = repositoryName.lastIndexOf("-");
		int end = repositoryName.lastIndexOf(".");
		if (end < 0) end = 0;
		if (start < 0) return "";
		if (end > start) return "";
        if (end != 0) end++;
		version = repositoryName.substring(end,start);
		return version;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Return the part of the path after its last dot.
	 */

	public String lastSegment(String path) {
		// With no dot, lastIndexOf gives -1, so the whole path is returned.
		return path.substring(path.lastIndexOf(".")+1);
	}

	public String getName() {
		return name;
	}

	public String getOwner() {
		return owner;
	}

	/**
	 * "a.b.c" gives "b" and "a.b.c.d" gives "b.c". A single dot, or a dot at index 0, gives "".
	 */
	public String middleSegment(String path) {
		int start = path.indexOf(".");
		int end = path.lastIndexOf(".");
		if (start > 0 && end > 0 && start != end) {
			return path.substring(start+1,end);
		}
		else return "";
	}
	public String getMiddle() {
		return middle;
	}

	public String firstSegment(String path) {
		int start = path.indexOf(".");
		if (start < 0) {
			return "";
		}
		return path.substring(0,start);
	}
	public String getPrefix() {
		return prefix;
	}

	@Override
	public String toString() {
		return name;
	}

}
