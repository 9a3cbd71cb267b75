/*
 * An empty interface: implementing it requires no methods and adds no behavior.
 */
package com.tibco.pof.template.impl;

public interface TemplateParser {

}
