/*
 * Adds to a template variable a key used for caching and a hook that may wrap a Printable value.
 */
package com.tibco.pof.template.impl;

import com.tibco.pof.template.Printable;

public interface TemplateVariableInternal {
    String getCacheIdKey();
    Printable wrap(Printable source);
}
