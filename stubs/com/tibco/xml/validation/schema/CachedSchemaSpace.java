// Stand-in for the maker's cached schema space: a schema space kept for reuse by validation.
package com.tibco.xml.validation.schema;

import com.tibco.xml.schema.impl.DefaultSchemaSpace;

public class CachedSchemaSpace extends DefaultSchemaSpace {
}
