/*
 * Represents an encrypted authorization statement by forwarding every accessor, including
 * getResource, to one StatementPriv. The constructor passes 1 and 2, the kind and flags values
 * that statementFromBuffer maps to this class, and null dates. statementFromBuffer supplies null
 * for both p and resources.
 */
package com.tibco.security;

public class EAzSPriv implements EncryptedAuthorizationStatement
{
    StatementPriv mStatement;

    byte[] internalBuffer()
    {
        return mStatement.internalBuffer();
    }
    
    String getPrefix()
    {
        return mStatement.getPrefix();
    }

    public int bufLength()
    {
        return mStatement.bufLength();
    }
    public Statement fromBuffer(byte[] b) {
    	// Always returns null; ContextPriv.statementFromBuffer does the decoding instead.
    	return null;
    }

    public byte[] toBuffer() {
        return mStatement.toBuffer();
    }

    public EAzSPriv(String version, byte[] data, String p, ResourcePriv[] resources)
    {
        mStatement = new StatementPriv(
            version,
            data,
            p,
            1,
            null,
            null,
            2, 
            resources,
            null
        );
    }

    public Resource[] getResource()
    {
        return mStatement.getResource();
    }

    public String getPrincipalName()
    {
        return mStatement.getPrincipalName();
    }
}
