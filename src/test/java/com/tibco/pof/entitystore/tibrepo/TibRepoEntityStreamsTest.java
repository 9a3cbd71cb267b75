/*
 * Writes two maps into one association and reads each back by its own name. A key mapped to null
 * must come back only in the map that held it, neither lost nor mixed into the other map, even
 * though both maps share the key a.
 */
package com.tibco.pof.entitystore.tibrepo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tibco.infra.repository.Assoc;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Entity fields written into one association and read back from it. */
class TibRepoEntityStreamsTest {

    @Test
    void eachMapKeepsItsOwnNullValuedKeys() throws Exception {
        Assoc a = new Assoc();
        Map<String, String> m1 = new HashMap<>(), m2 = new HashMap<>();
        m1.put("a", null); m1.put("b", "1"); m2.put("a", "2"); m2.put("c", null);
        TibRepoEntityOutputStream out = new TibRepoEntityOutputStream(a, null);
        out.writeMap("m1", m1);
        out.writeMap("m2", m2);
        TibRepoEntityInputStream in = new TibRepoEntityInputStream(a, null, null);
        assertEquals(m1, in.readMap("m1", null, HashMap.class));
        assertEquals(m2, in.readMap("m2", null, HashMap.class));
    }
}
