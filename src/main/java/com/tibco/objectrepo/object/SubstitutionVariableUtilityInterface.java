/*
 * Extends the accessor with lookups scoped to a project. Default variables are addressed by name
 * and project id, runtime variables by name alone, and getEffectiveVar, getVarValue and the
 * three-argument substitute also take a project id. The plural getters filter by prefix or project
 * and return arrays. Setting or removing a default may be refused with NotAllowedException, while
 * runtime changes declare no checked exception. saveDefaultVars and refreshDefaultVars each act on
 * one project's defaults.
 */
package com.tibco.objectrepo.object;

import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.ObjectRepoException;

/**
 * Reads, sets and saves the default (per project) and runtime substitution variables, and expands
 * them in strings.
 */
public interface SubstitutionVariableUtilityInterface extends SubstitutionVariableAccessor {
	public SubstitutionVariable getDefaultVar(String name, String projectId);

	public SubstitutionVariable getRuntimeVar(String name);

	public SubstitutionVariable[] getDefaultVars(String prefix, String projectId);

	public SubstitutionVariable[] getRuntimeVars(String prefix);

	public SubstitutionVariable[] getEffectiveVars(String projectId);

	public SubstitutionVariable getEffectiveVar(String name, String projectId);

	public String getVarValue(String name, String projectId);

	public String substitute(String rawString, String projectId, boolean allowUnknown)
			throws NotFoundException;

	public void setDefaultVar(String name, String value, String projectId)
			throws NotAllowedException;

	public void setRuntimeVar(String name, String value);

	public void removeDefaultVar(String name, String projectId) throws NotAllowedException;

	public void removeRuntimeVar(String name);

	public void saveDefaultVars(String projectId) throws ObjectRepoException;

	public void refreshDefaultVars(String projectId) throws NotFoundException;
}
