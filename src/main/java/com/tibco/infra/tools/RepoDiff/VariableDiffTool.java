/*
 * Compares two repository instances, opened by name, and writes a text report of how they differ.
 * The constructor opens a client for each name and, if both are found, prints the two instance
 * names. It then loads each instance's global variable names and runs the global variable diff,
 * followed by the instance property diff. Changed values are printed on indented lines: the
 * reference value after <-- and the target value after -->.
 */
package com.tibco.infra.tools.RepoDiff;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Properties;

public class VariableDiffTool {

	private RepoClient referenceClient;
	private RepoClient targetClient;
	private InstanceInfo referenceInfo;
	private InstanceInfo targetInfo;
	private String[] referenceVars;
	private String[] targetVars;
	/**
	 * Wraps the writer given to the constructor. The diff methods write through this field, while
	 * the constructor's own messages go straight to the given writer.
	 */
	private PrintWriter out;
	private static final String INDENT = "         ";
	

	VariableDiffTool(String referenceName, String targetName, PrintWriter out)
		throws OperationFailedException, RepoException {
		
		// A RepoFactory is built with empty Properties before the static newClient calls; nothing
		// reads the instance afterwards.
		@SuppressWarnings("unused")
		RepoFactory factory = new RepoFactory(new Properties());
		
		referenceClient = RepoFactory.newClient(referenceName);
		targetClient = RepoFactory.newClient(targetName);
		
		this.out = new PrintWriter(out);
		
		// A null client is reported and ends the diff before any client call.
		if (referenceClient == null)
			out.println("ERROR: Reference Instance: NOT FOUND");
		if (targetClient == null)
			out.println("ERROR: Target Instance: NOT FOUND");
		if (referenceClient == null || targetClient == null)
			return;

		referenceInfo = referenceClient.getInstanceInfo();
		targetInfo = targetClient.getInstanceInfo();

		out.println("Differencing instances:");
		out.println("            reference = " + referenceInfo.getName());
		out.println("            target    = " + targetInfo.getName());
		
		referenceVars = referenceClient.getAllGlobalVars();
		targetVars = targetClient.getAllGlobalVars();
		// Both diff methods read fields set above, so they can only run after the constructor has
		// found both clients.
		diffGlobalVariables();
		diffInstanceInfo();

	}
	
	/**
	 * Sorts both name arrays in place, then walks them together as a merge. For example, reference
	 * [A, B] against target [B, C] gives DEL A, then B compared by value, then ADD C from the
	 * closing loop.
	 */
	void diffGlobalVariables() throws RepoException {

		int i;
		int j;
		int comparisonValue;

		out.println("");
		out.println("        **** Differencing Global Variables ****");
		out.println("");
		
		Arrays.sort(referenceVars);
		Arrays.sort(targetVars);
		
		i = j = 0;
		while ((i < referenceVars.length) && (j < targetVars.length)) {
			String referenceValue = referenceClient.getGlobalVar(referenceVars[i]);
			String targetValue = targetClient.getGlobalVar(targetVars[j]);
			
			comparisonValue = referenceVars[i].compareTo(targetVars[j]);
			
			// The reference name sorts first, so the target lacks it.
			if (comparisonValue < 0) {
				out.println(
					Constants.DEL + "GBV  "
						+ referenceVars[i]
						+ " = "
						+ referenceValue);
				i++;
			} else if (comparisonValue > 0) {
				out.println(
					Constants.ADD + "GBV "
						+ targetVars[j]
						+ " = "
						+ targetValue); 
				j++;
			} else { // comparisonValue = 0 
				if (referenceValue.compareTo(targetValue) != 0) {
					out.println(
						Constants.UPD + "GBV "
							+ referenceVars[i]);
					out.println(
						INDENT + "<-- " + referenceValue);
					out.println(
						INDENT + "--> " + targetValue);
				}
				i++;
				j++;
			}
		}

		// Remaining variables exist only on one side
		while (i < referenceVars.length) {
			String referenceValue = referenceClient.getGlobalVar(referenceVars[i]);
			out.println(
				Constants.DEL + "GBV  "
					+ referenceVars[i]
					+ " = "
					+ referenceValue);
			i++;
		}
		
		while (j < targetVars.length) {
			String targetValue = targetClient.getGlobalVar(targetVars[j]);
			out.println(
				Constants.ADD + "GBV "
					+ targetVars[j]
					+ " = "
					+ targetValue);
			j++;
		}

		out.println("");
		out.println("        **** global vars done ****");
		out.println("");

	}
	
	/**
	 * Compares a fixed list of property names, one at a time, so report lines follow the order of
	 * this list.
	 */
	void diffInstanceInfo() {

		out.println("");
		out.println("        **** Differencing Instance Information ****");
		out.println("");
		diffInstanceProperty("serverName");
		diffInstanceProperty("instanceType");
		diffInstanceProperty("dirName");
		diffInstanceProperty("supportInfo");
		diffInstanceProperty("checkSecurityOnlyOnPolicyManagement");
		diffInstanceProperty(".");
		diffInstanceProperty("false");
		diffInstanceProperty("description");
		diffInstanceProperty("displayName");
		diffInstanceProperty("encoding");
		diffInstanceProperty("fileType");
		diffInstanceProperty("BIN");
		diffInstanceProperty("XML");
		diffInstanceProperty("instanceName");
		diffInstanceProperty("isDefault");
		diffInstanceProperty("isSecurityEnabled");
		diffInstanceProperty("requestSubjectPrefix");
		diffInstanceProperty("responsiblePerson");
		diffInstanceProperty("localFile");
		diffInstanceProperty("remoteRV");
		diffInstanceProperty("version");

		out.println("        **** instance information done ****");
	}
	
	/**
	 * Compares the trimmed value of one property on both instances, with a case-sensitive equals.
	 * Nothing is printed when both values are null or equal. A missing side prints as the text
	 * null; for example, a reference value of 1.0 with no target value prints the <-- line with
	 * 1.0 and the --> line with null.
	 */
	void diffInstanceProperty(String prop) {
		String referenceValue = referenceInfo.getTrimmedProperty(prop);
		String targetValue = targetInfo.getTrimmedProperty(prop);

		if (referenceValue == null && targetValue == null) {
			// nothing to report
		} else if (referenceValue == null && targetValue != null) {
			out.println(Constants.UPD + "INS " + prop);
			out.println(INDENT + "<-- " + " null");
			out.println(INDENT + "-->  " + targetValue);
			out.println("");
		} else if (referenceValue != null && targetValue == null) {
			out.println(Constants.UPD + "INS " + prop);
			out.println(INDENT + "<--  " + referenceValue);
			out.println(INDENT + "-->  " + "null");
			out.println("");
		} else if (!(referenceValue.equals(targetValue))) {
			out.println(Constants.UPD + "INS " + prop);
			out.println(INDENT + "<--  " + referenceValue);
			out.println(INDENT + "-->  " + targetValue);
			out.println("");
		}
	}
}
