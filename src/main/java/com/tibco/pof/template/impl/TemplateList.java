/*
 * Groups several templates so that one set of calls configures them all. add appends children in
 * order, and each setter and handler registration is repeated on every child in that order. Name,
 * variable, iterator, element and callback-handler lookups are answered from the first child
 * alone, so a name present only in a later child is not found through the list. The list produces
 * no output itself: the print methods, requiresWriter and toString throw IllegalArgumentException.
 */
package com.tibco.pof.template.impl;

import com.tibco.pof.template.ParsedTemplate;
import com.tibco.pof.template.Printable;
import com.tibco.pof.template.PrintableString;
import com.tibco.pof.template.RuntimeExceptionHandler;
import com.tibco.pof.template.Template;
import com.tibco.pof.template.TemplateCallbackHandler;
import com.tibco.pof.template.TemplateIterator;
import com.tibco.pof.template.TemplateVariable;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Composite template that fans setters and handler registration out to every child in insertion
 * order; it has no parsed template of its own and reads the first child's.
 */
public class TemplateList implements Template {


    /**
     * Raw list of children, each cast to Template when read; it is package-visible, so code in
     * this package can change it directly. It is empty at construction.
     */
    List mTemplates = new ArrayList();


    /**
     * Appends without checking for null or duplicates, so a template added twice receives every
     * fanned-out call twice.
     */
    public void add(Template template) {
        mTemplates.add(template);
    }

    /**
     * The index is zero-based in insertion order; an index outside 0..size-1 throws
     * IndexOutOfBoundsException from the list.
     */
    public Template get(int index) {
        return (Template)mTemplates.get(index);
    }


    /**
     * Returns the first child's parsed template, or null on an empty list; the methods below that
     * read it look up names there.
     */
    public ParsedTemplate getParsedTemplate() {
        if (mTemplates.isEmpty())
            return null;
        Template template = (Template) mTemplates.get(0);
        return template.getParsedTemplate();
    }


    /**
     * Every child receives the same list object, in insertion order.
     */
    public void registerCallbackHandlers(List callbackHandlers) {
        for (int i = 0; i < mTemplates.size(); i++) {
            Template template = (Template) mTemplates.get(i);
            template.registerCallbackHandlers(callbackHandlers);
        }
    }

    public void registerCallbackHandler(TemplateCallbackHandler callbackHandler) {
        for (int i = 0; i < mTemplates.size(); i++) {
            Template template = (Template) mTemplates.get(i);
            template.registerCallbackHandler(callbackHandler);
        }
    }


    /**
     * Returns the first child's handlers, or null on an empty list.
     */
    public List getCallbackHandlers() {
        if (mTemplates.isEmpty())
            return null;
        Template template = (Template) mTemplates.get(0);
        return template.getCallbackHandlers();
    }


    /**
     * Removal is requested of every child, including children the handler was never registered
     * with; the result then depends on each child's own implementation.
     */
    public void unregisterCallbackHandler(TemplateCallbackHandler callbackHandler) {
        for (int i = 0; i < mTemplates.size(); i++) {
            Template template = (Template) mTemplates.get(i);
            template.unregisterCallbackHandler(callbackHandler);
        }
    }


    /**
     * This lookup and the five after it delegate to getParsedTemplate, which returns null for an
     * empty list, so on an empty list each of them throws NullPointerException.
     */
    public Iterator getIteratorNames() {
        return getParsedTemplate().getIteratorNames();
    }


    public Iterator getVariableNames() {
        return getParsedTemplate().getVariableNames();
    }


    public Iterator getVariableNames(String prefix) {
        return getParsedTemplate().getVariableNames(prefix);
    }


    public TemplateVariable getVariable(String variableName) {
        return getParsedTemplate().getVariable(variableName);
    }


    public TemplateIterator getIterator(String iteratorName) {
        return getParsedTemplate().getIterator(iteratorName);
    }


    public List getElements() {
        return getParsedTemplate().getElements();
    }


    /**
     * All the other setVariable overloads end up here, so every child receives a Printable, and
     * all children share the same Printable instance.
     */
    public void setVariable(String variableName, Printable value) {
        for (int i = 0; i < mTemplates.size(); i++) {
            Template template = (Template) mTemplates.get(i);
            template.setVariable(variableName, value);
        }
    }

    public void setVariable(String variableName, String value) {
        setVariable(variableName, new PrintableString(value));
    }

    /**
     * Converted by string concatenation, so 42 becomes "42"; the result then goes through the
     * String overload and is wrapped in a PrintableString.
     */
    public void setVariable(String variableName, int value) {
        setVariable(variableName, "" + value);
    }

    public void setVariable(String variableName, boolean value) {
        setVariable(variableName, "" + value);
    }

    /**
     * A null Boolean is not rejected: concatenation turns it into the string "null", which every
     * child then receives.
     */
    public void setVariable(String variableName, Boolean value) {
        setVariable(variableName, "" + value);
    }

    /**
     * As with Boolean, a null Integer becomes the string "null".
     */
    public void setVariable(String variableName, Integer value) {
        setVariable(variableName, "" + value);
    }

    /**
     * Every child receives the same values.
     */
    public void setIterator(TemplateIterator iterator, List values) {
        for (int i = 0; i < mTemplates.size(); i++) {
            Template template = (Template) mTemplates.get(i);
            template.setIterator(iterator, values);
        }
    }


    /**
     * The list renders nothing itself: this method and the other two print overloads always throw
     * IllegalArgumentException with a message naming the method.
     */
    public void print(Writer writer) throws IOException {
        throw new IllegalArgumentException("TemplateList.print(Writer)");
    }


    public void print(OutputStream writer) throws IOException {
        throw new IllegalArgumentException("TemplateList.print(OutputStream)");
    }


    public void print(OutputStream out, String charset) throws IOException {
        throw new IllegalArgumentException("TemplateList.print(OutputStream,String)");
    }


    /**
     * Also always throws, so a caller that chooses between writer and stream output by asking this
     * cannot use a TemplateList.
     */
    public boolean requiresWriter() {
        throw new IllegalArgumentException("TemplateList.requiresWriter");
    }


    /**
     * Reports non-empty even when there are no children.
     */
    public boolean isEmpty() {
        return false;
    }


    /**
     * Always throws, so string concatenation or logging of a TemplateList throws as well.
     */
    public String toString() {
        throw new IllegalArgumentException("TemplateList.toString");
    }


    /**
     * Every child gets the same handler; if a child throws IllegalArgumentException the loop
     * stops, and later children are left unchanged.
     */
    public void registerRuntimeExceptionHandler(RuntimeExceptionHandler rteh) throws IllegalArgumentException {
        for (int i = 0; i < mTemplates.size(); i++) {
            Template template = (Template) mTemplates.get(i);
            template.registerRuntimeExceptionHandler(rteh);
        }
    }

    /**
     * Scans the children in insertion order and returns the first non-null handler, which can
     * belong to a child other than the first; returns null when the list is empty or no child has
     * a handler.
     */
    public RuntimeExceptionHandler getRuntimeExceptionHandler() {
        for (int i = 0; i < mTemplates.size(); i++) {
            Template template = (Template) mTemplates.get(i);
            RuntimeExceptionHandler rteh = template.getRuntimeExceptionHandler();
            if (rteh != null)
                return rteh;
        }

        return null;
    }
}
