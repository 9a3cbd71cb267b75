// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.helpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A string variable: name, value, description, and whether it must be given a value before deployment. */
public class NameValuePair implements NVPair, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private String value;
    private final String description;
    private final boolean requiresConfiguration;
    private boolean disableConfigureAtDeployment;
    private final List enumerationElements = new ArrayList();

    public NameValuePair(String name, String value, String description, boolean requiresConfiguration) {
        this.name = name;
        this.value = value;
        this.description = description;
        this.requiresConfiguration = requiresConfiguration;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public boolean getRequiresConfiguration() {
        return requiresConfiguration;
    }

    public boolean isDisableConfigureAtDeployment() {
        return disableConfigureAtDeployment;
    }

    public void setDisableConfigureAtDeployment(boolean disable) {
        this.disableConfigureAtDeployment = disable;
    }

    /** The values the variable may take; empty when any value is allowed. */
    public List getEnumerationElements() {
        return new ArrayList(enumerationElements);
    }

    public boolean diff(NVPair other) {
        return other == null || !Objects.equals(value, other.getValue());
    }

    public String toString() {
        return name + "=" + value;
    }
}
