/*
 * Defines string codes for utility error messages, one constant per code with a shared POFUTIL
 * prefix and no logic.
 */
package com.tibco.pof.util;

public interface POFUTIL_Messages {

	/**
	 * Codes do not follow declaration order, so scan the whole list before picking a new code to
	 * avoid duplicates.
	 */
	public static final String MISSING_ROLE = "POFUTIL-00010"; //#LOC
	public static final String MISSING_DOMAIN_NAME = "POFUTIL-00001"; //#LOC
	public static final String MISSING_ENCRYPT_KEY = "POFUTIL-00002"; //#LOC
	public static final String MISSING_DATE = "POFUTIL-00003"; //#LOC
	public static final String MISSING_USER = "POFUTIL-00004"; //#LOC
	public static final String MISSING_PASSWORD = "POFUTIL-00005"; //#LOC
	public static final String MISSING_FILE_PATH = "POFUTIL-00006"; //#LOC
	public static final String MISSING_CREDENTIAL = "POFUTIL-00007"; //#LOC
}
