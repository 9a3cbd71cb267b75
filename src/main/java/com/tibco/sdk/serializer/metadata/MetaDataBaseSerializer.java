/*
 * Base for the metadata serializers that write descriptions into properties. Each one keeps the
 * class registry and the MetaDataDeserializer that created it. The description being written sits
 * on the top context of the stack, and its parent one level below. A global-name property is also
 * recorded in the current association. When that name is not yet a node in the properties
 * registry, its class description is first serialized through the deserializer.
 */
package com.tibco.sdk.serializer.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.sdk.MException;
import com.tibco.sdk.metadata.MClassDescription;
import com.tibco.sdk.metadata.MClassRegistry;
import com.tibco.sdk.metadata.MMetaDescription;
import com.tibco.sdk.properties.RepoPropertiesRegistry;
import com.tibco.sdk.serializer.AssocWriter;
import com.tibco.sdk.serializer.MetaDataDeserializer;
import com.tibco.sdk.serializer.PropertyContext;

public class MetaDataBaseSerializer extends AssocWriter {

    protected MClassRegistry classRegistry;
    protected MetaDataDeserializer deserializer;
    
    protected MetaDataBaseSerializer(MClassRegistry cRegistry,
    				MetaDataDeserializer deser) throws MException {
	super();
        classRegistry = cRegistry;
        deserializer = deser;
    }

    protected MMetaDescription getCurrentDescription() {
        return (MMetaDescription)((PropertyContext)contextStack.peek()).getDescription();
    }
    /**
     * Needs at least two contexts on the stack; with only one, the index is -1 and elementAt
     * throws.
     */
    protected MMetaDescription getParentDescription() {
        return (MMetaDescription)((PropertyContext)contextStack.elementAt(
                contextStack.size() - 2)).getDescription();
    }
    protected void setCurrentDescription(MMetaDescription desc) {
        ((PropertyContext)contextStack.peek()).setDescription(desc);
    }
    @Override
    protected void setGlobalNameProperty(String key, GlobalName gName)
    throws MException {
	Assoc a = currentAssoc();
	
	// if the gname isn't in the registry, get the
	// associated class and serialize it.
	try {
	    ((RepoPropertiesRegistry)
	        (getCurrentProperties().getRegistry())).getNode(gName);
	}
	catch (Exception ex){
	    MClassDescription cd = classRegistry.getClassDescription(gName);
	    if (cd != null) {
	        deserializer.serialize(cd);
	    }
	}
	// The name ends up in two places: in the current association under the key, and as a property
	// under the current path through the base setter.
	a.put(key, gName);
	super.setGlobalNameProperty(key, gName);
    } 

    @Override
    public String toString() {
	return "MMetaDataBaseSerializer: " + super.toString();
    }

    @Override
    synchronized protected void writeValue(String key, Object obj)
    throws MException {
    }  
    /**
     * Copies the named property of the parent description; a non-String name is passed to
     * throwWithContext with AESDKJ-0432.
     */
    synchronized protected void writeDescriptionProperty(Object obj)
    throws MException {
        String propName = null;
        if (obj instanceof String){
            propName = (String)obj;
        }
        else {
            throwWithContext(new MException("AESDKJ-0432",
            		obj.getClass().toString(),
	        	"String"));
        }
        setStringProperty(propName,
        		getParentDescription().getProperty(propName));
    } 
}
