// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.helpers;

import java.io.Serializable;
import java.util.List;

/**
 * Names the software a service needs: a component software name, its minimum version, keywords it
 * must carry, the minimum runtime version and the configuration version (0 when not set).
 */
public class ComponentSoftwareReference implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String componentSoftwareName;
    private final long minimumComponentSoftwareVersionNumber;
    private final List keywords;
    private long minimumTRAVersionNumber;
    private long configVersionNumber;

    public ComponentSoftwareReference(String componentSoftwareName, long minimumVersionNumber, List keywords) {
        this.componentSoftwareName = componentSoftwareName;
        this.minimumComponentSoftwareVersionNumber = minimumVersionNumber;
        this.keywords = keywords;
    }

    public String getComponentSoftwareName() {
        return componentSoftwareName;
    }

    public long getMinimumComponentSoftwareVersionNumber() {
        return minimumComponentSoftwareVersionNumber;
    }

    public List getKeywords() {
        return keywords;
    }

    public long getMinimumTRAVersionNumber() {
        return minimumTRAVersionNumber;
    }

    public long getConfigVersionNumber() {
        return configVersionNumber;
    }
}
