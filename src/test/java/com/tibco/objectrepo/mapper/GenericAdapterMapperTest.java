package com.tibco.objectrepo.mapper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.infra.repository.Assoc;
import com.tibco.xml.util.SXE;

import java.io.StringWriter;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class GenericAdapterMapperTest {

    /** An element whose application schema has none for its tag still writes its content. */
    @Test
    void writeOtherWithoutSchemaWritesTheContent() {
        GenericAdapterMapper mapper = new GenericAdapterMapper();
        mapper.setAppNamespace("urn:app");
        mapper.mAppTable = new HashMap();
        mapper.mAppTable.put("other", "<none>");
        Assoc assoc = new Assoc();
        assoc.put("child", "text");
        StringWriter out = new StringWriter();
        SXE sxe = new SXE(out);
        mapper.writeOther(sxe, assoc, "other", null, null);
        // The writer is flushed so the written text reaches the StringWriter before it is read.
        sxe.flush();
        assertTrue(out.toString().contains("<child>text</child>"), out.toString());
    }
}
