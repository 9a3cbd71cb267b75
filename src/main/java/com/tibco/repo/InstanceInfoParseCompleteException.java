/*
 * Signals the end of instance info parsing as a SAXException so a handler can stop SAXDriver
 * early. InstanceInfoLoader.load catches it, and the printStackTrace overrides print nothing.
 */
package com.tibco.repo;

class InstanceInfoParseCompleteException extends org.xml.sax.SAXException {
    InstanceInfoParseCompleteException() {
        super("instanceInfo");
    }
    
    public void printStackTrace() {
        return;
    }
    
    public void printStackTrace(java.io.PrintStream printStream) {
        return;
    }
    
    public void printStackTrace(java.io.PrintWriter printWriter) {
        return;
    }
}
