package com.tibco.pof.template;

import java.util.List;

/**
 * Allows an implementation of a variable replacement strategy to be provided to
 * a Template at runtime (versus, for example, an implementation being selected
 * when a template is parsed).
 * 
 */
public interface TemplateCallbackHandler {
	/**
	 * This method provides a value for a given instance of a TemplateVariable.
	 * by returning a non-null value for the result of someTemplateVariable.print().
	 * <p>
	 * It is OK to return the same value - the value of a variable context does
	 * not inherently change the state of the variable (though you can do this if
	 * you like).
	 * 
	 * @param variable
	 *            the instance of a TemplateVariable that is being evaluated.
	 * @return the final output result of printing the contents of the variable
	 * @throws RuntimeException
	 */
	Printable handle(TemplateVariable variable);

	/**
	 * This method provides a list containing a map of values for
	 * the variables contained in the given iterator. The map
	 * contains names and callback handlers. The nested callback
	 * handlers are invoked in cases where a call to handle()
	 * encounters a nested iterator. 
	 * <p>
	 * Return a null or empty list to ignore an 
	 * iteration.
	 * 
	 * @param iterator the instance of a TemplateIterator.
	 * @return a List that contains a sequence of maps of variable names and callback handlers
	 * @throws RuntimeException
	 */
	List handle(TemplateIterator iterator);
}
