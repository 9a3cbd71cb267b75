/*
 * Contract for naming a data field by the string that getFieldName returns.
 */
package com.tibco.sdk.tools;

/**
 * Names a data field whose value is kept by a data factory.
 */
public interface FieldKey {
    String getFieldName();
}
