/*
 * Read-only view of a BinaryObject model. getData checks the model through checkReadOperation and
 * reads the bytes from it. setData always fails because the inherited checkWriteOperation always
 * throws.
 */
package com.tibco.objectrepo.object.infra;

import com.tibco.objectrepo.NotAllowedException;

public class ExecutableBinaryObject extends GenericExecutableObject {
    private static final Class modelClass = BinaryObject.class;

    public ExecutableBinaryObject(String uri) {
        super(uri);
    }

    protected Class getModelClass() {
        return modelClass;
    }

    public byte[] getData() throws NotAllowedException {
        return ((BinaryObject) checkReadOperation()).getData();
    }

    public void setData(byte[] data) throws NotAllowedException {
        ((BinaryObject) checkWriteOperation()).setData(data);
    }

}
