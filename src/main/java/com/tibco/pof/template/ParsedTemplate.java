/*
 * Parse result that links back to its builder and yields the Template.
 */
package com.tibco.pof.template;

import com.tibco.pof.template.impl.TemplateBuilder;

public interface ParsedTemplate extends Introspectable {

    TemplateBuilder getTemplateBuilder();

    Template getTemplate();

}
