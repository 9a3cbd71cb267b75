/*
 * Callback through which replies leave: ReplyEvent.sendReply passes deliver the reply subject and
 * the body text.
 */
package com.tibco.sdk.amx;

public interface ReplySink
{
    public Envelope lookupMessage(String subject, String source, String correlationId);
    public boolean accept(String destinationSubject, String cName, String correlationId);
    public void deliver(String replySubject, String message);
}
