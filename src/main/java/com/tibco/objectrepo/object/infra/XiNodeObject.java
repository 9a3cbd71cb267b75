package com.tibco.objectrepo.object.infra;

import com.tibco.objectrepo.ErrorCollectionException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.tool.XMLNodeTools;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.DefaultInstanceFactory;
import com.tibco.xml.schema.channel.SchemaModelProvider;

import java.io.OutputStream;

/**
 * An XSDValidatableObject whose XiNode data can be read and replaced directly.
 * 
 * @see com.tibco.objectrepo.object.infra.XSDValidatableObject
 */
public class XiNodeObject extends XSDValidatableObject {

    /**
     * Hides the inherited field of the same name; the constructor and setter keep both fields
     * in step, since the superclass loading code reads its own field.
     */
    protected SchemaModelProvider m_schemaModelProvider = null;

    /**
     * Constructs the Model
     * @param location
     * @param smp
     * @param commit
     */
    public XiNodeObject(String location, SchemaModelProvider smp, boolean commit) {

        super(location, commit);

        m_schemaModelProvider = smp;
        super.m_schemaModelProvider = smp;
    }

    public XiNode getData() {

        return m_data;
    }

    public void setData(XiNode node) {

        // Create a copy to avoid mutations outside of this class
        m_data = DefaultInstanceFactory.newInstance().copyNode(node);
    }

    /**
     * Sets this class's field and the one used by inherited loading.
     */
    protected void setSchemaModelProvider(SchemaModelProvider smp) {

        m_schemaModelProvider = smp;
        super.m_schemaModelProvider = smp;
    }

    @Override
    protected void write(OutputStream output) throws ErrorCollectionException {
        try {
            XMLNodeTools.writeDataTo(m_data, output);
        }
        catch (ObjectRepoException ex) {
            throw new ErrorCollectionException(ex);
        }
    }

    @Override
    protected String getSchemaLocation() {
        return null;
    }
}
