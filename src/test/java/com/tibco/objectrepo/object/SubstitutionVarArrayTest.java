/*
 * Tests SubstitutionVarArray, which holds variables under slash-separated names and groups them by
 * the part of the name before the last slash. The tests check group listing, lookup and removal by
 * prefix, and replacement by name.
 */
package com.tibco.objectrepo.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SubstitutionVarArrayTest {

    static List<String> names(SubstitutionVariable[] vars) {
        return Arrays.stream(vars).map(SubstitutionVariable::getName).toList();
    }

    @Test
    void groupsFollowTheNamePaths() {
        SubstitutionVarArray a = new SubstitutionVarArray();
        for (String n : new String[] {"X", "a/Y", "a/b/Z", "ab/W"}) {
            // Each variable's group is its name up to and including the last slash, with "/" for a
            // name that has no slash.
            a.put(new SubstitutionVariable(n, "v", 1L), true);
        }
        assertEquals(List.of("/", "a/", "a/b/", "ab/"), List.copyOf(a.getPrefixList()));
        assertEquals(List.of("X"), names(a.getByPrefix("/", false)));
        // An empty prefix selects the same root group as "/".
        assertEquals(List.of("X"), names(a.getByPrefix("", false)));
        assertEquals(List.of("a/Y"), names(a.getByPrefix("a/", false)));
        // With recursive true, "a" takes in a/ and a/b/ but not ab/, so prefixes match whole path
        // segments and not raw characters.
        assertEquals(List.of("a/Y", "a/b/Z"), names(a.getByPrefix("a", true)));
        assertEquals(4, a.getByPrefix(null, true).length);

        // a group's file location names the group too
        a.removeByPrefix("/tmp/p/defaultVars/a/", false);
        assertEquals(List.of("X", "a/b/Z", "ab/W"), names(a.getArray()));
    }

    @Test
    void putReplacesByNameAndReturnsTheReplaced() {
        SubstitutionVarArray a = new SubstitutionVarArray();
        SubstitutionVariable first = new SubstitutionVariable("X", "1", 5L);
        a.put(first, true);
        SubstitutionVariable second = new SubstitutionVariable("X", "2", 9L);
        // put returns the variable it replaced; with false, the stored variable takes the new
        // value "2" but keeps the first one's mod time 5 instead of 9.
        assertSame(first, a.put(second, false));
        assertEquals("2", a.findName("X").getValue());
        assertEquals(5L, a.findName("X").getModTime());
        assertSame(second, a.remove("X"));
        assertEquals(0, a.getCount());
    }
}
