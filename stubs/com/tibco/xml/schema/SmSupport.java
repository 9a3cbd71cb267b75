// Stand-in for the maker's schema helpers: the global elements of a schema, and a component found
// by an element path.
package com.tibco.xml.schema;

import com.tibco.xml.schema.impl.XsdSchema;

import java.util.Collections;
import java.util.Iterator;

public class SmSupport {

    /** The global elements of the schema's target namespace (SmElements). */
    public static Iterator getAllElements(SmSchema schema) {
        return schema instanceof XsdSchema ? ((XsdSchema) schema).getElements() : Collections.emptyIterator();
    }

    /**
     * The element at a path of element names such as "adapter/plugins/plugin" (a leading '/' is
     * ignored): the first step names a global element and each further step an element of the
     * content of the one before. When no global element has the first name, the path is taken as
     * relative to a global element whose content holds it. Null when nothing matches.
     */
    public static SmDataComponent getComponentByPath(SmSchema schema, String path) throws SmException {
        if (schema == null || path == null) {
            throw new SmException("no schema or path");
        }
        String[] steps = (path.startsWith("/") ? path.substring(1) : path).split("/");
        if (steps.length == 0 || steps[0].length() == 0) {
            return null;
        }
        Object first = schema.getComponent(SmSchema.ELEMENT, steps[0]);
        if (first != null) {
            return walk((SmDataComponent) first, steps, 1);
        }
        for (Iterator it = getAllElements(schema); it.hasNext();) {
            SmDataComponent found = walk((SmDataComponent) it.next(), steps, 0);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static SmDataComponent walk(SmDataComponent from, String[] steps, int index) {
        SmDataComponent current = from;
        for (int i = index; i < steps.length && current != null; i++) {
            SmType type = current.getType();
            current = type == null ? null : child(type.getContentModel(), steps[i]);
        }
        return current;
    }

    private static SmDataComponent child(SmModelGroup group, String name) {
        if (group == null) {
            return null;
        }
        for (Iterator it = group.getParticles(); it.hasNext();) {
            SmParticleTerm term = ((SmParticle) it.next()).getTerm();
            if (term instanceof SmDataComponent && name.equals(((SmDataComponent) term).getName())) {
                return (SmDataComponent) term;
            }
            if (term instanceof SmModelGroup) {
                SmDataComponent inner = child((SmModelGroup) term, name);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }
}
