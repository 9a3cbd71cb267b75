/*
 * Imports repository access-control settings from an XML document and applies them to a repository
 * instance and its nodes. load resolves the session's factory and instance, parses the source into
 * a DefaultAdom, and turns the "instance" element's two instance-level rules and its per-node
 * rules into PermissionInfo arrays held in fields. setAcls then works in a fixed order. It first
 * deletes node ACLs that the MergeOptions mark for deletion, noting whether the repository held
 * only default root ACLs. It then writes the imported node ACLs and commits, and finally resets
 * and reapplies the global-variable and admin ACLs. load must run before setAcls, which reads the
 * fields load fills.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.SessionValues;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.xml.adom.Adom;
import com.tibco.xml.adom.Utilities;
import com.tibco.xml.adom.impl.DefaultAdom;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SecurityImportLoader
{
	/**
	 * Trace category for this loader; the static block registers it with RepoTrace once, when the
	 * class loads.
	 */
	static RepoTraceType mImportLoaderTrace = new RepoTraceType( "ImportExportAPI" );

    static {
        RepoTrace.register(mImportLoaderTrace);
    }

    private InstanceInfo instance 	= null;
    private RepoFactory factory 	= null;

    private RepoClient client		= null;
    private MergeOptions mergeOptions = null;

    private DefaultAdom xmlDocument = null;
    private String sessionName 		= null;

    /**
     * Instance-level rules built by load, in two slots; a slot stays null when the document lacks
     * that rule.
     */
    private PermissionInfo[] instancePermissions = null;
    /**
     * One row per imported node that has at least one rule, and every entry in a row carries that
     * node's GlobalName as its rule path. Null when the document has no "nodes" element.
     */
    private PermissionInfo[][] nodePermissions = (PermissionInfo[][])null;

    /**
     * Set by clearObsoleteNodeAcls before anything else in setAcls reads it. It is true when the
     * repository held only empty Read and Write ACLs on the root, and the apply methods then write
     * imported rules where they would otherwise keep existing ones.
     */
    private boolean onlyDefaultAcls = false;

	public SecurityImportLoader() {}

    /**
     * Only stores the session name, client and merge options; parsing and lookups happen later in
     * load.
     */
    public SecurityImportLoader(String session, RepoClient repo,
            MergeOptions mopt, InputSource in)
    {
        sessionName = session;
        client = repo;
        mergeOptions = mopt;
    }

    /**
     * Fills factory and instance from the session values looked up by sessionName, then parses the
     * source and extracts permissions. The instance-level ACL methods need factory and instance,
     * so setAcls depends on this having run.
     */
    public void load(InputSource in) throws ImportFailureException, RepoException
    {
        SessionValues values = RepoUtilities.getSessionValues(sessionName);
        factory = RepoUtilities.getFactory(values);
        instance = factory.getInstanceByName(values.instanceName, values.type);

        // read in
        parseSource(in);

        // extract permissions
        Adom instanceRoot = xmlDocument.getAdom("instance");
        // getInstanceRules always returns a two-slot array, so instancePermissions has length 2,
        // with null for any rule that was not found.
        instancePermissions = toPermissionInfos(getInstanceRules(instanceRoot));
        nodePermissions = toNodePermissionInfos(getNodeAdoms(instanceRoot));
    }

    /**
     * clearObsoleteNodeAcls must run first because it sets onlyDefaultAcls, which applyNodeAcls,
     * applyGlobalVarAcl and applyAdminAcl read. Node changes are committed before the
     * instance-level ACLs are touched.
     */
    public void setAcls() throws RepoException
    {
        clearObsoleteNodeAcls();
        applyNodeAcls();

        client.commit();

        resetGlobalVarAcl();
        applyGlobalVarAcl();
        // resetAdminAcl returns true when it left the current user alone in the admin ACL.
        // applyAdminAcl then clears that ACL if the import has no admin rule.
        applyAdminAcl(resetAdminAcl());
    }

    public PermissionInfo[] getInstancePermissionInfos()
    {
        return instancePermissions;
    }

    public PermissionInfo[][] getNodePermissionInfos()
    {
        return nodePermissions;
    }

    /**
     * Parses the whole source into a fresh DefaultAdom stored in xmlDocument. Every failure
     * becomes an ImportFailureException of kind PARSE, with the message chosen by the cause.
     */
    private void parseSource(InputSource in) throws ImportFailureException
    {
        xmlDocument = new DefaultAdom();
        try
        {
            Utilities.parse(in, xmlDocument);
        }
        catch (SAXException saxe)
        {
            // A SAXException without a wrapped EOF or IO cause is reported as invalid XML.
            if (saxe.getException() != null)
            {
                // EOFException is a subclass of IOException, so it has to be tested first to get
                // its own message.
                if (saxe.getException() instanceof EOFException)
                {
                    throw new ImportFailureException(ImportFailureException.PARSE, "EOF found -- XML not valid");
                }
                else if (saxe.getException() instanceof IOException)
                {
                    throw new ImportFailureException(ImportFailureException.PARSE, "IO Error: " +
                                                        saxe.getException() +
                                                        " while reading");
                }
            }
            throw new ImportFailureException(ImportFailureException.PARSE, "XML not valid: " + saxe.getMessage());
        }
        catch (IOException ioe)
        {
            throw new ImportFailureException(ImportFailureException.PARSE, "IO Error: " + ioe.getMessage()
                                                 + " while reading");
        }
    }

    /**
     * Returns null for a null node instead of reading the attribute.
     */
    private String getNameAttribute(Adom node)
    {
        if (node != null)
        {
            return node.getValue("@name");
        }
        else
        {
            return null;
        }
    }

    /**
     * Scans the "rule" children for the two instance-level rules, placing them in the order met
     * and stopping after two matches. Names are interned so that == against the literals compares
     * content. A document that holds one of these rules twice fills both slots with it.
     */
    private Adom[] getInstanceRules(Adom instanceRoot)
    {
        Adom[] rules = new Adom[2];
        int index = 0;
        Iterator iter = instanceRoot.getContent("rule");

        while (iter.hasNext())
        {
            Object child = iter.next();
            if (child instanceof Adom)
            {
                Adom adom = (Adom)child;
                String name = adom.getValue("@name").intern();
                if (name == "|Repo_Instance_ADMIN" ||
                    name == "|Repo_Instance_GLOBAL_VAR")
                {
                    rules[index] = adom;
                    index++;

                    if (index == 2) break;
                }
            }
        }

        return rules;
    }

    // collects the "node" element children of the "nodes" element
    private Adom[] getNodeAdoms(Adom instanceRoot)
    {
        // Returns null, not an empty array, when there is no "nodes" element;
        // toNodePermissionInfos passes that null on as null.
        Adom adom = instanceRoot.getAdom("nodes");
        if (adom != null)
        {
            ArrayList list = new ArrayList();

            Iterator iter = adom.getContent("node");
            while (iter.hasNext())
            {
                Object child = iter.next();
                if (child instanceof Adom)
                {
                    list.add(child);
                }
            }
            Adom[] nodes = new Adom[list.size()];
            list.toArray(nodes);
            return nodes;
        }
        else
        {
            return null;
        }            
    }

    /**
     * Builds one PermissionInfo per slot from the rule's name and its "acl" children, with no rule
     * path because these rules are instance-level. Null slots stay null, so the result keeps the
     * input's length and positions.
     */
    private PermissionInfo[] toPermissionInfos(Adom[] adoms)
    {
        PermissionInfo[] permissions = new PermissionInfo[adoms.length];
        String name = null;
        Vector acl = null;
        for (int i = 0; i < adoms.length; i++)
        {
            if (adoms[i] != null)
            {
                name =  adoms[i].getValue("@name");
                acl = new Vector(2);
                Iterator iter = adoms[i].getContent("acl");
                while (iter.hasNext())
                {
                    acl.add((String)iter.next());
                }
                permissions[i] = new PermissionInfo(name, acl, null);
            }
        }
        return permissions;
    }

    /**
     * Each "node" element's name becomes a GlobalName shared by all of that node's rules. Nodes
     * with no rule children are dropped, so row i need not match node i. For example, nodes A with
     * two rules, B with none and C with one give two rows, of lengths 2 and 1.
     */
    private PermissionInfo[][] toNodePermissionInfos(Adom[] adoms)
    {
        if (adoms == null) return (PermissionInfo[][])null;

        ArrayList top = new ArrayList();
        ArrayList list = null;
        Vector acl = null;
        GlobalName globalName = null;
        String name = null;
        String rule = null;
        for (int i = 0; i < adoms.length; i++)
        {
            name = adoms[i].getValue("@name");
            globalName = new GlobalName(name);

            list = new ArrayList();
            Iterator iter = adoms[i].getContent("rule");
            while (iter.hasNext())
            {
                Object child = iter.next();
                if (child instanceof Adom)
                {
                    Adom adom = (Adom)child;
                    rule = adom.getValue("@name").intern();
                    acl = new Vector(2);
                    Iterator internal = adom.getContent("acl");
                    while (internal.hasNext())
                    {
                        acl.add((String)internal.next());
                    }
                    list.add(new PermissionInfo(rule, acl, globalName));
                }
            }

            if (list.size() > 0)
            {
                PermissionInfo[] nodePermissions = new PermissionInfo[list.size()];
                list.toArray(nodePermissions);
                // only add if has at least one rule to set
                top.add(nodePermissions);
            }
        }

        PermissionInfo[][] permissions = new PermissionInfo[top.size()][];
        top.toArray(permissions);
        return permissions;
    }

    //
    // rule setting
    //

    private void applyGlobalVarAcl() throws RepoException
    {
        // Finds the imported global-variable rule; without one, nothing is written. Otherwise the
        // import is written when the repo holds only the defaults, when the repo has no ACL or an
        // empty one, or when the merge options allow overwriting a non-empty one.
        PermissionInfo pi = null;
        for (int i = 0; i < instancePermissions.length; i++)
        {
            if (instancePermissions[i] != null &&
                instancePermissions[i].getPriv().intern() == "|Repo_Instance_GLOBAL_VAR")
            {
                pi = instancePermissions[i];
                break;
            }
        }

        if (pi != null)
        {
            if (onlyDefaultAcls)
            {
                // fresh repo, just set it
                factory.setGlobalVarAcl(instance, pi);
            }
            else
            {
                // hit repo for comparison
                PermissionInfo fromRepo = factory.getGlobalVarAcl(instance);
                if (fromRepo != null)
                {
                    Vector acl = fromRepo.getACL();
                    if (acl != null && acl.size() > 0)
                    {
                        // acl exists... should we overwrite?
                        if (mergeOptions.overwriteInstanceAcl("|Repo_Instance_GLOBAL_VAR"))
                        {
                            factory.setGlobalVarAcl(instance, pi);
                        }
                    }
                    else
                    {
                        // acl is blank so add ours
                        factory.setGlobalVarAcl(instance, pi);
                    }
                }
                else
                {
                    // no acl in the repo, so set ours
                    factory.setGlobalVarAcl(instance, pi);
                }
            }
        }
    }

    /**
     * Makes the same decision as applyGlobalVarAcl for the admin rule. When the import has no
     * admin rule but resetAdminAcl returned true, the admin ACL is set with a null ACL, which
     * removes the user that resetAdminAcl left in it.
     */
    private void applyAdminAcl(boolean resetFailed) throws RepoException
    {
        PermissionInfo pi = null;
        for (int i = 0; i < instancePermissions.length; i++)
        {
            if (instancePermissions[i] != null &&
                instancePermissions[i].getPriv().intern() == "|Repo_Instance_ADMIN")
            {
                pi = instancePermissions[i];
                break;
            }
        }

        if (pi != null)
        {
            if (onlyDefaultAcls)
            {
                // fresh repo, just set it
                factory.setAdminAcl(instance, pi);
            }
            else
            {
                // hit repo for comparison
                PermissionInfo fromRepo = factory.getAdminAcl(instance);
                if (fromRepo != null)
                {
                    Vector acl = fromRepo.getACL();
                    if (acl != null && acl.size() > 0)
                    {
                        // acl exists... should we overwrite?
                        if (mergeOptions.overwriteInstanceAcl("|Repo_Instance_ADMIN"))
                        {
                            factory.setAdminAcl(instance, pi);
                        }
                    }
                    else
                    {
                        // acl is blank so add ours
                        factory.setAdminAcl(instance, pi);
                    }
                }
                else
                {
                    // no acl in the repo, so set ours
                    factory.setAdminAcl(instance, pi);
                }
            }
        }
        else if (resetFailed)
        {
            // the ACL was reset but there wasn't a rule imported so clear it out
            factory.setAdminAcl(instance, new PermissionInfo("|Repo_Instance_ADMIN", null));
        }
    }

    /**
     * Writes imported node rules with one setAcl call per node, holding all the rules chosen for
     * it. A rule is taken when the repo has no ACL for it, when the repo's ACL has another path or
     * none (inherited), or when the merge options allow overwriting a local ACL. On a default-only
     * repo it is also taken when it is the root's Read or Write rule.
     */
    private void applyNodeAcls() throws RepoException
    {
        if (nodePermissions == null) return;

        for (int f = 0; f < nodePermissions.length; f++)
        {
            //set acl for node  -- all rules of a node together
            GlobalName name = null;
            ArrayList list = new ArrayList();

            for (int s = 0; s < nodePermissions[f].length; s++)
            {
                // in local node
                name = nodePermissions[f][s].getRulePath();
                String rule = nodePermissions[f][s].getPriv().intern();

                PermissionInfo fromRepo = null;

                try
                {
                    fromRepo = client.getAcl(name, rule);
                }
                catch (NodeNotFoundException nnfe)
                {
                    // A missing node ends the scan of this node's rules; rules already chosen are
                    // still written below.
                    break;
                }

                if (fromRepo != null)
                {
                    // GlobalName equals, not identity, decides whether the ACL is local to this
                    // node.
                    if (fromRepo.getRulePath() == null || !name.equals(fromRepo.getRulePath()))
                    {
                        // acl is inherited so replace it
                        list.add(nodePermissions[f][s]);
                    }
                    else
                    {
                        // have local ACL but should we keep it?
                        if (mergeOptions.overwriteNodeAcl(client, name, rule))
                        {
                            // yes, get new from import
                            list.add(nodePermissions[f][s]);
                        }
                        else if (onlyDefaultAcls)
                        {
                            // repo only has the default acls:
                            // only on root name and Read/Write rule
                            if (name.depth() == 0 && (rule == "|Read" ||
                                                      rule == "|Write"))
                            {
                                list.add(nodePermissions[f][s]);
                            }
                        }
                    }
                }
                else // null
                {
                    list.add(nodePermissions[f][s]);
                }
            }

            if (list.size() > 0)
            {
                PermissionInfo[] permission = new PermissionInfo[list.size()];
                list.toArray(permission);

                // name is the rule path of the last rule read, which is the node's path because
                // every rule in a row shares it.
                if (name != null)
                {
                    client.setAcl(name, permission);
                }
            }
        }
    }

	/**
	 * Runs over every ACL in the repository before the import is applied. Each row is one node,
	 * and its path comes from the row's first entry. Rules the merge options mark for deletion are
	 * collected and removed in one deleteAcl call. Read and Write on the root (depth 0) are
	 * instead replaced by an entry with a null ACL. For example, a root row with Read, Write and
	 * one other deletable rule gives two setAcl calls and a deleteAcl for the root with just that
	 * other rule.
	 */
	private void clearObsoleteNodeAcls() throws RepoException
	{
		PermissionInfo[][] allCurrentAcls = client.getAllAcl();
        // Computed before any deletion, so it describes the repository as found.
        onlyDefaultAcls =  isDefaultAclLayout(allCurrentAcls);

		for (int i = 0; i < allCurrentAcls.length; i++)
		{
			GlobalName name = null;
			ArrayList rules = new ArrayList();

			for (int j = 0; j < allCurrentAcls[i].length; j++)
			{
				if (name == null)
					name = allCurrentAcls[i][j].getRulePath();

				if (mergeOptions.deleteNodeAcl(client, name, allCurrentAcls[i][j].getPriv()))
				{
					// default security acls on the root are kept
					if (name.depth() == 0)
					{
						// leave a default acl where one is required
						if (allCurrentAcls[i][j].getPriv().intern() == "|Read")
						{
							PermissionInfo setPermission = new PermissionInfo("|Read", null, name);
                            PermissionInfo[] setPermissions = new PermissionInfo[1];
							setPermissions[0] = setPermission;
                            client.setAcl(name, setPermissions);
						}
						else if (allCurrentAcls[i][j].getPriv().intern() == "|Write")
						{
							PermissionInfo setPermission = new PermissionInfo("|Write", null, name);
                            PermissionInfo[] setPermissions = new PermissionInfo[1];
							setPermissions[0] = setPermission;
							client.setAcl(name, setPermissions);
						}
						else
						{
							rules.add(allCurrentAcls[i][j].getPriv());
						}
					}
					else
					{
						rules.add(allCurrentAcls[i][j].getPriv());
					}
				}
			}

			if (rules.size() > 0)
			{
                String[] rulesPath = new String[rules.size()];
				rules.toArray(rulesPath);
				client.deleteAcl(name, rulesPath);
			}
		}
	}

    /**
     * Clears the global-variable ACL, by setting it with a null ACL, only when the merge options
     * ask for it to be deleted.
     */
    private void resetGlobalVarAcl() throws RepoException
    {
        if (mergeOptions.deleteInstanceAcl("|Repo_Instance_GLOBAL_VAR"))
        {
            factory.setGlobalVarAcl(instance, new PermissionInfo("|Repo_Instance_GLOBAL_VAR", null));
        }
    }

    /**
     * When deleting the admin ACL is requested, this keeps the current user from being locked out.
     * If the user is listed and cannot read the server's admin ACL, the instance ACL is set to
     * just that user and true is returned; otherwise the ACL is cleared. Returns false when no
     * deletion is requested.
     */
    private boolean resetAdminAcl() throws RepoException
    {
        boolean requiresUpdate = false;
        if (mergeOptions.deleteInstanceAcl("|Repo_Instance_ADMIN"))
        {
            // check to see if they tried to remove themselves
            PermissionInfo pi = factory.getAdminAcl(instance);
            Vector current = null;
            // The user is matched against the ACL entries by its toString form.
            String me = client.getUser().toString();

            if (pi != null && pi.getACL() != null) current = pi.getACL();

            if (current != null && current.contains(me))
            {
                // they are in the list, now are they on the instance?
                try
                {
                    // throws a security exception without admin rights on the server
                    factory.getAdminAcl(factory.getServerByName(instance.getProperty("serverName")));
                    // server admin keeps access, so the acl can be cleared
                    factory.setAdminAcl(instance, new PermissionInfo("|Repo_Instance_ADMIN", null));
                }
                catch (RepoSecurityException se)
                {
                    // set the acl with just the current user in it
                    Vector ac = new Vector(1);
                    ac.add(me);

                    factory.setAdminAcl(instance, new PermissionInfo("|Repo_Instance_ADMIN", ac));
                    requiresUpdate = true;
                }
            }
            else
            {
                // no acl
                factory.setAdminAcl(instance, new PermissionInfo("|Repo_Instance_ADMIN", null));
            }
        }
        return requiresUpdate;
    }

    // true if the repo only holds empty Read and Write acls on the root
    private boolean isDefaultAclLayout(PermissionInfo[][] allCurrentAcls)
    {
        // Needs exactly one row of exactly two entries, with Read first and Write second, both on
        // the root and both empty or null. The reverse order or a third entry gives false.
        if (allCurrentAcls.length == 1 && allCurrentAcls[0].length == 2)
        {
            GlobalName name1 = allCurrentAcls[0][0].getRulePath();
            String rule1 = allCurrentAcls[0][0].getPriv();
            Vector acl1 = allCurrentAcls[0][0].getACL();

            GlobalName name2 = allCurrentAcls[0][1].getRulePath();
            String rule2 = allCurrentAcls[0][1].getPriv();
            Vector acl2 = allCurrentAcls[0][1].getACL();

            if (name1 != null && name1.depth() == 0 &&
                rule1 != null && rule1.intern() == "|Read" &&
                (acl1 == null || acl1.size() == 0) &&
                name2 != null && name2.depth() == 0 &&
                rule2 != null && rule2.intern() == "|Write" &&
                (acl2 == null || acl2.size() == 0))
            {
                return true;
            }
        }
        return false;
    }
}
