/*
 * Groups child operations in a map keyed by each child's name, and passes the composite's start
 * and stop on to every child. Children are visited in HashMap order, so the children start in no
 * fixed order. The composite's hooks only call each child's startOperation or stopOperation. For
 * children built on AbstractServiceOperation, those calls return before the child has finished,
 * and a child's failure is kept on that child rather than reported to the composite.
 */
package com.tibco.pof.authorization.serviceop.impl;

import com.tibco.pof.authorization.serviceop.CompositeServiceOperation;
import com.tibco.pof.authorization.serviceop.ServiceOperation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractCompositeServiceOperation extends AbstractServiceOperation implements CompositeServiceOperation {
    
    protected Map mServiceOpMap;
    
    public AbstractCompositeServiceOperation() {
        mServiceOpMap = new HashMap();
    }
    
    @Override
    public void performStartOperation() throws Exception {
        for (Iterator iter=mServiceOpMap.values().iterator(); iter.hasNext();) {
            ServiceOperation operation = (ServiceOperation) iter.next();
            operation.startOperation();
        }
    }

    @Override
    public void performStopOperation() throws Exception {
        for (Iterator iter=mServiceOpMap.values().iterator(); iter.hasNext();) {
            ServiceOperation operation = (ServiceOperation) iter.next();
            operation.stopOperation();
        }
    }
    
    public void addServiceOperation(ServiceOperation serviceOp) {
        // Keyed by getName(), so adding a second child with an existing name replaces the first
        // child.
        mServiceOpMap.put(serviceOp.getName(), serviceOp);
    }
    
    public void removeServiceOperation(ServiceOperation serviceOp) {
        // Walks the key set and deletes through the iterator, so every entry whose value equals
        // serviceOp is removed without disturbing the traversal.
        for (Iterator iter=mServiceOpMap.keySet().iterator(); iter.hasNext();) {
            String name = (String) iter.next();
            if (getServiceOperation(name).equals(serviceOp)) {
                iter.remove();
            }
        }
    }
    
    public void removeServiceOperation(String operationName) {
        mServiceOpMap.remove(operationName);
    }
    
    public ServiceOperation getServiceOperation(String operationName) {
        return (ServiceOperation) mServiceOpMap.get(operationName);
    }
}
