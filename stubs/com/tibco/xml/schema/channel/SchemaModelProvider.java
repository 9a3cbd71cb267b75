// Stand-in for the maker's schema channel: hands out schemas by target namespace.
package com.tibco.xml.schema.channel;

import com.tibco.xml.schema.SmSchema;

public interface SchemaModelProvider {

    SmSchema getSchema(String namespace);
}
