/*
 * A named substitution element for plain variables. Both equality and the cache key come from
 * getName, and wrap passes values through unchanged.
 */
package com.tibco.pof.template.impl;

import com.tibco.pof.template.ParsedTemplate;
import com.tibco.pof.template.Printable;
import com.tibco.pof.template.SubstitutionElement;
import com.tibco.pof.template.TemplateVariable;

public class TemplateVariableImpl extends AbstractSubstitutionElement implements SubstitutionElement, TemplateVariable, TemplateVariableInternal {
    ParsedTemplate mParsedTemplate;

    /**
     * Stores the owning parsed template and fills the inherited name and raw-content fields; none
     * of the arguments is validated.
     */
    public TemplateVariableImpl(ParsedTemplate parsedTemplate, String elementName, String elementContent) {
        mParsedTemplate = parsedTemplate;
        mElementName = elementName;
        mElementContent = elementContent;
    }


    /**
     * Any other type, null included, is not equal; hashCode is not overridden here.
     */
    public boolean equals(Object obj) {
        // A String is compared with the name directly, so a variable named "title" equals the
        // string "title".
        if (obj instanceof String)
            return getName().equals(obj);

        if (obj instanceof TemplateVariable)
            return getName().equals(((TemplateVariable) obj).getName());

        return false;
    }

    public String getCacheIdKey() {
        return getName();
    }

    /**
     * Returns the same object, so a value set on a plain variable is printed exactly as given.
     */
    public Printable wrap(Printable source) {
        return source;
    }
}
