/*
 * Stores a name and a value for the NameValue interface and returns them unchanged from the
 * getters. The fields are package-visible, so other classes in the package can change them after
 * construction.
 */
package com.tibco.sdk.internal;

/**
 * Provides an implementation of the {@link com.tibco.sdk.internal.NameValue} interface.
 * Each NameValuePair has a name and a value,
 * returned by the {@link #getName()} and 
 * {@link #getValue()} methods respectively.
 */
public class NameValuePair implements NameValue {

  /**
   * Both fields may be null; nothing checks them.
   */
  String name;
  String value;
  
  public NameValuePair(String name, String value) {
    this.name = name;
    this.value = value;
  }
  
  public String 
  getName() {
    return name;
  }
  
  public String
  getValue() {
    return value;
  }
}
