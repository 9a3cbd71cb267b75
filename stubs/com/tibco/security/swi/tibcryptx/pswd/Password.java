/*
 * Stand-in (stubs/) for the maker's password-policy library: one entry of a password history, the
 * stored (hashed) value and when it was set.
 */
package com.tibco.security.swi.tibcryptx.pswd;

import java.util.Date;

public interface Password {

    String getValue();

    void setValue(String value);

    Date getCreationDate();

    void setCreationDate(Date date);
}
