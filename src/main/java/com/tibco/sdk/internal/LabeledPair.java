package com.tibco.sdk.internal;

/**
 * A name-value pair; see {@link com.tibco.sdk.internal.NameValuePair2}.
 */
public class LabeledPair extends NameValuePair2 {

  /**
   * Adds no behaviour to NameValuePair2; it exists as a separate type.
   */
  public LabeledPair(String name, String value) {
    super(name, value);
  }
}
