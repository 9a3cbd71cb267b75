/*
 * Checked exception that keeps the user name apart from the message, so handlers read it through
 * getUserName instead of parsing the text.
 */
package com.tibco.pof.authorization;

public class CorpUserNotFoundException extends Exception {
	   String mUserName;
	   
	   public CorpUserNotFoundException(String userName, String msg) {
	      super(msg);
	      mUserName = userName;
	   }
	   
	   public String getUserName() {
		   return mUserName;
	   }

	}
