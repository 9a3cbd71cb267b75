/*
 * Converts an ADOM tree of MessageBroker sessions into repository Assocs. For each child element
 * of the root, the repository name is reset to /tibco/private/mb/. Every globalName attribute met
 * while converting that subtree, nested ones included, is appended to it through the shared
 * mCurrentRepoName field. Other attributes and #text or #value entries are skipped.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.xml.adom.Adom;

import java.util.HashMap;
import java.util.Iterator;

class MBSession2RepoConverter extends ADOM2RepoConverter {

    protected void toDirOrAssoc(Adom element, String qname, HashMap importMap)
            throws ImportFailureException {
        Iterator iterator = element.getContent(null);

        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            Object value = iterator.next();

            if (value instanceof Adom) {
                mCurrentRepoName = "/tibco/private/mb/";

                Assoc assoc = (Assoc) toAssoc((Adom) value, name);

                // The key is built only after toAssoc, because toAssoc is what extends
                // mCurrentRepoName. For example, a globalName of "s1" puts the entry at
                // /tibco/private/mb/s1.
                importMap.put(new GlobalName(mCurrentRepoName), assoc);

            }
        }
    }

    protected Object toAssoc(Adom element, String qname) throws ImportFailureException {
        return toAssoc(element, qname, null);
    }

    protected Object toAssoc(Adom element, String qname, String partitionName)
            throws ImportFailureException {
        Assoc assoc = new Assoc();

        for (Iterator iterator = element.getContent(null); iterator.hasNext();) {
            // Interned so the == tests against "#text", "#value" and "globalName" work.
            String name = ((String) iterator.next()).intern();
            Object value = iterator.next();

            if (name.charAt(0) == '@') {
                if (name.substring(1).intern() == "globalName") {
                    mCurrentRepoName += (String) value;
                }
            } else if (name == "#text" || name == "#value") {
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
