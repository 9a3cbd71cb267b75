/*
 * Holds one global variable's name, value and deployment metadata, plus the import state used by
 * shared-library overlays. Variables defined in several imported projects collect each defining
 * project's VFileFactory, which getImportConflicts returns as an array. SubstitutionVarArray sets
 * modTime directly to keep a replaced entry's timestamp, and createGlobalVar converts the variable
 * to the repository's GlobalVar.
 */
package com.tibco.objectrepo.object;

import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.repo.GlobalVar;

import java.util.ArrayList;
import java.util.List;

/**
 * A global (substitution) variable: a name that may carry a path prefix such as "a/b/X", its
 * value and its metadata. A variable read through a shared-library overlay also records whether
 * it comes from an import and which imported projects define it too.
 */
public class SubstitutionVariable {
	public static final String STRING_TYPE = "String";

	public SubstitutionVariable(String name, String value, long modTime) {
		// Defaults: no description, deployment-settable, not service-settable, String type, no
		// constraint.
		this(name, value, null, true, false, STRING_TYPE, null, modTime);
	}

	/**
	 * A null type is taken as "String".
	 */
	public SubstitutionVariable(String name, String value, String description,
			boolean deploymentSettable, boolean serviceSettable, String type,
			String constraint, long modTime) {
		this.name = name;
		this.value = value;
		this.description = description;
		this.deploymentSettable = deploymentSettable;
		this.serviceSettable = serviceSettable;
		this.type = (null == type) ? STRING_TYPE : type;
		this.constraint = constraint;
		this.modTime = modTime;
	}

	public String getName() { return name; }
	public String getValue() { return value; }
	public String getDescription() { return description; }
	public boolean isDeploymentSettable() { return deploymentSettable; }
	public boolean isServiceSettable() { return serviceSettable; }
	public String getType() { return type; }
	public String getConstraint() { return constraint; }
	public long getModTime() { return modTime; }

	public boolean isImported() { return imported; }
	public void setIsImported(boolean imported) { this.imported = imported; }

	/**
	 * Records one more imported project that defines this variable; null is ignored.
	 */
	public void setImportVFileFactory(VFileFactory vff) {
		if (null == vff) return;
		if (null == importFactories) importFactories = new ArrayList();
		// Duplicates are detected with equals, so adding the same factory twice keeps one entry.
		if (!importFactories.contains(vff)) importFactories.add(vff);
	}

	public void setImportVFileFactories(List factories) {
		// The list is copied, so later changes to the caller's list do not affect this variable.
		importFactories = (null == factories) ? null : new ArrayList(factories);
	}

	/**
	 * Returns the stored list itself, or null when no factory was recorded.
	 */
	public List getImportVFileFactories() { return importFactories; }

	/**
	 * The imported projects that define this variable too, or null if there are none.
	 */
	public VFileFactory[] getImportConflicts() {
		// An empty list also gives null, so callers test only for null.
		if (null == importFactories || importFactories.isEmpty()) return null;
		return (VFileFactory[]) importFactories.toArray(new VFileFactory[importFactories.size()]);
	}

	/**
	 * Package-private so that only code in this package, such as SubstitutionVarArray.put, can
	 * change the time.
	 */
	void setModTime(long modTime) { this.modTime = modTime; }

	/**
	 * The repository's form of this variable, with the same metadata and no locker.
	 */
	public GlobalVar createGlobalVar() {
		return new GlobalVar(name, value, null, modTime, description, deploymentSettable,
				serviceSettable, type, constraint);
	}

	public String toString() {
		return name + " = " + value;
	}

	private String name;
	private String value;
	private String description;
	private boolean deploymentSettable;
	private boolean serviceSettable;
	private String type;
	private String constraint;
	private long modTime;
	private boolean imported = false;
	private List importFactories = null;
}
