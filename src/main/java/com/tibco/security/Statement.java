/*
 * Minimal contract for statements: report the serialized length, serialize to bytes, and offer a
 * fromBuffer counterpart.
 */
package com.tibco.security;

/**
 * A statement issued by the security service, carried between parties as the bytes of toBuffer()
 * and read back through Context.newStatement(byte[]).
 */
public interface Statement {

    /** The length of toBuffer(). */
    int bufLength();

    Statement fromBuffer(byte[] buf);

    byte[] toBuffer();
}
