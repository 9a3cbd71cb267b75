package com.tibco.infra.repository.importexport;

/**
 * A simple way to pick up the attributes for a node
 * Only a name value pair
 */
public class RepoXMLAttribute {
    String mName = null;
    /**
     * The value may be any object. Writers call toString on non-string values.
     */
    Object mValue = null;

    public RepoXMLAttribute() {
    }
    public RepoXMLAttribute(String name, Object value) {
        this.mName = name;
        this.mValue = value;
    }

    /** set the name of the attribute.
     * @param value name
     */
    public void setName(String value) {
        this.mName = value;
    }
    /** get the name of the attribute.
     * @return name
     */
    public String getName() {
        return this.mName;
    }

    /** set the value of the attribute.
     * @param value value
     */
    public void setValue(Object value) {
        this.mValue = value;
    }
    /** get the value of the attribute.
     * @return attribute value
     */
    public Object getValue() {
        return this.mValue;
    }
}
