/*
 * Read-only, variable-substituted view of a RepoNodeObject model. getData validates the model,
 * clones its Assoc, and then rewrites every String value in the clone and its nested Assocs
 * through the substitution accessor. setData always fails because the inherited
 * checkWriteOperation always throws.
 */
package com.tibco.objectrepo.object.infra;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.object.SubstitutionVariableAccessor;

/**
 * Validates the model object and returns the value for each getter method
 * call. The getter method delegates this call to the getter method of the
 * model object.
 */
public class ExecutableRepoNodeObject extends GenericExecutableObject {
    private static final Class repoModelClass = RepoNodeObject.class;
    /**
     * Called for every String value that substituteVariables meets, so getData needs it non-null
     * whenever the data holds a String.
     */
    protected SubstitutionVariableAccessor mSVAccessor;
    
    public ExecutableRepoNodeObject(String uri, SubstitutionVariableAccessor accessor) {
        super(uri);
        mSVAccessor = accessor;
    }

    protected Class getModelClass() {
        return repoModelClass;
    }

    public Assoc getData() throws NotAllowedException {
        Assoc origAssoc = ((RepoNodeObject)checkReadOperation()).getData();
        Assoc returnAssoc = null;
        
        if (origAssoc != null) {
            try {
                // Substituting into a clone keeps the model's own top-level Assoc unchanged.
                returnAssoc = (Assoc)origAssoc.clone();
            }
            catch (CloneNotSupportedException e) {
                throw new NotAllowedException("can not clone assoc");
            }
        }
        
        try {
            // A null model Assoc passes straight through, so getData returns null.
            returnAssoc = substituteVariables(returnAssoc);
        }

        catch (NotFoundException e) {
            // A variable the accessor cannot resolve is reported as a NotAllowedException that
            // carries this object's URI and the cause.
            throw new NotAllowedException("Can not resolve global variable",
                                          getURI(),
                                          e);
        }

        return returnAssoc;
    }

    public void setData(Assoc data) throws NotAllowedException {
        ((RepoNodeObject)checkWriteOperation()).setData(data);
    }
    
    /**
     * Rewrites the Assoc depth first and in place, keeping each pair's type. For {a:"x",
     * b:{c:"y"}}, a becomes substitute("x"), then b is rewritten to hold substitute("y"). Values
     * that are neither String nor Assoc are left untouched.
     */
    private Assoc substituteVariables(Assoc data) throws NotFoundException {
        if (data == null) {
            return data;
        }
        
        int iCount = data.getCount();
        
        for (int i = 0; i < iCount; ++i) {
            AssocPair pair = data.getNth(i);
            Object o = pair.getValue();
            
            if (o instanceof Assoc) {
                pair.setValue(substituteVariables((Assoc)o), pair.getType());
            }
            else if (o instanceof String) {
                String vmName = mSVAccessor.substitute((String)o);
                pair.setValue(vmName, pair.getType());
            }
        }
        
        return data;
        
    }
}
