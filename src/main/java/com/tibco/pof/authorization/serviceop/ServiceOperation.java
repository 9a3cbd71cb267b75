/*
 * Declares a named operation that can be started, stopped and health-checked, with a display name,
 * a description and a started flag.
 */
package com.tibco.pof.authorization.serviceop;

public interface ServiceOperation {
    public String getName();
    
    public String getDisplayName();
    public String getDescription();
    
    public void startOperation();
    public void stopOperation();
    public void checkOperation() throws Exception;
    
    public boolean isOperationStarted();
}
