package com.tibco.infra.tools.RepoDiff;

class Constants {

	/**
	 * The report prefixes ADD, DEL and UPD end in a space so a kind of report item can be joined
	 * straight onto them.
	 */
	final static String ADD = "ADD ";
	final static String DEL = "DEL ";
	final static String UPD = "UPD ";

	final static String ADDED = "added";
	final static String DELETED = "deleted";
	final static String UPDATED = "updated";

}
