/*
 * Creates a named transformation plugin for the given application.
 */
package com.tibco.sdk;

public interface MTransformationPluginFactory {

  public MTransformationPlugin createTransformationPlugin(MApp app,
                                                          String name);
}
