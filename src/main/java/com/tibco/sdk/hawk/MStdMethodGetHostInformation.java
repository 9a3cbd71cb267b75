/*
 * Serves the getHostInformation info method, turning the name/value attributes of the
 * application's host info into a table with Name and Value columns. A blank or null name returns
 * every attribute in enumeration order. Any other name returns at most the first attribute whose
 * name equals it. Missing host info gives an empty table.
 */
package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.MHostInfo;
import com.tibco.sdk.MTree;
import com.tibco.sdk.tools.MNameValuePair;

import java.util.Enumeration;
import java.util.Vector;

final class MStdMethodGetHostInformation extends MHawkInfoMethod {
    
    /**
     * Holds the application whose host info is read on every call.
     */
    MApp m_app;
    
    //Hawk method getHostInformation
    final static String M_HAWK_METHOD_NAME = "getHostInformation";
    final static String M_HAWK_HELP_STRING = "retrieves host application information e.g. host name, host status , application name, etc";
    final static String M_HAWK_PARAMETER_NAME = "Name";
    final static String M_HAWK_PARAMETER_VALUE = "Value";

    public MStdMethodGetHostInformation (MApp app) throws MException {
        super (M_HAWK_METHOD_NAME,
               M_HAWK_HELP_STRING,
               getInputParms(), 
               getOutputParms(), 
               M_HAWK_PARAMETER_NAME);
        m_app = app;        
        setMonitoredObject(this);
    }
    
    static Vector getInputParms () throws MException {
        Vector parms = new Vector (1);
        parms.addElement (new MHawkStringParameter (M_HAWK_PARAMETER_NAME,
                                                    "host information name",
                                                    null,
                                                    null) );
        return parms;
    }
    
    static Vector getOutputParms () throws MException {
        Vector parms = new Vector (2); 
        parms.addElement (new MHawkStringParameter (M_HAWK_PARAMETER_NAME ,
                                                    "host information name",
                                                    null) ); 
        parms.addElement (new MHawkStringParameter (M_HAWK_PARAMETER_VALUE,
                                                    "host information value",
                                                    null) );
        return parms;
    }
    
    public MTree getHostInformation(String inName) throws MException {
        MTree tree = new MTree(null);
        MHostInfo hostInfo = m_app.getHostInfo();
        String name;
        // Without host info there is nothing to list, so the empty tree is returned before the
        // name is examined.
        if (hostInfo == null) {
            return tree;        
        }
        if ( inName == null ) {
            name = "";
        } else {
            // Trimming means " hostName " matches an attribute named "hostName"; the comparison
            // that follows is still case-sensitive.
            name = inName.trim();
        }
        Enumeration list = hostInfo.getAttributes();
        MNameValuePair pair = null;
        while (list.hasMoreElements()) {
            pair = (MNameValuePair) list.nextElement();
            // An empty name, including one that was only spaces, selects every attribute.
            if ( name.length() == 0 ) {
                insertRow(pair, tree);
            }  else {
                if (name.equals(pair.getName())) {
                    insertRow(pair, tree);
                    // Stops at the first match, so a later attribute with the same name is never
                    // reported; no match leaves the tree empty.
                    break;
                }
            }
        }
        return tree;
    }

    /**
     * Any exception while building the row is swallowed, and that attribute is left out of the
     * table while the others are still listed.
     */
    private void insertRow(MNameValuePair pair, MTree tree) {
        MTree t = new MTree(null);
        try {
            t.append(M_HAWK_PARAMETER_NAME,  pair.getName() );
            t.append(M_HAWK_PARAMETER_VALUE, pair.getValue() );
            tree.append(t);
        } catch (Exception e) {
        }
    }


}

//end of file
