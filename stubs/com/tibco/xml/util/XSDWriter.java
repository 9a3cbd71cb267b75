// Stand-in for the maker's XSD writer: writes a schema out as an XSD document, with the form
// defaults given as properties and an xs:import for each imported namespace it does not declare.
package com.tibco.xml.util;

import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.impl.XsdSchema;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XSDWriter {

    public static final String QUALIFIED_ATTRIBUTE_FORM = "com.tibco.xml.util.XSDWriter.Qualified-attributeFormDefault";
    public static final String QUALIFIED_ELEMENT_FORM = "com.tibco.xml.util.XSDWriter.Qualified-elementFormDefault";

    private static final Pattern SCHEMA_START = Pattern.compile("<((?:[A-Za-z_][\\w.-]*:)?)schema\\b([^>]*?)(/?)>");

    private final Map<String, Boolean> properties = new HashMap<String, Boolean>();

    public void setProperty(String name, Boolean value) {
        properties.put(name, value);
    }

    public void write(SmSchema schema, Writer out, Collection importedNamespaces) throws IOException {
        if (!(schema instanceof XsdSchema)) {
            throw new IOException("no XSD text for " + schema);
        }
        StringWriter text = new StringWriter();
        Reader in = ((XsdSchema) schema).getText();
        try {
            char[] buf = new char[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                text.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        String xsd = text.toString();
        Matcher m = SCHEMA_START.matcher(xsd);
        if (m.find()) {
            String prefix = m.group(1);
            String attrs = form(form(m.group(2), "elementFormDefault", QUALIFIED_ELEMENT_FORM), "attributeFormDefault",
                    QUALIFIED_ATTRIBUTE_FORM);
            StringBuilder imports = new StringBuilder();
            if (importedNamespaces != null) {
                for (Object ns : importedNamespaces) {
                    if (!Pattern.compile("<" + Pattern.quote(prefix) + "import[^>]*namespace=[\"']" + Pattern.quote(ns.toString()) + "[\"']")
                            .matcher(xsd).find()) {
                        imports.append("\n  <").append(prefix).append("import namespace=\"").append(ns).append("\"/>");
                    }
                }
            }
            String start = "<" + prefix + "schema" + attrs + ">";
            String rest = xsd.substring(m.end());
            if (m.group(3).length() > 0) {
                rest = "\n</" + prefix + "schema>" + rest;
            }
            xsd = xsd.substring(0, m.start()) + start + imports + rest;
        }
        out.write(xsd);
    }

    /** Sets the attribute from the property when the property is given. */
    private String form(String attrs, String attr, String property) {
        Boolean qualified = properties.get(property);
        if (qualified == null) {
            return attrs;
        }
        String value = qualified.booleanValue() ? "qualified" : "unqualified";
        Matcher m = Pattern.compile("\\s" + attr + "\\s*=\\s*([\"'])[^\"']*\\1").matcher(attrs);
        return m.find() ? attrs.substring(0, m.start()) + " " + attr + "=\"" + value + "\"" + attrs.substring(m.end())
                : attrs + " " + attr + "=\"" + value + "\"";
    }
}
