package com.tibco.infra.tools.RepoDiff;

class Constants {

	/**
	 * The capital prefixes end in a space so a kind of report item can be joined straight onto
	 * them.
	 */
	final static String A = "ADD ";
	final static String D = "DEL ";
	final static String U = "UPD ";

	final static String a = "added";
	final static String d = "deleted";
	final static String u = "updated";

}
