/*
 * Template variable that also exposes a namespace, type, argument and format.
 */
package com.tibco.pof.template;

public interface ExtendedVariable extends TemplateVariable {
    
    String getNamespace();
    String getType();
    String getArgument();
    String getFormat();

}
