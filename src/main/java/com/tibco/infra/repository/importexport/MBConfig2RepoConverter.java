/*
 * Converts an ADOM tree of MessageBroker configuration into repository Assocs, with one import-map
 * entry per child element of the root, each named under /tibco/private/mb/config/. Attribute
 * entries and #text or #value entries are dropped. String children become string values, and
 * element children become nested Assocs.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.xml.adom.Adom;

import java.util.HashMap;
import java.util.Iterator;

class MBConfig2RepoConverter extends ADOM2RepoConverter {

    protected void toDirOrAssoc(Adom element, String qname, HashMap importMap)
            throws ImportFailureException {
        mCurrentRepoName = "/tibco/private/mb/config/";

        Iterator iterator = element.getContent(null);

        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            // Content is read as name and value pairs, so each pass consumes two items; top-level
            // string values are skipped.
            Object value = iterator.next();

            if (value instanceof Adom) {
                Assoc assoc = (Assoc) toAssoc((Adom) value, name);

                // The prefix already ends in "/", so the name is appended directly, for example
                // "/tibco/private/mb/config/x".
                importMap.put(new GlobalName(mCurrentRepoName + name),
                              assoc);

            }
        }
    }

    protected Object toAssoc(Adom element, String qname) throws ImportFailureException {
        return toAssoc(element, qname, null);
    }

    protected Object toAssoc(Adom element, String qname, String partitionName) throws ImportFailureException {
        Assoc assoc = new Assoc();

        for (Iterator iterator = element.getContent(null); iterator.hasNext();) {
            // Interning lets the == tests against string literals below match by content.
            String name = ((String) iterator.next()).intern();
            Object value = iterator.next();

            if (name.charAt(0) == '@' || name == "#text" || name == "#value") {
                continue;
            } else if (value instanceof String) {
                assoc.append(name, (String) value);
            } else if (value instanceof Adom) {
                assoc.append(name, toAssoc((Adom) value, name));
            }
        }

        return assoc;
    }
}
