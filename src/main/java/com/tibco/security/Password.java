package com.tibco.security;

//===========================================================
// Password -- password based credential
//===========================================================

/**
 * Password credential
 */
public interface Password extends Credential {
    /** get password */
    public String getPassword();
}
