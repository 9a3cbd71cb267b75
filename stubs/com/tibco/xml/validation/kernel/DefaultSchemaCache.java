// Stand-in for the maker's schema cache: schemas by key (namespace or document id), with a
// fallback provider for keys it does not hold.
package com.tibco.xml.validation.kernel;

import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.channel.SchemaModelProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultSchemaCache implements SchemaModelProvider {

    private final Map<String, SmSchema> schemas = new LinkedHashMap<String, SmSchema>();
    private SchemaModelProvider fallback;

    public synchronized SmSchema getSchema(String key) {
        SmSchema schema = schemas.get(key);
        if (schema == null && fallback != null) {
            schema = fallback.getSchema(key);
        }
        return schema;
    }

    public synchronized void putSchema(String key, SmSchema schema) {
        schemas.put(key, schema);
    }

    public synchronized void setSchemaModelProvider(SchemaModelProvider provider) {
        fallback = provider;
    }

    /** The schemas held (not those of the fallback). */
    public synchronized Iterator getAllSchemas() {
        return new ArrayList<SmSchema>(schemas.values()).iterator();
    }
}
