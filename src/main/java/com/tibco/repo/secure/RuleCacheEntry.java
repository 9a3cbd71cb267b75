/*
 * Keeps, for each repository instance, a table of security rules keyed by strings such as
 * "a/b/|Read" and tracks which locker holds each rule during a change. readPolicyDomain fills an
 * instance's table from a repo context taken from the pool. The node-cache methods give every
 * valid node an effective read and write rule and link the rules into previous/following chains.
 * The lookup methods walk path prefixes. The lock, reserve and remove methods mark rules while a
 * transaction edits them, and commit, rollback and reconstruct finish that work. The outer table's
 * monitor is held only while an instance's inner table is fetched, and the inner table is locked
 * for every read or change of its rules.
 */
package com.tibco.repo.secure;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.RepoSecurityRuleExistsException;
import com.tibco.infra.repository.RepoSecurityRuleLockedException;
import com.tibco.infra.repository.RepoSecurityRuleNotFoundException;
import com.tibco.repo.Node;
import com.tibco.repo.NodeCache;
import com.tibco.repo.RepoLog;
import com.tibco.repo.RepoMessageBundle;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The instanceName and userName given at construction are used only when a context is drawn from
 * the pool. The instanceName argument of each method picks which inner rule table is used.
 */
public class RuleCacheEntry {
    /**
     * Maps an instance name to a Hashtable from rule key to Rule. A key is a path ending in '/'
     * followed by the priv, for example "a/b/|Write", and a root rule's key is the bare priv such
     * as "|Read".
     */
    private Hashtable ruleTable;

    /**
     * Supplies the RepoContext used by readPolicyDomain. Each context drawn from it is handed back
     * once the read is finished.
     */
    private RepoContextPool contextPool;

    private final String instanceName;

    private final String userName;

    /**
     * Starts with an empty table, so every other method fails or returns nothing for an instance
     * until readPolicyDomain has loaded it.
     */
    RuleCacheEntry(String instanceName, String userName,
            RepoContextPool contextPool) throws RepoSecurityException {
        this.contextPool = contextPool;
        this.instanceName = instanceName;
        this.userName = userName;
        this.ruleTable = new Hashtable();

    }

    /**
     * Loads the full rule set of one instance and replaces that instance's inner table. If
     * mergeResources is set, the given resources that the domain lacks are written back through
     * addACL before the final read. The new table is installed only after the empty-domain check
     * and the root-read check pass, so a failed load leaves any earlier table in place.
     */
    void readPolicyDomain(String instanceName, String[] resources,
            String resType, boolean mergeResources) throws RepoSecurityException {

        if ((instanceName == null) || ("".equals(instanceName)))
            throw new RepoSecurityException("Should specify instanceName");
        RepoLog.verbose("Inside RuleCacheEntry.readPolicyDomain("
                + instanceName + ")");

        // The argument selects the domain to read, while the fields fixed at construction are also
        // passed to the pool. The open failure below returns this context itself, because the
        // later finally blocks are not reached on that path.
        RepoContext rc = contextPool.getRepoContext(instanceName,
                this.instanceName, this.userName);

        String[] dbResources;
        try{
            rc.openManagement();
            dbResources = rc.getAllResources();
        }catch (RepoSecurityException reposecexp) {
            contextPool.returnRepoContext(rc);
            RepoLog.warning(RepoMessageBundle.getMessage("AEREPO-200045",
                    instanceName, reposecexp.getMessage()));
            // The cause is not attached here, unlike the merge failure below, so only the logged
            // message keeps the original reason.
            throw new RepoSecurityException("Can not read policy domain for instance "
                    + instanceName);
        }
        
        // Merging writes only when resources is non-empty. With null or an empty array nothing is
        // written and the first read stands.
        if (mergeResources) {
            try{
                if ((resources != null) && (resources.length > 0)) {
                    // The domain came back empty, so the policy instance is set up again and every
                    // given resource goes into one addACL call as a tab-separated list with a
                    // trailing tab. For example, {"|Read", "a/|Write"} becomes
                    // "|Read\ta/|Write\t".
                    if ((dbResources == null) || (dbResources.length == 0)){
                        //no rules left, redeploy the archive
                        rc.initSecurityPolicyInstance(instanceName, resType);
                        StringBuffer list = new StringBuffer();
                        for (int i = 0; i < resources.length; i++) {
                            list.append(resources[i]);
                            list.append('\t');
                            RepoLog.info(RepoMessageBundle.getMessage("AEREPO-300050", resources[i], instanceName));
                        }
                        rc.addACL(list.toString(), new String[0],new String[0]);
                    }else{
                        //merge the given resources with policy domain
                        StringBuffer list = new StringBuffer();
                        // Each resource is compared with every stored one by string equality. For
                        // example, resources {"|Read", "x/|Read"} against stored {"|Read"} produce
                        // the list "x/|Read\t".
                        for (int i = 0; i < resources.length; i++) {
                            boolean foundit = false;
                            for (int j = 0; j < dbResources.length; j++) {
                                if (resources[i].equals(dbResources[j])) {
                                    foundit = true;
                                    break;
                                }
                            }
                            if (!foundit) {
                                list.append(resources[i]);
                                list.append('\t');
                                RepoLog.info(RepoMessageBundle.getMessage("AEREPO-300050", resources[i], instanceName));
                            }
                        }
                        // addACL is skipped when every given resource already exists, so an
                        // unchanged domain causes no write.
                        if (list.length() > 0)
                            rc.addACL(list.toString(), new String[0],new String[0]);
                    }
                    // now we need to read again
                    dbResources = rc.getAllResources();
                }
            } catch (RepoSecurityException reposecexp) {
                // Covers failures from initSecurityPolicyInstance, addACL and the second read. The
                // original exception is kept as the cause, and the finally block still returns the
                // context.
                RepoLog.warning(RepoMessageBundle.getMessage(
                        "AEREPO-200057", instanceName, reposecexp.getMessage()));
                throw new RepoSecurityException("Can not read policy domain for instance "
                        + instanceName, reposecexp);
            }
            finally {
                contextPool.returnRepoContext(rc);
            }
        }else{
            // Without merging, an empty domain gets one retry after a 3 second wait before the
            // empty case is reported below. The context is returned here too, on every path.
            try {
                if ((dbResources == null) || (dbResources.length == 0)){
                    //wait for sometime and retry, 3 seconds now
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        //do nothing here
                    }
                    // The management session is opened again before the second read on the same
                    // pooled context.
                    rc.openManagement();
                    dbResources = rc.getAllResources();
               }
            }
            finally {
                contextPool.returnRepoContext(rc);
            }
        }

        // The domain can still be empty here after the merge or the retry. Throwing at this point
        // leaves any earlier table for this instance untouched.
        if ((dbResources == null) || (dbResources.length == 0))
            throw new RepoSecurityException(
                    "No rules defined in policy domain for instance " + instanceName);

        // Each stored resource string becomes a committed rule (not new, no locker) keyed by that
        // same string. If a string is listed twice, the later Rule replaces the earlier one.
        Hashtable newInstanceRules = new Hashtable(dbResources.length);
        for (int i = 0; i < dbResources.length; i++) {
            Rule r = Rule.createRule(dbResources[i], false, null);
            newInstanceRules.put(dbResources[i], r);
        }

        // The search for '@' starts at index 6, the length of the literal. For example,
        // "tibcr@x@y" gives pos 7 and "tibcr@x" gives -1, so only names with an '@' after the
        // sixth character must contain a root "|Read" rule.
        int pos = instanceName.indexOf('@', "tibcr@"  == null ? 0 : "tibcr@".length());
        if (pos != -1 && newInstanceRules.get("|Read") == null) {
            // validate the root rule exists or not
            newInstanceRules.clear();
            newInstanceRules = null;
            throw new RepoSecurityException("Need read rule at least for root node in the domain for instance "
                    + instanceName);
        }

        // The inner table is swapped in one put under the outer lock. Node caches keep the Rule
        // objects they were linked to until one of the rebuild methods runs.
        synchronized (ruleTable) {
            ruleTable.put(instanceName, newInstanceRules);
        }
        return;
    }

    /**
     * Returns the key of the deepest rule of the given priv found on the prefixes of path, then
     * the root rule. If none exists it returns null for "|Write" and throws for "|Read". For
     * example, path "a/b/c" with only "a/|Read" and "|Read" present tries "a/b/c/|Read" and
     * "a/b/|Read", then returns "a/|Read". priv is compared by reference with the literals, so
     * callers must pass those constants; any other value throws.
     */
    String findLongestRule(String instanceName, String path, String priv)
            throws RepoSecurityException {

        if ((instanceName == null) || ("".equals(instanceName)))
            throw new RepoSecurityException("Should specify non-empty instance name");

        // Empty segments are dropped, so "/a//b/" yields the tokens a and b and is matched like
        // "a/b".
        StringTokenizer st = new StringTokenizer(path, "/");
        Hashtable rules;
        synchronized (ruleTable) {
            rules = (Hashtable) ruleTable.get(instanceName);
        }
        if (rules == null)
            throw new RepoSecurityException("Can not find policy domain for instance "
                    + instanceName);

        int totalTokens = st.countTokens();
        String[] tokens = new String[totalTokens];
        for (int i = 0; i < totalTokens; i++) {
            tokens[i] = st.nextToken();
        }

        // validate the priv type
        synchronized (rules) {
            // Prefixes are tried from the longest down, so the first hit is the most specific
            // rule.
            if ("|Write" == priv) {
                for (int i = totalTokens - 1; i >= 0; i--) {
                    StringBuffer ruleName = new StringBuffer();
                    for (int j = 0; j <= i; j++) {
                        ruleName.append(tokens[j] + '/');
                    }

                    // With tokens [a, b] and i = 1 the key built is "a/b/|Write"; with i = 0 it is
                    // "a/|Write".
                    String rule = new String(ruleName.toString() + "|Write");
                    Rule r = (Rule) rules.get(rule);
                    if (r != null) {
                        return rule;
                    }
                }
                // Only the bare "|Write" key stands for the root, since a root rule has no path
                // part.
                String rootRule = new String("|Write");
                Rule wr = (Rule) rules.get(rootRule);
                if (wr != null) {
                    return rootRule;
                } else
                    return null;
            } else if ("|Read" == priv) {
                for (int i = totalTokens - 1; i >= 0; i--) {
                    StringBuffer ruleName = new StringBuffer();
                    for (int j = 0; j <= i; j++) {
                        ruleName.append(tokens[j] + '/');
                    }

                    String rule = new String(ruleName.toString() + "|Read");
                    Rule r = (Rule) rules.get(rule);
                    if (r != null) {
                        return rule;
                    }
                }
                String rootRule = new String("|Read");
                Rule rr = (Rule) rules.get(rootRule);
                if (rr != null) {
                    return rootRule;
                }
            }
        }
        // Reached when no read rule exists at any level, including the root, or when priv is
        // neither literal.
        throw new RepoSecurityException("Can not find rule matched to " + path);
    }

    /**
     * Adds a rule to the instance's table only. It is not linked into any chain or node, and it
     * returns the new Rule. The key is priv when parentRuleName is empty, otherwise "a/b" plus '/'
     * plus priv, for example "a/b/|Read". An existing key is rejected instead of replaced.
     */
    Rule addRuleOnlyToEntry(String instanceName, String parentRuleName,
            String priv, boolean isNew, String user) throws RepoSecurityException {
        if ((instanceName == null) || ("".equals(instanceName)))
            throw new RepoSecurityException("Invalid instanceName");

        String ruleKey;
        if ("".equals(parentRuleName)) {
            ruleKey = priv;
        } else{
            ruleKey = parentRuleName + '/' + priv;
        }

        Hashtable rules;
        synchronized (ruleTable) {
            rules = (Hashtable) ruleTable.get(instanceName);
        }
        if (rules == null) {
            throw new RepoSecurityException("No rules for instance " + instanceName);
        }

        synchronized (rules) {
            Rule r = (Rule) rules.get(ruleKey);
            if (r != null) {
                throw new RepoSecurityException("Can not add existing rule " + ruleKey);
            }
            else {
                Rule newRule = Rule.createRule(ruleKey, isNew, user);
                rules.put(ruleKey, newRule);
                return newRule;
            }
        }
    }

    /**
     * If the rule already exists, only its cached ACL is cleared. Otherwise a committed rule is
     * added. Unless isCachePoison is set, the whole node tree is then rebuilt and the custom rules
     * are linked again, keeping existing chains. With isCachePoison the node cache may be null,
     * and the new rule sits in the table unlinked.
     */
    void tryAddRule(String instanceName, String parentRuleName,
            String priv, NodeCache nodeCache, boolean isCachePoison) throws RepoSecurityException {
        if ((instanceName == null) || ("".equals(instanceName)))
            throw new RepoSecurityException("Invalid instanceName");

        if (nodeCache == null && !isCachePoison)
            throw new RepoSecurityException("Invalid node cache");

        String ruleKey;
        if ("".equals(parentRuleName)) {
            ruleKey = priv;
        } else{
            ruleKey = parentRuleName + '/' + priv;
        }

        Hashtable rules;
        synchronized (ruleTable) {
            rules = (Hashtable) ruleTable.get(instanceName);
        }
        if (rules == null) {
            throw new RepoSecurityException("No rules for instance " + instanceName);
        }

        synchronized (rules) {
            Rule r = (Rule) rules.get(ruleKey);
            if (r != null) {
                // do nothing , just clear the cached acl
                r.clearCache();
                return;
            }
            else {
                Rule newRule = Rule.createRule(ruleKey, false, null);
                rules.put(ruleKey, newRule);
                if (!isCachePoison) { //not poison the cache, then just commit the security cache
                    // Node 0 is passed as its own parent, so its fresh two slots (0 read, 1 write)
                    // start null and are filled only by its own bare "|Read" and "|Write" rules.
                    nodeCache.get(0).rules = new Rule[2];
                    // The last argument true skips setNullRuleChain, so the chains already built
                    // are extended rather than cut.
                    addSecurityRuleToNodeCache(rules, nodeCache.get(0), nodeCache.get(0), "", false, true);
                    linkRulesToNodes(rules, nodeCache, false, true);
                }
            }
        }

    }

    /**
     * Clears the cached ACL of one existing rule. A missing key returns without error.
     */
    void clearACLCache(String instanceName, String parentRuleName,
            String priv, NodeCache nodeCache, boolean isCachePoison) throws RepoSecurityException {
        if ((instanceName == null) || ("".equals(instanceName)))
            throw new RepoSecurityException("Invalid instanceName");

        if (nodeCache == null && !isCachePoison)
            throw new RepoSecurityException("Invalid node cache");

        String ruleKey;
        if ("".equals(parentRuleName)) {
            ruleKey = priv;
        } else{
            ruleKey = parentRuleName + '/' + priv;
        }

        Hashtable rules;
        synchronized (ruleTable) {
            rules = (Hashtable) ruleTable.get(instanceName);
        }
        if (rules == null) {
            throw new RepoSecurityException("No rules for instance " + instanceName);
        }

        synchronized (rules) {
            Rule r = (Rule) rules.get(ruleKey);
            if (r != null) {
                // clear the cached acl
                r.clearCache();
                return;
            }
        }

    }

    /**
     * Full rebuild of one instance. The root's pair is reset, the tree walk assigns read and write
     * rules and nulls their chains first (last flag false), custom rules are linked, and rules
     * whose node is gone are pruned. Any failure, including a RepoSecurityException from the walk,
     * comes back as a new RepoSecurityException carrying only the message.
     */
    void addSecurityRuleToNodeCache(String instanceName,
            NodeCache nodeCache) throws RepoSecurityException {

        if ((instanceName == null) || ("".equals(instanceName)))
            throw new RepoSecurityException("Invalid instanceName");

        if (nodeCache == null)
            throw new RepoSecurityException("Invalid node cache");

        Hashtable rules;
        synchronized (ruleTable) {
            rules = (Hashtable) ruleTable.get(instanceName);
        }
        if (rules == null) {
            throw new RepoSecurityException("No rules for instance " + instanceName);
        }

        try {
            synchronized (rules) {
                nodeCache.get(0).rules = new Rule[2];
                addSecurityRuleToNodeCache(rules, nodeCache.get(0), nodeCache.get(0), "", false, false);
                // loop the rules to assign corresponding rules to nodes
                linkRulesToNodes(rules, nodeCache, false, false);
                //clean the hole rules whose corresponding node is deleted or unavailable in cache
                //we should only keep the rules which are used somewhere, but these well known security rules
                Iterator it = rules.values().iterator();
                while(it.hasNext()){
                    Rule r = (Rule)it.next();
                    // Rules with these two privs stay in the table whether or not a node matches
                    // them.
                    if (r.getPriv().equals("|Repo_Instance_ADMIN")
                            || r.getPriv().equals("|Repo_Instance_GLOBAL_VAR")) {
                        continue;
                    }

                    // A rule string "a/b" is looked up as node "/a/b". Rules with a null rule
                    // string are dropped as well.
                    if (r.getRuleString() == null
                            || nodeCache.get(new GlobalName("/" + r.getRuleString())) == null) {
                        // Removing through the values view's iterator removes the mapping from the
                        // Hashtable itself.
                        it.remove();
                    }
                }
            }
        }
        catch (Exception e) {
            throw new RepoSecurityException("Exception when initialization :"
                    + e.getMessage());
        }

    }

    /**
     * For each custom rule that is committed or unlocked, the rule is appended after its node's
     * read/write pair and chained under the node's effective read rule. Each node must already
     * have its two slots from the tree walk, otherwise this throws. If poisonRuleCache is set,
     * each linked rule's cache is also cleared.
     */
    private void linkRulesToNodes(Hashtable rules, NodeCache nodeCache,
            boolean poisonRuleCache, boolean returnErrIfRuleChainExisting) throws RepoSecurityException {
        Enumeration allRules = rules.elements();
        while (allRules.hasMoreElements()) {
            Rule r = (Rule) allRules.nextElement();
            // Only rules that are newly created and still locked are skipped, so a transaction's
            // uncommitted custom rule stays off the nodes.
            if (r != null && r.isCustomRule() && (!r.mIsNewlyCreated || r.mLocker == null)) {
                if(!returnErrIfRuleChainExisting){
                    // destory the rule chain cause the linkage will be rebuilt later
                    r.setNullRuleChain();
                }
                Node node = nodeCache.get(new GlobalName("/" + r.getRuleString()));
                if (node == null) {
                    throw new RepoSecurityException(
                        "Node is not existing for security rule "
                                + r.getRuleString() + " with privilege "
                                + r.getPriv());
                }

                if (node.rules == null || node.rules.length < 2) {
                    throw new RepoSecurityException(
                            "Node does not have associated security rules"
                                    + new GlobalName("/" + r.getRuleString()));
                }

                // The array grows by one per rule, so a node with two custom rules ends as [read,
                // write, c1, c2]. The rebuild callers reset every node to two slots first, so
                // calling this again without that walk would append the same rules once more.
                Rule[] tempArray = new Rule[node.rules.length + 1];
                for (int i = 0; i < node.rules.length; i++) {
                    tempArray[i] = node.rules[i];
                }

                tempArray[node.rules.length] = r;
                // The custom rule's previous rule is the node's effective read rule, whether that
                // rule is inherited or the node's own.
                r.setPreviousRule(tempArray[0]);
                if (tempArray[0] == null) {
                    throw new RepoSecurityException(
                            "Read rule is not set properly");
                }
                tempArray[0].addFollowingRule(r);
                node.rules = tempArray;

                if (poisonRuleCache) {
                    r.clearCache();
                }
            }
        }
    }

    /**
     * Walks the tree depth-first. Each undeleted, valid node gets slot 0 set to its own committed
     * read rule or its parent's, and slot 1 set to its own write rule or its parent's. An own read
     * rule is chained under the parent's read rule, and an own write rule under the node's read
     * rule. Deleted or invalid nodes and their subtrees are skipped and keep whatever rules array
     * they had. The caller must have given node a two-slot array.
     */
    void addSecurityRuleToNodeCache(Hashtable rules, Node parentNode,
            Node node, String parentPath, boolean poisonRuleCache,
            boolean returnErrIfRuleChainExisting) throws RepoSecurityException {
        if (parentNode == null || node == null)
            throw new RepoSecurityException(
                    "Node to add security rule on should not be null");

        if (!node.deleted && node.valid) {
            // recursive adding rules to Node, child node inherits rule from
            // parent node
            String path = parentPath
                    + ("/".equals(node.name) ? "" : node.name + '/');
            // The value under a read key is cast to ReadRule, so any other type there raises
            // ClassCastException.
            ReadRule r = (ReadRule) rules.get(path + "|Read");
            // if the rule is newly created and under an updating transaction, then
            // might be the rule is confilicting, only consider committed rule
            if (r != null && r.mIsNewlyCreated && r.mLocker != null) {
                r = null;
            }

            // now go ahead to handle read rule
            if (r == null) {
                // At the root, where parent and node are the same, a missing root read rule leaves
                // this slot null. A child that has its own read rule then fails the instanceof
                // test below.
                node.rules[0] = parentNode.rules[0];
            } else {
                //in case of node caching dead lock.
                if(!returnErrIfRuleChainExisting){
                    // destory the rule chain cause the linkage will be rebuilt later
                    r.setNullRuleChain();
                }

                if (poisonRuleCache) {
                    r.clearCache();
                }
                node.rules[0] = r;

                // Only a ReadRule can be the previous rule of a read rule. Otherwise the walk
                // stops with an exception after a warning.
                if (parentNode.rules[0] instanceof ReadRule) {
                    r.setPreviousRule(parentNode.rules[0]);
                }
                else {
                    RepoLog.warning(RepoMessageBundle.getMessage(
                            "AEREPO-200046"));
                    throw new RepoSecurityException("Invalid type of parent rule");
                }
                if (parentNode.rules[0] == null) {
                    throw new RepoSecurityException(
                            "Parent rule is not set properly");
                }
                // Linking is skipped in one case only: the root's own "|Read" rule with the root
                // as its parent. There parentNode.rules[0] was just set to r, so r would become
                // its own follower.
                if (!("".equals(r.getRuleString())) || !(r.getPriv() == "|Read")
                        || !("".equals(parentNode.rules[0].getRuleString()))
                        || !(parentNode.rules[0].getPriv() == "|Read")) {
                    parentNode.rules[0].addFollowingRule(r);
                }
            }

            // Same cast rule as the read key: a write key must map to a WriteRule.
            WriteRule w = (WriteRule) rules.get(path + "|Write");
            // if the rule is newly created and under an updating transaction, then
            // might be the rule is confilicting, only consider committed rule
            if (w != null && w.mIsNewlyCreated && w.mLocker != null) {
                w = null;
            }

            // Now go ahead to handle write rule
            if (w == null) {
                // Without an own committed write rule the node inherits its parent's, which is
                // null at the root if no root "|Write" exists.
                node.rules[1] = parentNode.rules[1];
            }
            else {
                //in case of node caching dead lock.
                if(!returnErrIfRuleChainExisting){
                    w.setNullRuleChain();
                }

                if (poisonRuleCache) {
                    w.clearCache();
                }
                node.rules[1] = w;

                // Now add the rule into locator.
                if (node.rules[0] instanceof ReadRule) {
                    w.setPreviousRule(node.rules[0]);
                }
                else {
                    RepoLog.warning(RepoMessageBundle.getMessage(
                            "AEREPO-200047"));
                    throw new RepoSecurityException("Invalid type of read rule");
                }
                if (node.rules[0] == null) {
                    throw new RepoSecurityException(
                            "Read rule is not set properly");
                }
                node.rules[0].addFollowingRule(w);
            }

            // go ahead to handle children of this node
            Node[] sons = node.getChildren();
            if (sons == null) {
                return;
            }
            for (int i = 0; i < sons.length && sons[i] != null; i++) {
                sons[i].rules = new Rule[2];
                addSecurityRuleToNodeCache(rules, node, sons[i], path, poisonRuleCache, returnErrIfRuleChainExisting);
            }
            return;
        } else
            return;

    }

    /**
     * Starting from aLatestRule, finds the rule whose string is ruleName, or the rules below it,
     * and requires every one of them to be locked by priv. The result is in reverse collection
     * order, so descendants come before the rule they hang from. For example, aLatestRule "" with
     * follower "a" and ruleName "a/b": "a" is a proper prefix, so r moves to "a", and then each
     * follower of "a" at or below "a/b" is collected with its subtree.
     */
    Rule[] findAllChildrenRulesLocked(String instanceName, String ruleName,
            Rule aLatestRule, String priv) throws RepoSecurityException {
        if (aLatestRule == null || !(aLatestRule instanceof ReadRule)) {
            throw new RepoSecurityException(
                    "Can not find matched read rule");
        }

        if (ruleName == null) {
            throw new RepoSecurityException(
                    "Can not lock a rule named null");
        }

        Vector lockedRules = new Vector();
        Hashtable rules;
        synchronized (ruleTable) {
            rules = (Hashtable) ruleTable.get(instanceName);
        }
        if (rules == null)
            throw new RepoSecurityException("Can not find rule for instance "
                    + instanceName);

        synchronized (rules) {
            Rule r = aLatestRule;
            boolean lockRoot = false;
            // single pass: descend at most one level of following read rules
            while (!lockRoot) {
                if (r == null)
                    throw new RepoSecurityException(
                            "Can not find parental read rule");

                // compare if this rule's string is ruleName
                if (r.getRuleString().equals(ruleName)) {
                    lockRoot = true;
                    break;
                } else {
                    // Only the first run of read-rule followers is scanned. The scan stops at a
                    // follower at or below ruleName, and r moves to a follower that is a proper
                    // ancestor, the last such one winning since ras is not refreshed.
                    Rule[] ras = r.getFollowingRules();
                    if (ras != null) {
                        for (int i = 0; i < ras.length && ras[i] != null; i++) {
                            if (!(ras[i].isReadRule())) {
                                break;
                            }

                            String strRule = ras[i].getRuleString();
                            if (strRule != null && (strRule.equals(ruleName)
                                    || strRule.startsWith(ruleName + '/'))) {
                                break;
                            }

                            if (strRule != null && ruleName.startsWith(strRule + '/')) {
                                r = ras[i];
                            }
                        }
                        // r should not be null
                    }
                    lockRoot = true;
                }
            }

            // A rule string of "" is a prefix of any ruleName, so a root start with a direct
            // follower equal to ruleName lands in the second branch and collects that follower's
            // subtree.
            String rs = r.getRuleString();
            if (rs.equals(ruleName)) {
                collectLockedRules(r, priv, lockedRules);
            } else if (ruleName.startsWith(rs)) {
                Rule[] ras = r.getFollowingRules();
                if (ras != null) {
                    for (int i = 0; i < ras.length && ras[i] != null; i++) {
                        String strRule = ras[i].getRuleString();
                        if (strRule != null && (strRule.equals(ruleName)
                                || strRule.startsWith(ruleName + '/'))) {
                            collectLockedRules(ras[i], priv, lockedRules);
                        }
                    }
                }
            } else
                throw new RepoSecurityException(
                        "Something in the itegrity of rules");
        }

        // Copies in reverse. Collected [r0, r1, r2] becomes [r2, r1, r0].
        Rule[] result = new Rule[lockedRules.size()];
        for (int i = result.length - 1; i >= 0; i--) {
            result[result.length - i - 1] = (Rule) lockedRules.elementAt(i);
        }
        lockedRules.clear();
        lockedRules = null;
        return result;
    }

    /**
     * Collects the rule and then each follower's subtree, pre-order. It throws at the first rule
     * whose locker is not priv, by reference, and what was collected so far is dropped with the
     * exception.
     */
    private void collectLockedRules(
            Rule iterator, String priv, Vector lockedRules)
            throws RepoSecurityException {
        if (iterator == null)
            return;
        if (iterator.mLocker == priv) {
            lockedRules.addElement(iterator);
        } else {
            RepoLog.warning(RepoMessageBundle.getMessage("AEREPO-200048",
                    iterator.getRuleString(), priv));
           throw new RepoSecurityException(
                    "Duplicated commit ?? the specified rule is not locked by "
                            + priv);
        }

        Rule[] ras = iterator.getFollowingRules();
        if (ras != null) {
            for (int i = 0; i < ras.length && ras[i] != null; i++) {
                collectLockedRules(ras[i], priv, lockedRules);
            }
        }
        return;
    }

    /**
     * Uses the same descent as findAllChildrenRulesLocked, but takes locks instead of checking
     * them. Slot 0 of aLatestRules must be a ReadRule, and slot 1 may be null or a WriteRule.
     * Rules this call locks are appended to the caller's rulelocked vector, so the caller can tell
     * which locks it took.
     */
    void lockAllChildrenRules(String instanceName, String ruleName,
            Rule[] aLatestRules, String priv, Vector rulelocked)
            throws RepoSecurityException {
        if ((instanceName == null) || ("".equals(instanceName)))
            throw new RepoSecurityException("Invalid instanceName");

        if (aLatestRules == null || aLatestRules.length < 2) {
            throw new RepoSecurityException(
                    "Can not find matched rules");
        }

        if (aLatestRules[0] == null || !(aLatestRules[0] instanceof ReadRule)) {
            throw new RepoSecurityException(
                    "Can not find matched read rule");
        }
        if (aLatestRules[1] != null && !(aLatestRules[1] instanceof WriteRule)) {
            throw new RepoSecurityException(
                    "Can no find matched write rule");
        }

        if (ruleName == null) {
            throw new RepoSecurityException(
                    "Can not lock a rule named null");
        }

        Hashtable rules;
        synchronized (ruleTable) {
            rules = (Hashtable) ruleTable.get(instanceName);
        }
        if (rules == null)
            throw new RepoSecurityException("Can not find rule for instance "
                    + instanceName);

        synchronized (rules) {
            Rule r = aLatestRules[0];
            boolean lockRoot = false;
            // single pass: descend at most one level of following read rules
            while (!lockRoot) {
                if (r == null)
                    throw new RepoSecurityException(
                            "Can not find parental read rule");

                // compare if this rule's string is ruleName
                if (r.getRuleString().equals(ruleName)) {
                    lockRoot = true;
                    break;
                } else {
                    // The following rules of r are scanned exactly as in
                    // findAllChildrenRulesLocked, moving r at most one level toward ruleName.
                    Rule[] ras = r.getFollowingRules();
                    if (ras != null) {
                        for (int i = 0; i < ras.length && ras[i] != null; i++) {
                            if (!(ras[i].isReadRule())) {
                                break;
                            }

                            String strRule = ras[i].getRuleString();
                            if (strRule != null && (strRule.equals(ruleName)
                                    || strRule.startsWith(ruleName + '/'))) {
                                break;
                            }

                            if (strRule != null && ruleName.startsWith(strRule + '/')) {
                                r = ras[i];
                            }
                        }
                        // r should not be null
                    }
                    lockRoot = true;
                }
            }

            // If r is ruleName itself its whole subtree is locked. If r is a prefix, only its
            // followers at or below ruleName are locked.
            String rs = r.getRuleString();
            if (rs.equals(ruleName)) {
                lockRulesRecursively(r, priv, rulelocked);
            } else if (ruleName.startsWith(rs)) {
                Rule[] ras = r.getFollowingRules();
                if (ras != null) {
                    for (int i = 0; i < ras.length && ras[i] != null; i++) {
                        String strRule = ras[i].getRuleString();
                        if (strRule != null && (strRule.equals(ruleName)
                                || strRule.startsWith(ruleName + '/'))) {
                            lockRulesRecursively(ras[i], priv, rulelocked);
                        }
                    }
                }
            } else
                throw new RepoSecurityException(
                        "Something in the itegrity of rules");
        }
    }

    /**
     * Removes the rule stored under a full key such as "a/b/|Read". Its followers are moved to its
     * previous rule, so a chain P → R → {C1, C2} becomes P → {C1, C2}. The Rule object is then
     * marked, because holders outside the table may still use it.
     */
    void removeRule(String instanceName, String lockedRule)
            throws RepoSecurityException {
        if (lockedRule == null) {
            throw new RepoSecurityException(
                    "Can not lock a rule named null");
        }

        Hashtable rules;
        synchronized (ruleTable) {
            rules = (Hashtable) ruleTable.get(instanceName);
        }
        if (rules == null)
            throw new RepoSecurityException("Can not find rule for instance "
                    + instanceName);

        synchronized (rules) {
            // The key includes the priv, unlike the rule strings compared in the descent methods.
            Rule r = (Rule) rules.get(lockedRule);

            // didn't find the rule
            if (r == null) {
                throw new RepoSecurityException("Can not find rule " + lockedRule);
            }

            Rule parent = r.getPreviousRule();
            // The previous rule is unlinked first. Moving the followers happens afterwards, so
            // they are not lost with it. A rule whose reservation was refused for a locked parent
            // was never linked, so it has no previous rule to leave.
            if (parent != null)
                parent.removeFollowingRule(r);
            Rule[] rules_s = r.getFollowingRules();
            // a rule with followers is assumed to have a parent here;
            // insert the following rules to parent
            if (rules_s != null) {
                for (int i = 0; i < rules_s.length && rules_s[i] != null; i++) {
                    rules_s[i].setPreviousRule(parent);
                    parent.addFollowingRule(rules_s[i]);

                }
            }

            // The key is removed only after relinking, so a failure in the relink leaves the rule
            // in the table.
            rules.remove(lockedRule);
            // should mark this rule is deleted because other transaction
            // may already holding point to it
            r.clearCache();

            r.mIsUnderDeletion = true;
        }
    }

    /**
     * Locks each unlocked rule in the subtree for priv and appends it to the list. Rules already
     * locked by anyone are left as they are, but their followers are still visited. A rule that
     * fails checkIntegrityOfRules stops the descent at that rule, including its followers.
     */
    private void lockRulesRecursively(
            Rule iterator, String priv, Vector lockedRules)
            throws RepoSecurityException {
        // iterator should not be null
        if (iterator == null)
            return;

        if (!iterator.checkIntegrityOfRules(priv))
            return;

        if (iterator.mLocker == null) {
            iterator.lockTheRule(priv);

            lockedRules.add(iterator);

            RepoLog.verbose("Inside RuleCacheEntry.lockingRuleRecursively"
                    + " locking rule " + iterator.getRuleString()
                    + " by user " + priv);

        }

        Rule[] ras = iterator.getFollowingRules();
        if (ras != null) {
            for (int i = 0; i < ras.length && ras[i] != null; i++) {
                lockRulesRecursively(ras[i], priv, lockedRules);
            }
        }
        return;
    }

    /**
     * Locks the single rule parentRuleName plus '/' plus resName, or resName alone when
     * parentRuleName is empty, for example "a/|Write". The rule counts as not found if it is
     * missing, invalid, or newly created by another locker.
     */
    void lockSpecificRule(String instanceName, String parentRuleName,
            String priv, String resName, Vector lockedRule)
            throws RepoSecurityException {

        if ((instanceName == null) || ("".equals(instanceName)))
            throw new RepoSecurityException("Invalid instanceName");
        if (parentRuleName == null) {
            throw new RepoSecurityException("Invalid ruleName");
        }

        boolean needToLock;
        Hashtable rules;
        synchronized (ruleTable) {
            rules = (Hashtable) ruleTable.get(instanceName);
        }
        if (rules == null) {
            throw new RepoSecurityException("Can not find rule for instance "
                    + instanceName);
        }

        Rule r;
        synchronized (rules) {
            String ruleName = ("".equals(parentRuleName) ? parentRuleName : parentRuleName + '/')
                    + resName;
            r = (Rule) rules.get(ruleName);
            // still need to double checking rule integrity cause it's possible that the rule is deleted by someone else
            if (r == null || !r.mIsValid || (r.mIsNewlyCreated && r.mLocker != priv)) {
                // not found should throw an exception
                throw new RepoSecurityRuleNotFoundException(parentRuleName, resName);
            } else {
                // The earlier lock state is recorded before lockTheRule, so only a lock this call
                // newly took is reported to the caller.
                if (r.mLocker == null) {
                    needToLock = true;
                } else
                    needToLock = false;

                r.lockTheRule(priv);

            }
        }

        // The append happens outside the inner-table lock. Vector's own methods are synchronized.
        if (needToLock) {
            lockedRule.addElement(r);
        }
        return;
    }

    /**
     * Clears the cached ACL of every rule of the instance. An empty, null or unknown instance is
     * ignored.
     */
    void refreshSecurityCache(String instanceName) throws RepoSecurityException {

        if ((instanceName == null) || ("".equals(instanceName)))
            return;

        Hashtable rules;
        synchronized (ruleTable) {
            rules = (Hashtable) ruleTable.get(instanceName);
        }
        if (rules == null)
            return;

        synchronized (rules) {
            Enumeration allRules = rules.elements();
            while (allRules.hasMoreElements()) {
                Rule r = (Rule) allRules.nextElement();
                if (r != null)
                    r.clearCache();
            }
        }
        return;
    }

    /**
     * Reserves a rule for priv before it is committed. A valid existing rule is accepted only if
     * priv already locks it, otherwise RepoSecurityRuleExistsException is thrown. If no valid rule
     * exists, a new one is created as newly created and locked by priv, and is chained under the
     * closest read rule of parentRuleName. A new read rule also takes over the parent's followers
     * at or below parentRuleName.
     */
    void reserveSpecificRule( String instanceName,
            String parentRuleName, Rule[] aLatestRules, String priv,
            String resName) throws RepoSecurityException {

        if ((instanceName == null) || ("".equals(instanceName)))
            throw new RepoSecurityException("Invalid instanceName");

        if (parentRuleName == null) {
            throw new RepoSecurityException("Invalid ruleName");
        }

        Hashtable rules;
        synchronized (ruleTable) {
            rules = (Hashtable) ruleTable.get(instanceName);
        }
        if (rules == null) {
            throw new RepoSecurityException("Can not find rule for instance "
                    + instanceName);
        }

        synchronized (rules) {
            String ruleName = ("".equals(parentRuleName) ? parentRuleName : parentRuleName + '/')
                    + resName;
            Rule r = (Rule) rules.get(ruleName);
            // still need to double checking rule integrity cause it's possible
            // that the rule is deleted by someone else
            if (r != null && r.mIsValid) {
                // just verbose for refreshing
                if (r.mLocker != priv)
                    RepoLog.verbose("Reserve rule " + ruleName
                            + " on instance " + instanceName
                            + " exists and locked by "
                            + (r.mLocker == null ? "Nobody" : r.mLocker));
                else
                    RepoLog.verbose("Reserve rule " + ruleName
                            + " on instance " + instanceName
                            + " exists and locked by client itself "
                            + priv);

                // system should prevent this instance from committing and force
                // to recheck the rule's integrity
                if (r.mLocker != priv) {
                    throw new RepoSecurityRuleExistsException(r.getRuleString(), r
                            .getPriv());
                }
            } else {
                // These checks run only when a new rule must be created. A valid existing rule
                // needs no parent.
                if (aLatestRules == null
                        || aLatestRules.length < 2) {
                    throw new RepoSecurityException(
                            "Can not find matched read and write rules");
                }

                if (aLatestRules[0] == null) {
                    throw new RepoSecurityException("Can not find read rule");
                }

                Rule parent = aLatestRules[0];
                Rule newRule = null;
                String mostCloseRule = null;
                // A missing read rule along parentRuleName is not an error here. The parent then
                // stays as aLatestRules[0].
                try {
                    mostCloseRule = this.findLongestRule(
                        instanceName, parentRuleName,
                        "|Read");
                }
                catch (RepoSecurityException exception) {
                    // do nothing
                }

                if (mostCloseRule != null) {
                    parent = (Rule) rules.get(mostCloseRule);
                }

                // The rule is put into the table before the parent's lock is checked, so a
                // RepoSecurityRuleLockedException leaves it in the table, unlinked and locked by
                // priv.
                newRule = Rule.createRule(ruleName, true, priv);
                rules.put(ruleName, newRule);

                RepoLog.verbose("Reserve rule " + parentRuleName + " with "
                        + resName + " on instance of " + instanceName);

                // now there should be no rule existing other than parent rule
                // and it's locked
                if (parent.mLocker != null && parent.mLocker != priv) {
                    throw new RepoSecurityRuleLockedException(parent.mLocker,
                            parent.getRuleString(), parent.getPriv());
                }

                // Only a non-root read rule takes over followers. For example, a root parent with
                // followers "a/b/c" and "x", reserving "a/b" with "|Read", moves "a/b/c" under the
                // new rule and leaves "x".
                if (newRule.isReadRule() && !("".equals(parentRuleName))) {
                    Rule[] ras = parent.getFollowingRules();
                    if (ras != null) {
                        for (int i = 0; i < ras.length && ras[i] != null; i++) {
                            String strRule = ras[i].getRuleString();
                            if (strRule != null && (strRule.equals(parentRuleName)
                                    || strRule.startsWith(parentRuleName + '/'))) {
                                // brush up the following rules
                                newRule.addFollowingRule(ras[i]);
                                ras[i].setPreviousRule(newRule);
                                parent.removeFollowingRule(ras[i]);
                                // The parent's list changed, so it is read again and the same
                                // index is tried again on the next pass.
                                i--;
                                // refresh the list
                                ras = parent.getFollowingRules();
                            }
                        }
                    }
                }

                newRule.setPreviousRule(parent);
                // Linking is skipped only when both parent and new rule are the root "|Read" rule,
                // which would make the rule follow itself.
                if (!("".equals(parent.getRuleString())) || !(parent.getPriv() == "|Read")
                        || !("".equals(newRule.getRuleString()))
                        || !(newRule.getPriv() == "|Read")) {
                    parent.addFollowingRule(newRule);
                }

                RepoLog.verbose("Reserve rule by creating new rule "
                                + ruleName + " on instance " + instanceName);
            }

        }
        return;
    }

    

    /**
     * Undoes every rule locked by user, compared by reference. Newly created rules are removed
     * through removeRule, which moves their followers to the parent. Other rules are unlocked.
     * Pending deletion or creation flags are logged and cleared. The nested lock taken in
     * removeRule on the same table is reentrant.
     */
    public void rollbackSecurity(String instanceName, String user) {
        if (user == null || instanceName == null)
            return;

        Hashtable rules;
        synchronized (ruleTable) {
            rules = (Hashtable) ruleTable.get(instanceName);
        }
        if (rules == null) {
            RepoLog.warning(RepoMessageBundle.getMessage(
                    "AEREPO-200049", instanceName));
            return;
        }

        synchronized (rules) {
            Enumeration allRules = rules.elements();
            while (allRules.hasMoreElements()) {
                Rule r = (Rule) allRules.nextElement();
                if (r.mLocker == user) {
                    if (r.mIsNewlyCreated) {
                        // Rebuilds the table key from the rule string and priv, for example "a/b"
                        // and "|Read" give "a/b/|Read", and an empty string gives "|Read".
                        String ruleName = (("".equals(r.getRuleString()) ? "" : r
                                .getRuleString()
                                + '/')
                                + r.getPriv());
                        // A failed removal is only logged, and the loop goes on with the remaining
                        // rules.
                        try {
                            removeRule(instanceName, ruleName);
                        } catch (RepoSecurityException repoexp) {
                            RepoLog.warning(RepoMessageBundle.getMessage(
                                    "AEREPO-200050", repoexp.getMessage()));
                        }
                    } else
                        r.mLocker = null;

                    // The flags are cleared on removed rules too, since other holders may still
                    // see that Rule object.
                    if (r.mIsUnderDeletion) {
                        RepoLog
                                .warning(RepoMessageBundle.getMessage("AEREPO-200051",
                                        ("".equals(r.getRuleString()) ? "" : r.getRuleString()
                                                + '/')
                                                + r.getPriv()));
                        r.mIsUnderDeletion = false;
                    }

                    if (r.mIsUnderCreation) {
                        RepoLog
                                .warning(RepoMessageBundle.getMessage("AEREPO-200052",
                                        ("".equals(r.getRuleString()) ? "" : r.getRuleString()
                                                + '/')
                                                + r.getPriv()));
                        r.mIsUnderCreation = false;
                    }

                }
            }
        }
        return;
    }

    /**
     * For each rule locked by user, the rule's chain is nulled. Rules marked for deletion or newly
     * created are dropped from the table. The locker field of the rules that remain is left
     * unchanged here.
     */
    void commitSecurityCache(String instanceName, String user, SecurityRollbackInfo sri, NodeCache nodecache)
            throws RepoSecurityException {
        if (user == null || instanceName == null) {
            //this is something wrong with the code, should put a fatal level warning here
            RepoLog.warning(RepoMessageBundle.getMessage("AEREPO-200053",
                    user == null ? "null" : user,
                    instanceName == null ? "null" : instanceName));
            // Nothing has been changed when this throws, since the check comes before any table
            // access.
            throw new RepoSecurityException("During committing security cache, user or instance is null.");
        }

        Hashtable rules;
        synchronized (ruleTable) {
            rules = (Hashtable) ruleTable.get(instanceName);
        }
        if (rules == null) {
            RepoLog.warning(RepoMessageBundle.getMessage(
                    "AEREPO-200049", instanceName));
            throw new RepoSecurityException(
                    "During committing security cache, Can not find rules for instance "
                            + instanceName);
        }

        synchronized (rules) {
            Iterator it = rules.values().iterator();
            while(it.hasNext()){
                Rule r = (Rule)it.next();
                if (r.mLocker == user) {
                    //release the rule chain cause the chain
                    //dose not expose to outside and have no eternal reference by instance
                    r.setNullRuleChain();
                    if (r.mIsUnderDeletion || r.mIsNewlyCreated){
                        try {
                            // Removing through the values iterator deletes the mapping without
                            // breaking the iteration.
                            it.remove();
                        } catch (UnsupportedOperationException re) {
                            throw new RepoSecurityException("Fatal error : Iterator.remove() method is not supported."
                                    + re.getMessage());
                        }
                    }
                }
            }
        }

    }

    /**
     * Discards the rules locked by the user that are newly created or under deletion,
     * releases the user's other rules and rebuilds the rule chain on the node cache.
     */
    public void reConstructSecurityCache(String instanceName, String user, NodeCache nodecache)
            throws RepoSecurityException {
        // The null checks come first, so a bad call changes nothing and is logged before it
        // throws.
        if (user == null || instanceName == null) {
            //this is something wrong with the code, should put a fatal level warning here
            RepoLog.warning(RepoMessageBundle.getMessage("AEREPO-200053",
                    user == null ? "null" : user,
                    instanceName == null ? "null" : instanceName));
            throw new RepoSecurityException("During reconstructing security cache, user or instance is null.");
        }

        Hashtable rules;
        synchronized (ruleTable) {
            rules = (Hashtable) ruleTable.get(instanceName);
        }
        if (rules == null) {
            RepoLog.warning(RepoMessageBundle.getMessage(
                    "AEREPO-200049", instanceName));
            throw new RepoSecurityException(
                    "During reconstructing security cache, Can not find rules for instance "
                            + instanceName);
        }

        synchronized (rules) {
            Iterator it = rules.values().iterator();
            while(it.hasNext()){
                Rule r = (Rule)it.next();
                // Only rules whose locker is this same user String object are touched.
                if (r.mLocker == user) {
                    if (r.mIsUnderDeletion || r.mIsNewlyCreated) {
                        // remove the rule from old parent's following list
                        Rule parent = r.getPreviousRule();
                        if (parent != null && parent.isReadRule()) {
                            parent.removeFollowingRule(r);
                        }
                        // assign the parent to newly inserted node
                        Rule[] sons = r.getFollowingRules();
                        if (sons != null) {
                            for (int i = 0; i < sons.length && sons[i] != null; i++) {
                                sons[i].setPreviousRule(parent);
                            }
                        }

                        //release the rule chain cause the chain
                        //dose not expose to outside and have no eternal reference by instance
                        r.setNullRuleChain();
                        try {
                            it.remove();
                        } catch (UnsupportedOperationException re) {
                            throw new RepoSecurityException("Fatal error : Iterator.remove() method is not supported."
                                    + re.getMessage());
                        }
                    } else {
                        // Kept rules lose their creation flag and their lock, which ends the
                        // user's hold on them.
                        if (r.mIsUnderCreation) {
                            r.mIsUnderCreation = false;
                        }
                        r.mLocker = null;
                    }
                }
            }

            //now rebuild the information on node
            try {
                // Same root reset and rebuild as tryAddRule, keeping existing chains. Any failure
                // is logged with the instance, user and exception class and then rethrown.
                nodecache.get(0).rules = new Rule[2];
                addSecurityRuleToNodeCache(rules, nodecache.get(0), nodecache.get(0), "", false, true);
                linkRulesToNodes(rules, nodecache, false, true);
            }catch (Exception re) {
                RepoLog.error(RepoMessageBundle.getMessage(
                        "AEREPO-100018", instanceName, user, re.getClass().getName(), re.getMessage()));
                throw new RepoSecurityException("Fatal error when reinitialization of security rule :"
                        + re.getMessage());
            }
        }
        return;
    }

    /**
     * Returns a snapshot of the committed, valid rules with no pending creation or deletion, in
     * Hashtable enumeration order. It returns null for an empty or unknown instance or on an
     * error.
     */
    Rule[] findAllTheRules(String instanceName) {
        if ((instanceName == null) || ("".equals(instanceName)))
            // may raise exception if want
            return null;

        Hashtable rules;
        synchronized (ruleTable) {
            rules = (Hashtable) ruleTable.get(instanceName);
        }
        if (rules == null) {
            return null;
        }

        try {
            synchronized (rules) {
                Enumeration allRules = rules.elements();
                Vector tempVector = new Vector();
                while (allRules.hasMoreElements()) {
                    Rule r = (Rule) allRules.nextElement();
                    if (!r.mIsNewlyCreated && !r.mIsUnderDeletion
                            && !r.mIsUnderCreation && r.mIsValid)
                        tempVector.addElement(r);
                }

                Rule[] everyRule = new Rule[tempVector.size()];
                tempVector.toArray(everyRule);
                return everyRule;
            }
        } catch (Exception e) {
            RepoLog.warning(RepoMessageBundle.getMessage(
                    "AEREPO-200071", e.getMessage()));
        }

        return null;
    }

    /**
     * Looks up the rule stored under path plus '/' plus resName, or resName alone for an empty
     * path. The rule is returned whatever its lock or validity state, and null means it is
     * missing.
     */
    Rule findRule(String instanceName, String path, String resName) {
        if ((instanceName == null) || ("".equals(instanceName))
                || path == null || resName == null)
            // may raise exception if want
            return null;

        Hashtable rules;
        synchronized (ruleTable) {
            rules = (Hashtable) ruleTable.get(instanceName);
        }
        if (rules == null) {
            return null;
        }

        // get the rule key
        String key = null;
        if (path.equals("")) {
            key = resName;
        } else
            key = path + '/' + resName;

        try {
            Rule r;
            synchronized (rules) {
                r = (Rule) rules.get(key);
            }
            return r;
        } catch (Exception e) {
            RepoLog.warning(RepoMessageBundle.getMessage(
                    "AEREPO-200054", key, instanceName, e.getMessage()));
            return null;
        }

    }
}
