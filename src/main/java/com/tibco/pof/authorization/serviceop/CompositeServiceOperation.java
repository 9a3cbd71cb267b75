/*
 * Declares a service operation that holds child operations, which can be added, removed by
 * instance or by name, and looked up by name.
 */
package com.tibco.pof.authorization.serviceop;

public interface CompositeServiceOperation extends ServiceOperation {
    public void addServiceOperation(ServiceOperation serviceOp);
    public void removeServiceOperation(ServiceOperation serviceOp);
    public void removeServiceOperation(String operationName);
    
    public ServiceOperation getServiceOperation(String operationName);
}
