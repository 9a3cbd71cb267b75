/*
 * Builds a RuleCacheEntry for one instance whose policy domain is read from a proxy RepoContext.
 * That proxy answers getAllResources with the given resource strings and returns null for every
 * other method. An anonymous RepoContextPool always hands out this context and records each one
 * returned. The tests reserve, lock and roll back rules on the nodes "proj", "proj2" and
 * "proj/sub", which checks that rules below a node are matched by path and not by name prefix. The
 * last test counts how often the context goes back to the pool.
 */
package com.tibco.repo.secure;

import static org.junit.jupiter.api.Assertions.*;

import com.tibco.infra.repository.RepoSecurityRuleLockedException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The rule cache of one instance, read from a policy domain that a stand-in context answers with
 * the given resources.
 */
class RuleCacheEntryTest {

    /**
     * Passed to the constructor and to every call on the entry, so all rules belong to one
     * instance.
     */
    private static final String INSTANCE = "tibcr@srv@inst";

    /**
     * JUnit makes a new test object for each method, so this list starts empty in every test.
     */
    private final List<RepoContext> returned = new ArrayList<>();

    private RuleCacheEntry entry(String... resources) throws Exception {
        RepoContext context = (RepoContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {RepoContext.class}, (p, m, a) -> m.getName().equals("getAllResources") ? resources : null);
        // Only the two overridden methods are used: taking a context always returns the proxy, and
        // returning one appends it to the list.
        RepoContextPool pool = new RepoContextPool(new Properties(), 0) {
            @Override
            public RepoContext getRepoContext(String instance, String name, String password) {
                return context;
            }

            @Override
            public void returnRepoContext(RepoContext instance) {
                returned.add(instance);
            }
        };
        RuleCacheEntry entry = new RuleCacheEntry(INSTANCE, "admin", pool);
        // Reads the rules when the entry is built, with the last flag false, so each test starts
        // from the given resources only.
        entry.readPolicyDomain(INSTANCE, null, null, false);
        return entry;
    }

    @Test
    void aNewReadRuleTakesOverTheRulesBelowItsNodeButNotASiblingsWithTheSamePrefix() throws Exception {
        RuleCacheEntry entry = entry("|Read");
        // The resource "|Read" yields a rule on the root, found with the empty path.
        Rule root = entry.findRule(INSTANCE, "", "|Read");
        entry.reserveSpecificRule(INSTANCE, "proj2", new Rule[] {root, null}, "alice", "|Read");
        entry.reserveSpecificRule(INSTANCE, "proj/sub", new Rule[] {root, null}, "alice", "|Read");
        // "proj" is reserved last, after the nodes that lie near it.
        entry.reserveSpecificRule(INSTANCE, "proj", new Rule[] {root, null}, "alice", "|Read");
        // "proj2" only starts with "proj" and is not below it, so its previous rule stays the
        // root.
        assertSame(root, entry.findRule(INSTANCE, "proj2", "|Read").getPreviousRule());
        // "proj/sub" lies below "proj", so the new rule on "proj" becomes its previous rule.
        assertSame(entry.findRule(INSTANCE, "proj", "|Read"), entry.findRule(INSTANCE, "proj/sub", "|Read").getPreviousRule());
    }

    @Test
    void lockingAndCollectingTheRulesBelowANodePassOverASiblingWithTheSamePrefix() throws Exception {
        RuleCacheEntry entry = entry("|Read");
        Rule root = entry.findRule(INSTANCE, "", "|Read");
        entry.reserveSpecificRule(INSTANCE, "proj2", new Rule[] {root, null}, "alice", "|Read");
        entry.reserveSpecificRule(INSTANCE, "proj/sub", new Rule[] {root, null}, "bob", "|Read");
        // Locks for bob the rules below "proj". These exist only on "proj/sub" and "proj2", and
        // only the first lies below "proj".
        entry.lockAllChildrenRules(INSTANCE, "proj", new Rule[] {root, null}, "bob", new Vector());
        // Exactly one rule, the one on "proj/sub", is locked below "proj".
        assertArrayEquals(new Rule[] {entry.findRule(INSTANCE, "proj/sub", "|Read")},
            entry.findAllChildrenRulesLocked(INSTANCE, "proj", root, "bob"));
    }

    @Test
    void rollingBackAReservationRefusedForALockedParentRemovesTheNewRule() throws Exception {
        RuleCacheEntry entry = entry("|Read");
        Rule root = entry.findRule(INSTANCE, "", "|Read");
        // bob's lock on the root makes alice's reservation below it fail.
        entry.lockSpecificRule(INSTANCE, "", "bob", "|Read", new Vector());
        assertThrows(RepoSecurityRuleLockedException.class,
            () -> entry.reserveSpecificRule(INSTANCE, "proj", new Rule[] {root, null}, "alice", "|Read"));
        // Rolls back everything alice started, including the rule the refused reservation had
        // already added.
        entry.rollbackSecurity(INSTANCE, "alice");
        assertNull(entry.findRule(INSTANCE, "proj", "|Read"));
    }

    @Test
    void readingThePolicyDomainWithoutMergingReturnsTheContextToThePool() throws Exception {
        entry("|Read", "proj/|Read");
        // Two resources are read, but the context is taken and returned only once.
        assertEquals(1, returned.size());
    }
}
