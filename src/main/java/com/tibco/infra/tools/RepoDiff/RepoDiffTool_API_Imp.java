/*
 * Runs a RepoDiffTool diff on two fixed relative file paths, prints the stack trace of any
 * exception, then exits with status 0 either way.
 */
package com.tibco.infra.tools.RepoDiff;

class RepoDiffTool_API_Imp {

	/**
	 * @param args
	 *            (currently not used)
	 */
	public static void main(String[] args) {
		try {
			RepoDiffTool diff = 
				new RepoDiffTool(
					"../../../test/a.dat", "../../../test/b.dat", null, null,
							null, false, true);

			diff.performDiff();
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
		System.exit(0);
	}
}
