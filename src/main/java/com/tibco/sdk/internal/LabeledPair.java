package com.tibco.sdk.internal;

/**
 * A name-value pair; see {@link com.tibco.sdk.internal.NameValuePair}.
 */
public class LabeledPair extends NameValuePair {

  /**
   * Adds no behaviour to NameValuePair; it exists as a separate type.
   */
  public LabeledPair(String name, String value) {
    super(name, value);
  }
}
