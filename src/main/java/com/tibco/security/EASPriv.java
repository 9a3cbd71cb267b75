/*
 * Represents an encrypted authentication statement by forwarding every accessor to one
 * StatementPriv. The constructor passes 0 and 2, the same kind and flags values that
 * statementFromBuffer maps to this class, with null dates and no resources.
 */
package com.tibco.security;

public class EASPriv implements EncryptedAuthenticationStatement {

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

    public byte[] toBuffer()
    {
        return mStatement.toBuffer();
    }

    public EASPriv(String version, byte[] data, String p)
    {
        mStatement = new StatementPriv(
            version,
            data,
            p,
            0,
            null,
            null,
            2, 
            null, //Resource[]
            null
        );
    }

    public String getPrincipalName()
    {
        return mStatement.getPrincipalName();
    }
}
