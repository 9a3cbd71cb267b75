// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.helpers;

import com.tibco.archive.DeploymentDescriptor;

import java.util.ArrayList;
import java.util.List;

/** A named group of variables, such as "Global Variables" or "Runtime Variables". */
public class NameValuePairs extends DeploymentDescriptor {
    private static final long serialVersionUID = 1L;
    public static final String DEPLOYMENT_DESCRIPTOR_TYPE = "NameValuePairs";

    private final String name;
    private final List pairs = new ArrayList();

    public NameValuePairs(String name) {
        this.name = name;
    }

    public String getType() {
        return DEPLOYMENT_DESCRIPTOR_TYPE;
    }

    public String getName() {
        return name;
    }

    public List getNameValuePairs() {
        return new ArrayList(pairs);
    }

    public NVPair getNameValuePair(String pairName) {
        for (Object p : pairs) {
            if (((NVPair) p).getName().equals(pairName)) {
                return (NVPair) p;
            }
        }
        return null;
    }

    /** Adds a variable, in place of one of the same name. */
    public void addNameValuePair(NVPair pair) {
        NVPair old = getNameValuePair(pair.getName());
        if (old != null) {
            pairs.set(pairs.indexOf(old), pair);
        } else {
            pairs.add(pair);
        }
    }
}
