/*
 * Converts an ADOM tree of MessageBroker templates into repository Assocs, with one import-map
 * entry per child of the root. Each entry is named /tibco/private/mb/templates/<child>/ plus any
 * globalName attributes. The marker attributes isRef, isBytes and isEmptyAssoc set inherited
 * flags, and the next #value entry then stands in for the whole element as a GlobalName, decoded
 * bytes or an empty Assoc. Each flag is cleared when used, so later values are read normally.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.tools.Base64;
import com.tibco.xml.adom.Adom;

import java.util.HashMap;
import java.util.Iterator;

class MBTemplates2RepoConverter extends ADOM2RepoConverter {

    protected void toDirOrAssoc(Adom element, String qname, HashMap importMap)
            throws ImportFailureException {
        Iterator iterator = element.getContent(null);

        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            Object value = iterator.next();

            if (value instanceof Adom) {
                // For example, a child "function" starts as /tibco/private/mb/templates/function/,
                // and toAssoc may extend that name before the put.
                mCurrentRepoName = "/tibco/private/mb/templates/" +
                                   name + "/";

                Assoc assoc = (Assoc) toAssoc((Adom) value, name);

                importMap.put(new GlobalName(mCurrentRepoName), assoc);

            } else if (value instanceof String) {
                // An empty string child stores an empty Assoc under its own template name.
                if (((String) value).length() == 0) {
                    mCurrentRepoName = "/tibco/private/mb/templates/" +
                                       name + "/";
                    importMap.put(new GlobalName(mCurrentRepoName), new Assoc());
                }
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
            String name = ((String) iterator.next()).intern();
            Object value = iterator.next();

            // The flags are fields shared across the recursion, so an attribute affects only a
            // #value that follows it in the content order.
            if (name.charAt(0) == '@') {
                String attrName = name.substring(1).intern();

                if (attrName == "isRef") {
                    mCurrentIsRef = true;
                    // mCurrentIsDir is set when the isRef attribute's value is "false"; such refs
                    // are then recorded through appendRefDirs.
                    mCurrentIsDir = ((String) value).intern() == "false";
                } else if (attrName == "isBytes") {
                    mCurrentIsBytes = true;
                } else if (attrName == "isEmptyAssoc") {
                    mCurrentIsEmptyAssoc = true;
                } else if (attrName == "globalName") {
                    mCurrentRepoName += (String) value;
                }
            } else if (name == "#text") {
                continue;
            } else if (name == "#value") {
                if (mCurrentIsRef) {
                    mCurrentIsRef = false;
                    // An empty ref value yields null instead of a GlobalName. The interned value
                    // makes the != test against the literal compare content.
                    if (((String) value).intern() != "") {  // no empty global name

                        if (mShortenedNameTrace.on) {
                            mShortenedNameTrace.trace("before = " +
                                                      (String) value + " " +
                                                      qname);
                            mShortenedNameTrace.trace("after = " +
                                                      resolveName((String) value,
                                    qname, element, true));
                        }

                        // Relative names are made absolute under /tibco/private/mb/, so "s1"
                        // becomes /tibco/private/mb/s1.
                        String fullName = resolveName((String) value, qname,
                                                      element, true);

                        if (mCurrentIsDir) {
                            appendRefDirs(fullName);
                            mCurrentIsDir = false;
                        }
                        if (fullName.startsWith("/")) {
                            return new GlobalName(fullName);
                        } else {
                            throw new ImportFailureException(ImportFailureException.PARSE,
                                "getAbsoluteNameError: " +
                                "don't know " +
                                "how to get absolute " +
                                "name from relative name " +
                                value);
                        }
                    }
                    return null;
                }

                if (mCurrentIsBytes) {
                    mCurrentIsBytes = false;

                    try {
                        // Bytes arrive Base64 encoded; a bad encoding becomes a PARSE failure that
                        // names the element.
                        return Base64.decodeString((String) value);
                    } catch (Base64.FormatException e) {
                        throw new ImportFailureException(ImportFailureException.PARSE,
                                                         "in decoding bytes " +
                                                         qname + e.toString());
                    }
                }

                // Each of these returns ends the loop, so the element's value becomes that single
                // object and not the Assoc being built.
                if (mCurrentIsEmptyAssoc) {
                    mCurrentIsEmptyAssoc = false;

                    return new Assoc();
                }

            } else if (value instanceof String) {
                assoc.append(name, (String) value);
            } else if (value instanceof Adom) {
                assoc.append(name, toAssoc((Adom) value, name));
            }
        }

        return assoc;
    }

    /**
     * Absolute names pass through unchanged; any other name gets the /tibco/private/mb/ prefix.
     */
    private String resolveName(String value, String name, Adom element,
                               boolean isFullname) {
        if (value.startsWith("/")) {
            return value;
        } else {
            return "/tibco/private/mb/" + value;
        }
    }
}
