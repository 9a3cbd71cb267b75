package com.tibco.objectrepo.mapper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This is the mapper content handler for AE schemas. It records the type
 * tags found in a schema under the schema's URI.
 *  
 */
public class AESchemaAssocXMLLoader extends AssocXMLLoader {
    protected String mTypes[];

    protected static final String DESIGNER = "designer";

    protected static final String SCALAR = "scalar";

    private static final String RPC_CLASS_TAG = "rpcClass";

    private static final String CLASS_TAG = "class";

    /**
     * A new array is needed for each document because endDocument stores this reference in the
     * map. Reusing the array would change schemas that were already recorded.
     */
    public void startDocument() throws SAXException {
        (mTypes = new String[4])[0] = mTypes[1] = mTypes[2] = mTypes[3] = null;
        super.startDocument();
    }

    protected String getThisGnAsString(String tagName, Attributes atts) {
        // collect tag names until all type slots are filled
        if (mTypes[3] == null
                && !(tagName.equals(DESIGNER) || tagName.equals(SCALAR))) {
            append(tagName);
        }
        return super.getThisGnAsString(tagName, atts);
    }

    public void endDocument() throws SAXException {
        ((RepoClientMapperContext) mMapperContext).mSchemaUriToTypes.put(mUri,
                mTypes);
        super.endDocument();
    }

    /**
     * Slots fill in order from index 0, so a duplicate is always found before the first empty
     * slot. Of class and rpcClass, only the one seen first is kept. Once all four slots are
     * filled, later tags are dropped.
     */
    protected void append(String str) {
        for (int i = 0; i < mTypes.length; i++) {
            if (mTypes[i] == null) {
                mTypes[i] = str;
                break;
            }
            if (mTypes[i].equals(str)) {
                break;
            }
            
            //rpcClass and class count as the same tag
            if (mTypes[i].equals(RPC_CLASS_TAG) && str.equals(CLASS_TAG)) {
                break;
            }
            
            //rpcClass and class count as the same tag
            if (mTypes[i].equals(CLASS_TAG) && str.equals(RPC_CLASS_TAG)) {
                break;
            }
        }
    }
}
