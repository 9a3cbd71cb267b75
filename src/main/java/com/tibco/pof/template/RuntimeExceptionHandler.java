/*
 * Callback told of a runtime exception raised while substituting a template element.
 */
package com.tibco.pof.template;

public interface RuntimeExceptionHandler {
    void onRuntimeException(RuntimeException ex, Template template, SubstitutionElement elem);
}
