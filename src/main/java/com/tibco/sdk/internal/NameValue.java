package com.tibco.sdk.internal;

/**
 * An interface representing arbitrary name-value pairs of 
 * {@code String} data.
 *
 */
public interface NameValue {
    /**
     * Returns the name associated with the item
     */
  public String
  getName();

    /**
     * returns the value associated with the item,
     * formatted as a String
     */
  public String
  getValue();
}
