/*
 * Read-only view of a property text node: its text and its path forms.
 */
package com.tibco.sdk;

public interface MPropertyText
{

    public String getPathString();

    public String getPath();

    public String getText();
}
