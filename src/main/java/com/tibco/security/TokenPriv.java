/*
 * Holds the token string passed to the constructor and returns it unchanged.
 */
package com.tibco.security;

class TokenPriv implements Token {
    private String token;

    public TokenPriv(String token) {
	this.token = token;
    }

    @Override
    public String getToken() {
	return token;
    }
}
