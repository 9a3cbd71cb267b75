/*
 * Holds one password string given at construction and returns it as the password.
 */
package com.tibco.security;

class PasswordPriv implements Password {
    private String password;

    public PasswordPriv(String password) {
	this.password = password;
    }
    
    @Override
    public String getPassword() {
	return password;
    }
}
