// Stand-in for the maker's validation factory: empty schema maps and validators over a reader.
package com.tibco.xml.validation;

import com.tibco.xml.schema.impl.DefaultSchemaSpace;
import com.tibco.xml.validation.impl.SchemaMapImpl;

import org.xml.sax.XMLReader;

public class ValidationFactory {

    public static SchemaMap createSchemaMap() {
        return new SchemaMapImpl(new DefaultSchemaSpace());
    }

    public static XMLValidator createValidator(XMLReader reader) {
        return new XMLValidator(reader);
    }
}
