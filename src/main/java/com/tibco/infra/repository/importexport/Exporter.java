/*
 * Exports repository nodes as XML in one of two ways. The first constructor writes a hand-indented
 * document straight to its writer during construction: global variables, the given nodes walked
 * recursively, and then a references section holding nodes reached through GlobalName values. The
 * second constructor only stores the nodes. exportToAE3XMLFormat then walks them, sorts each node
 * into a per-category list with classifyNode, builds a RepoXMLNode tree through converters and
 * serializes it, while exportSecurity builds a tree of ACL rules instead. The sets and lists only
 * grow, so each instance is meant for one export run.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.objectrepo.mapper.MapperUtilities;
import com.tibco.xml.util.SXE;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

class Exporter implements ImportExportPolicy
{
	private RepoClient repoClient;
	private BufferedWriter writer;
	private int maxDepth;
	private ExportOptions exportOptions;
	/**
	 * GlobalName targets met while walking object data, kept only when exportOptions chases them
	 * and they are local; collectReferences turns them into reachable nodes.
	 */
	private HashSet referencedNames = new HashSet();
	/**
	 * Every node already written or classified. It stops reference passes from exporting a node
	 * twice and is the node set buildAclMap reads ACLs for.
	 */
	private HashSet exportedNodes = new HashSet();
	private Comparator nodeComparator = new RepoNodeComparator();
	/**
	 * Current nesting level. writeLine indents by it, and writeDirNode and writeDirNodeRefs
	 * compare it against maxDepth to decide whether to descend.
	 */
	private int indentLevel;
	/**
	 * Roots of the reference subtrees found by collectReferences; no entry has an ancestor that is
	 * also reachable.
	 */
	private ArrayList referenceNodes;
	private RepoNode[] topNodes = null;
	/**
	 * Each category list stays null until classifyNode adds its first node, and buildTopNode
	 * treats null as "category absent" both for emitting sections and for deciding which
	 * converters to create.
	 */
	private ArrayList scalarNodes = null;
	private ArrayList classNodes = null;
	private ArrayList sequenceNodes = null;
	private ArrayList unionNodes = null;
	private ArrayList associationNodes = null;
	private ArrayList endpointNodes = null;
	private ArrayList sessionNodes = null;
	private ArrayList channelNodes = null;
	private ArrayList adapterNodes = null;
	private ArrayList mbInstanceNodes = null;
	private ArrayList jdbcSessionNodes = null;
	private ArrayList rvSessionNodes = null;
	private ArrayList rvcmSessionNodes = null;
	private ArrayList functionTemplateNodes = null;
	private ArrayList pluginTemplateNodes = null;
	/**
	 * Single slot: if several names match, the last one classified wins.
	 */
	private RepoNode engineConfigNode = null;
	private RepoNode searchPathNode = null;
	private ArrayList imNodes = null;
	private ArrayList otherNodes = null;
	private ArrayList emptyDirNodes = null;
	/**
	 * Used as a set of plugin class names, with each name as both key and value.
	 */
	private HashMap pluginClassNames = null;
	private ArrayList pluginNodes = null;

	/**
	 * Entry i holds 4*(i+1) spaces, so indentArray[2] is 12 spaces; the 20 entries cover levels 1
	 * to 20 and writeLine extends past that.
	 */
	static String indentArray[];
	static
	{
		int l = 20;

		StringBuffer s = new StringBuffer();
		indentArray = new String[l];
		for (int i = 0; i < l; i++)
		{
			s.append("    ");
			indentArray[i] = s.toString();
		}
	}

	/**
	 * Writes and flushes the whole document before returning. Every argument check runs before the
	 * first write, so a null entry throws with its index and leaves the writer untouched.
	 */
	public Exporter(RepoClient inClient,
					RepoNode[] nodes,
					int maxDepth,
					ExportOptions exportOptions,
					BufferedWriter writer)
		throws IOException, RepoException
	{
		if (nodes == null)
			throw new NullPointerException("nodes");
		if (inClient == null)
			throw new NullPointerException("inClient");
		for (int i = 0; i < nodes.length; i++)
		{
			if (nodes[i] == null)
				throw new NullPointerException("node #" + i);
		}

		this.maxDepth = maxDepth;
		this.exportOptions = exportOptions;
		this.writer = writer;
		this.repoClient = inClient;
		referenceNodes = new ArrayList();

		writeLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writeLine("");
		writeLine("<repository version=\"1\">");
		// Called at level 0; writeGlobalVariables raises the level itself so its element sits one
		// step inside repository.
		writeGlobalVariables();
	
		// Top-level nodes are written at level 1, which is also the starting value for the
		// maxDepth test in writeDirNode.
		indentLevel++;
	
		// write top level nodes
		for (int i = 0; i < nodes.length; i++)
			writeNode(nodes[i], nodes[i].getName(), false);
	
		// When the only node given has id 0 the reference pass is skipped; any other selection,
		// including several nodes, gets it.
		if (nodes.length != 1 || nodes[0].getId() != 0)
		{
			// collect references from the exported nodes
			collectReferences();
			// write any referenced nodes
			writeReferences();
		}
	
		indentLevel--;
		writeLine("</repository>");

		this.writer.flush();
	}

	/**
	 * Writes nothing; it keeps the nodes for a later exportToAE3XMLFormat or exportSecurity call.
	 * RepoPlugin.init runs here, before classifyNode asks RepoPlugin for export plugins.
	 */
	public Exporter(RepoClient inClient,
					RepoNode[] nodes,
					int maxDepth,
					ExportOptions exportOptions
					)
		throws RepoException
	{
		if (nodes == null)
			throw new NullPointerException("nodes");
		if (inClient == null)
			throw new NullPointerException("inClient");
		for (int i = 0; i < nodes.length; i++)
		{
			if (nodes[i] == null)
				throw new NullPointerException("node #" + i);
		}

		this.maxDepth = maxDepth;
		this.exportOptions = exportOptions;
		this.repoClient = inClient;
		referenceNodes = new ArrayList();
		topNodes = nodes;

		RepoPlugin.init();
	}

	/**
	 * Three phases: classify the selected nodes, classify nodes reached through references, then
	 * build the tree from the category lists and write it. The XML declaration comes from
	 * writeXml, not from this method.
	 */
	public void exportToAE3XMLFormat(BufferedWriter writer)
					throws RepoException, ExportFailureException, IOException
	{
		this.writer = writer;
		// write top level nodes
		for (int i = 0; i < topNodes.length; i++)
			writeNodeEntry(topNodes[i], topNodes[i].getName(), false);

		// Same rule as the first constructor: a lone node with id 0 skips reference chasing.
		if (topNodes.length != 1 || topNodes[0].getId() != 0)
		{
			// collect references from the exported nodes
			collectReferences();
			// write any referenced nodes
			writePendingNodes();
		}

		// Must come last, because buildTopNode reads the category lists both passes above fill.
		writeXml(buildTopNode());
	}

	/**
	 * Returns a tree and writes nothing. A lone node with id 0 takes every ACL from getAllAcl.
	 * Otherwise the nodes are walked only to fill exportedNodes, and the result keeps the rules
	 * defined on those nodes plus the rules of nodes they inherit from.
	 */
	public RepoXMLNode exportSecurity()
					throws RepoException, ExportFailureException, IOException
	{
		RepoXMLNode topnode = null;

		if (topNodes.length == 1 && topNodes[0].getId() == 0)
		{
			topnode = buildAllAclNode();
		}
		else
		{
			// write top level nodes
			for (int i = 0; i < topNodes.length; i++)
				writeNodeEntry(topNodes[i], topNodes[i].getName(), false);
			// collect references from the exported nodes
			collectReferences();
			// write any referenced nodes
			writePendingNodes();
			// build security node
			topnode = buildAclNode(buildAclMap());
		}

		return topnode;
	}

	/**
	 * Each non-empty inner array becomes one node element named after its first entry's rule path,
	 * with one rule child per entry and one acl child per ACL item. For example, an inner array of
	 * two entries holding 1 and 3 ACL items yields one node with two rule children carrying 1 and
	 * 3 acl children.
	 */
	private RepoXMLNode buildAllAclNode()
					throws RepoException
	{
		PermissionInfo[][] allacl = repoClient.getAllAcl();
		RepoXMLNode topnode = new RepoXMLNode("nodes", null, null, null, null);
		for (int n = 0; n < allacl.length; n++)
		{
			if (allacl[n].length > 0)
			{
				RepoXMLAttribute attrname =
						new RepoXMLAttribute("name", allacl[n][0].getRulePath().toString());
				ArrayList nodeattrlist = new ArrayList();
				nodeattrlist.add(attrname);
				RepoXMLNode nodenode =
						new RepoXMLNode("node", null, nodeattrlist, null, null);
				for (int i = 0; i < allacl[n].length; i++)
				{
					PermissionInfo perm = allacl[n][i];
					ArrayList attrlist = new ArrayList();
					attrlist.add(new RepoXMLAttribute("name", perm.getPriv()));
					RepoXMLNode rulenode =
						new RepoXMLNode("rule", null, attrlist, null, null);
					nodenode.appendChild(rulenode);
					Vector acls = perm.getACL();
					int len = acls.size();
					for (int j = 0; j < len; j++)
					{
						rulenode.appendChild(new RepoXMLNode("acl", acls.get(j).toString(), null, null, null));
					}
				}
				topnode.appendChild(nodenode);
			}
		}
		return topnode;
	}

	/**
	 * Maps a GlobalName to the PermissionInfo entries whose rule path is that same name. The first
	 * loop keeps each exported node's own rules and sends every rule defined elsewhere to
	 * collectRuleNodes. The second loop keeps only the own rules of those other names, and a name
	 * with no own rules gets no map entry.
	 */
	private HashMap buildAclMap()
			throws RepoException
	{
		HashMap aclmap = new HashMap();
		HashSet ruleset = new HashSet();
		Iterator iter = exportedNodes.iterator();
		while (iter.hasNext())
		{
			RepoNode node = (RepoNode)iter.next();
			GlobalName nodename = node.getName();
			PermissionInfo[] aclarr = repoClient.getAcl(nodename);
			ArrayList ownrule = new ArrayList();
			for (int i = 0; i < aclarr.length; i++)
			{
				GlobalName rulename = aclarr[i].getRulePath();
				if (nodename.equals(rulename))
				{
					ownrule.add(aclarr[i]);
				}
				else
				{
					// The rule is defined on another node, so that node and the nodes it inherits
					// from are gathered into ruleset.
					collectRuleNodes(rulename, ruleset);
				}
			}
			if (ownrule.size() > 0)
				aclmap.put(nodename, ownrule);
		}

		iter = ruleset.iterator();
		while (iter.hasNext())
		{
			GlobalName n = (GlobalName)iter.next();
			PermissionInfo[] aclarr = repoClient.getAcl(n);
			ArrayList ownrule = new ArrayList();
			for (int i = 0; i < aclarr.length; i++)
			{
				if (n.equals(aclarr[i].getRulePath()))
				{
					ownrule.add(aclarr[i]);
				}
			}
			if (ownrule.size() > 0)
				aclmap.put(n, ownrule);
		}
		return aclmap;
	}

	/**
	 * Recurses through every ACL entry that points at another node, then records this node's name.
	 * Nodes already exported are skipped because the first loop of buildAclMap covers them. Adding
	 * to a set keeps a shared rule source from being listed twice.
	 */
	private void collectRuleNodes(GlobalName rulename, Collection rulecoll)
			throws RepoException
	{
		RepoNode nd = repoClient.getNode(rulename, false, false, false, false);
		if (exportedNodes.contains(nd))
			return;
		GlobalName nodename = nd.getName();
		PermissionInfo[] aclarr = repoClient.getAcl(nodename);
		boolean ownrule_only = true;
		for (int i = 0; i < aclarr.length; i++)
		{
			GlobalName r = aclarr[i].getRulePath();
			if (!(nodename.equals(r)))
			{
				ownrule_only = false;
				collectRuleNodes(r, rulecoll);
			}
		}
		rulecoll.add(nodename);
		if (ownrule_only) // no reference to other dependencies
			return;
	}

	/**
	 * Produces the same nodes, node, rule and acl shape as buildAllAclNode. The order follows the
	 * HashMap key order, so it can differ from run to run.
	 */
	private RepoXMLNode buildAclNode(HashMap aclmap)
					throws ExportFailureException
	{
		GlobalName[] keys = new GlobalName[aclmap.size()];
		aclmap.keySet().toArray(keys);
		RepoXMLNode topnode = new RepoXMLNode("nodes", null, null, null, null);
		for (int n = 0; n < keys.length; n++)
		{
			ArrayList alist = (ArrayList)aclmap.get(keys[n]);
			RepoXMLAttribute attrname =
					new RepoXMLAttribute("name", keys[n].toString());
			ArrayList nodeattrlist = new ArrayList();
			nodeattrlist.add(attrname);
			RepoXMLNode nodenode =
					new RepoXMLNode("node", null, nodeattrlist, null, null);
			int permcount = alist.size();
			for (int i = 0; i < permcount; i++)
			{
				PermissionInfo perm = (PermissionInfo)alist.get(i);
				ArrayList attrlist = new ArrayList();
				attrlist.add(new RepoXMLAttribute("name", perm.getPriv()));
				RepoXMLNode rulenode =
					new RepoXMLNode("rule", null, attrlist, null, null);
				nodenode.appendChild(rulenode);
				Vector acls = perm.getACL();
				int len = acls.size();
				for (int j = 0; j < len; j++)
				{
					rulenode.appendChild(new RepoXMLNode("acl", acls.get(j).toString(), null, null, null));
				}
			}
			topnode.appendChild(nodenode);
		}
		return topnode;
	}

	/**
	 * Sections are appended in a fixed order: global variables, empty dirs, adapters, mb
	 * instances, config, templates, sessions, im, channels, endpoints, session objects, the five
	 * schema kinds, other objects, plugin nodes and plugin class names. Each node is converted
	 * with the substitution setting exportOptions gives for it.
	 */
	private RepoXMLNode buildTopNode() 
			throws RepoException, ExportFailureException
	{
		RepoXMLNode topnode = RepoUtilities.getTopNode();
		String[][] gvVals = repoClient.getAllGlobalVarVals();
		if (gvVals != null && gvVals.length > 0)
		{
			RepoXMLNode gvtopnode =
					new RepoXMLNode("globalVariables", null, null, null, null);
			RepoXMLNode nextnode = null;
			for (int i = 0; i < gvVals.length; i++)
			{
				nextnode = new RepoXMLNode("globalVariable", null, null, null, null);
				nextnode.appendChild(new RepoXMLNode("name", gvVals[i][0], null, null, null));
				// obfuscate the password global variables
				if (! "true".equalsIgnoreCase(System.getProperty("NO_PASSWORD_GV"))) {
					final String varType = lookupVarType(gvVals[i][0]);
					// Reference comparison works here because lookupVarType returns either a
					// literal or an interned string, and an interned "Password" is the same object
					// as the literal.
					if (varType == "Password" && gvVals[i][1] != null)
					{
						if (!gvVals[i][1].startsWith("#!")) {
							try { 
								gvVals[i][1] = com.tibco.security.ObfuscationEngine.encrypt(gvVals[i][1].toCharArray()); 
							} catch (com.tibco.security.AXSecurityException ex)
						      	{
								throw new RepoException("unable to obfuscate password global variable " + gvVals[i][0]);
							}
						}
					}
				}
				// obfuscation done
				nextnode.appendChild(new RepoXMLNode("value", gvVals[i][1], null, null, null));
				gvtopnode.appendChild(nextnode);
			}
			topnode.appendChild(gvtopnode);
		}

		Converter schcvt = null;
		Converter mbcvt = null;
		RepoXMLNode nextnode = null;
		Converter cvt = new DefaultConverter(repoClient);

		// schcvt is created only when one of the schema lists is non-null, and the schema loops
		// below run under those same conditions.
		if (scalarNodes != null || classNodes != null ||
			sequenceNodes != null || unionNodes != null ||
				associationNodes != null)
			schcvt = new SchemaNodeConverter(repoClient);
		// mbcvt covers the config, template and three mb session sections; each of them is guarded
		// by one of these fields.
		if (jdbcSessionNodes != null || rvSessionNodes != null ||
			rvcmSessionNodes != null || engineConfigNode != null ||
			searchPathNode != null || functionTemplateNodes != null ||
			pluginTemplateNodes != null)
			mbcvt = new MBNodeConverter(repoClient);

		// Never holds a directory with id 0, since classifyNode excludes it.
		if (emptyDirNodes != null)
		{
			for (int i = 0; i < emptyDirNodes.size(); i++)
			{
				RepoDirNode nd = (RepoDirNode)emptyDirNodes.get(i);
				topnode.appendChild(cvt.convert(nd,
					exportOptions.substitute(repoClient, nd)));
			}
		}

		if (adapterNodes != null)
		{
			Converter adpcvt = new AdapterNodeConverter(repoClient);
			for (int i = 0; i < adapterNodes.size(); i++)
			{
				RepoObjectNode nd = (RepoObjectNode)adapterNodes.get(i);
				topnode.appendChild(adpcvt.convert(nd,
					exportOptions.substitute(repoClient, nd)));
			}
		}


		if (mbInstanceNodes != null)
		{
			Converter mbiocvt = new MBTransformNodeConverter(repoClient);
			for (int i = 0; i < mbInstanceNodes.size(); i++)
			{
				RepoDirNode nd = (RepoDirNode)mbInstanceNodes.get(i);
		      	topnode.appendChild(mbiocvt.convert(nd,
					exportOptions.substitute(repoClient, nd)));
			}
		}
	
		if (engineConfigNode != null || searchPathNode != null)
		{
			RepoXMLNode configtop =
				new RepoXMLNode("config", null, null, null, null);
			nextnode = null;
			if (engineConfigNode != null)
				configtop.appendChild(mbcvt.convert(engineConfigNode,
						exportOptions.substitute(repoClient, engineConfigNode)));
			if (searchPathNode != null)
				configtop.appendChild(mbcvt.convert(searchPathNode,
						exportOptions.substitute(repoClient, searchPathNode)));
			mbcvt.setNamespaces(configtop, null);
			topnode.appendChild(configtop);
		}

	
		if (functionTemplateNodes != null || pluginTemplateNodes != null)
		{
			RepoXMLNode templatetop =
				new RepoXMLNode("templates", null, null, null, null);
			nextnode = null;
			if (functionTemplateNodes != null)
			{
				for (int i = 0; i < functionTemplateNodes.size(); i++)
				{
					RepoObjectNode nd = (RepoObjectNode)functionTemplateNodes.get(i);
					templatetop.appendChild(mbcvt.convert(nd,
						exportOptions.substitute(repoClient, nd)));
				}
			}
			if (pluginTemplateNodes != null)
			{
				for (int i = 0; i < pluginTemplateNodes.size(); i++)
				{
					RepoObjectNode nd = (RepoObjectNode)pluginTemplateNodes.get(i);
					templatetop.appendChild(mbcvt.convert(nd,
						exportOptions.substitute(repoClient, nd)));
				}
			}
			mbcvt.setNamespaces(templatetop, null);
			topnode.appendChild(templatetop);
		}

		if (jdbcSessionNodes != null || rvSessionNodes != null ||
			 rvcmSessionNodes != null)
		{
			RepoXMLNode sessiontop =
				new RepoXMLNode("sessions", null, null, null, null);
			nextnode = null;
			if (jdbcSessionNodes != null)
			{
				for (int i = 0; i < jdbcSessionNodes.size(); i++)
				{
					RepoObjectNode nd = (RepoObjectNode)jdbcSessionNodes.get(i);
					sessiontop.appendChild(mbcvt.convert(nd,
						exportOptions.substitute(repoClient, nd)));
				}
			}
			if (rvSessionNodes != null)
			{
				for (int i = 0; i < rvSessionNodes.size(); i++)
				{
					RepoObjectNode nd = (RepoObjectNode)rvSessionNodes.get(i);
					sessiontop.appendChild(mbcvt.convert(nd,
						exportOptions.substitute(repoClient, nd)));
				}
			}
			if (rvcmSessionNodes != null)
			{
				for (int i = 0; i < rvcmSessionNodes.size(); i++)
				{
					RepoObjectNode nd = (RepoObjectNode)rvcmSessionNodes.get(i);
					sessiontop.appendChild(mbcvt.convert(nd,
						exportOptions.substitute(repoClient, nd)));
				}
			}
			mbcvt.setNamespaces(sessiontop, null);
			topnode.appendChild(sessiontop);
		}

	
		if (imNodes != null)
		{
			for (int i = 0; i < imNodes.size(); i++)
			{
				RepoObjectNode nd = (RepoObjectNode)imNodes.get(i);
				topnode.appendChild(cvt.convert(nd,
					exportOptions.substitute(repoClient, nd)));
			}
		}
		
		if (channelNodes != null)
		{
			for (int i = 0; i < channelNodes.size(); i++)
			{
				RepoObjectNode nd = (RepoObjectNode)channelNodes.get(i);
				topnode.appendChild(cvt.convert(nd,
					exportOptions.substitute(repoClient, nd)));
			}
		}

		if (endpointNodes != null)
		{
			Converter epcvt = new EndpointNodeConverter(repoClient);
			for (int i = 0; i < endpointNodes.size(); i++)
			{
				RepoObjectNode nd = (RepoObjectNode)endpointNodes.get(i);
				topnode.appendChild(epcvt.convert(nd,
					exportOptions.substitute(repoClient, nd)));
			}
		}

		if (sessionNodes != null)
		{
			Converter scvt = new SessionNodeConverter(repoClient);
			for (int i = 0; i < sessionNodes.size(); i++)
			{
				RepoObjectNode nd = (RepoObjectNode)sessionNodes.get(i);
				topnode.appendChild(scvt.convert(nd,
					exportOptions.substitute(repoClient, nd)));
			}
		}

		if (scalarNodes != null)
		{	
			for (int i = 0; i < scalarNodes.size(); ++i)
			{
				RepoObjectNode nd = (RepoObjectNode)scalarNodes.get(i);
				topnode.appendChild(schcvt.convert(nd,
					exportOptions.substitute(repoClient, nd)));
			}
		}

		if (classNodes != null)
		{
			for (int i = 0; i < classNodes.size(); ++i)
			{
				RepoObjectNode nd = (RepoObjectNode)classNodes.get(i);
				topnode.appendChild(schcvt.convert(nd,
					exportOptions.substitute(repoClient, nd)));
			}
		}

		if (sequenceNodes != null)
		{
			for (int i = 0; i < sequenceNodes.size(); ++i)
			{
				RepoObjectNode nd = (RepoObjectNode)sequenceNodes.get(i);
				topnode.appendChild(schcvt.convert(nd,
					exportOptions.substitute(repoClient, nd)));
			}
		}

		if (unionNodes != null)
		{
			for (int i = 0; i < unionNodes.size(); ++i)
			{
				RepoObjectNode nd = (RepoObjectNode)unionNodes.get(i);
				topnode.appendChild(schcvt.convert(nd,
					exportOptions.substitute(repoClient, nd)));
			}
		}
	
		if (associationNodes != null)
		{
			for (int i = 0; i < associationNodes.size(); ++i)
			{
				RepoObjectNode nd = (RepoObjectNode)associationNodes.get(i);
				topnode.appendChild(schcvt.convert(nd,
					exportOptions.substitute(repoClient, nd)));
			}
		}

		if (otherNodes != null)
		{
			for (int i = 0; i < otherNodes.size(); i++)
			{
				RepoObjectNode nd = (RepoObjectNode)otherNodes.get(i);
				topnode.appendChild(cvt.convert(nd,
					exportOptions.substitute(repoClient, nd)));
			}
		}

		// A plugin may return null, in which case the default converter handles the node. Any
		// exception from the plugin becomes an ExportFailureException with the PLUGIN code,
		// carrying only the message.
		if (pluginNodes != null)
		{
			for (int i = 0; i < pluginNodes.size(); i++)
			{
				RepoXMLNode pnode = null;
				try
				{
					pnode =
					buildExportPluginNode((RepoDirNode)pluginNodes.get(i));
				}
				catch (Exception e)
				{
					throw new ExportFailureException(ExportFailureException.PLUGIN, e.getMessage());
				}
				if (pnode == null)
				{
					RepoDirNode nd = (RepoDirNode)pluginNodes.get(i);
					pnode = cvt.convert(nd,
						exportOptions.substitute(repoClient, nd));
				}
				topnode.appendChild(pnode);
			}
		}

		// Must follow the plugin loop, because buildExportPluginNode is what fills
		// pluginClassNames.
		if (pluginClassNames != null)
		{
			String[] plcnames = new String[pluginClassNames.size()];
			pluginClassNames.keySet().toArray(plcnames);
			RepoXMLNode plugcnamenode = new RepoXMLNode("repoImportExportPlugins", null, null, null, null);
			nextnode = null;
			for (int i = 0; i < plcnames.length; i++)
			{
				plugcnamenode.appendChild(new RepoXMLNode("pluginClass", plcnames[i], null, null, null));
			}
			topnode.appendChild(plugcnamenode);
		}
		return topnode;
	}

	/**
	 * Writes the header, the tree and a final line break, then flushes; the writer stays open for
	 * the caller.
	 */
	private void writeXml(RepoXMLNode topnode)
			  throws IOException
	{
		SXE sxe = new SXE(writer);
		sxe.writeHeader("1.0", "UTF-8");
		RepoUtilities.write(sxe, topnode);
		sxe.writeLineBreak();
		writer.flush();
	}



	/**
	 * Advances the iterator only up to the first RepoObjectNode and returns false for an empty
	 * iterator.
	 */
	private boolean hasObjectNode(Iterator iter) throws RepoException
	{
		boolean found = false;
		while (iter.hasNext())
		{
			RepoNode node = (RepoNode)iter.next();
			if (node instanceof RepoObjectNode)
			{
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Only the first matching branch applies. A directory goes to the plugin list, the empty list
	 * or the mb instance list, or to none, in which case its children are reached by recursion. An
	 * object under the private mb path that matches none of that branch's sub-paths lands in no
	 * list.
	 */
	private void classifyNode(RepoNode nd)
			 throws RepoException
	{
		String name = nd.getName().toString();
		if (nd instanceof RepoDirNode && hasExportPlugin(nd))
		{
			if (pluginNodes == null)
				pluginNodes = new ArrayList();
			pluginNodes.add(nd);
		}
		else if (nd instanceof RepoDirNode)
		{
			// The same iterator serves both tests; hasNext does not consume, so hasObjectNode
			// still starts at the first child.
			Iterator iter = ((RepoDirNode)nd).getChildObjects(false, false);
			if (!iter.hasNext() && nd.getId() != 0)
			{
				if (emptyDirNodes == null)
					emptyDirNodes = new ArrayList();
				emptyDirNodes.add(nd);
			}
			else if (hasObjectNode(iter) && 
				(name.indexOf("/tibco/private/mb/instances/") != -1))
			{
				if (mbInstanceNodes == null)
					mbInstanceNodes = new ArrayList();
				mbInstanceNodes.add(nd);
			}
		}
		else if (name.indexOf("/tibco/public/scalar/") != -1)
		{
			if (scalarNodes == null)
				scalarNodes = new ArrayList();
			scalarNodes.add(nd);
		}	
		else if (name.indexOf("/tibco/public/class/") != -1)
		{
			if (classNodes == null)
				classNodes = new ArrayList();
			classNodes.add(nd);
		}		
		else if (name.indexOf("/tibco/public/sequence/") != -1)
		{
			if (sequenceNodes == null)
				sequenceNodes = new ArrayList();
			sequenceNodes.add(nd);
		}
		else if(name.indexOf("/tibco/public/union/") != -1)
		{
			if (unionNodes == null)
				unionNodes = new ArrayList();
			unionNodes.add(nd);
		}
		else if (name.indexOf("/tibco/public/association/") != -1)
		{
			if (associationNodes == null)
				associationNodes = new ArrayList();
			associationNodes.add(nd);
		}
		else if (name.indexOf("/tibco/public/endpoint/") != -1)
		{
			if (endpointNodes == null)
				endpointNodes = new ArrayList();
			endpointNodes.add(nd);
		}
		else if (name.indexOf("/tibco/public/channel/") != -1)
		{
			if (channelNodes == null)
				channelNodes = new ArrayList();
			channelNodes.add(nd);
		}
		else if (name.indexOf("/tibco/public/session/") != -1)
		{
			if (sessionNodes == null)
				sessionNodes = new ArrayList();
			sessionNodes.add(nd);
		}
		else if (name.indexOf("/tibco/private/adapter/") != -1)
		{
			if (adapterNodes == null)
				adapterNodes = new ArrayList();
			adapterNodes.add(nd);
		}
		else if (name.indexOf("/tibco/private/im/") != -1)
		{
			if (imNodes == null)
				imNodes = new ArrayList();
			imNodes.add(nd);
		}
		else if (name.indexOf("/tibco/private/mb/") != -1) 
		{
			if (name.indexOf("/tibco/private/mb/session/jdbc/") != -1)
			{
				if (jdbcSessionNodes == null)
					jdbcSessionNodes = new ArrayList();
				jdbcSessionNodes.add(nd);
			}
			else if (name.indexOf("/tibco/private/mb/session/rv/") != -1) 
			{
				if (rvSessionNodes == null)
					rvSessionNodes = new ArrayList();
				rvSessionNodes.add(nd);
			}
			else if (name.indexOf("/tibco/private/mb/session/rvcm/") != -1) 
			{
				if (rvcmSessionNodes == null)
					rvcmSessionNodes = new ArrayList();
				rvcmSessionNodes.add(nd);
			}
			else if (name.indexOf("/tibco/private/mb/templates/function/") != -1) 
			{
				if (functionTemplateNodes == null)
					functionTemplateNodes = new ArrayList();
				functionTemplateNodes.add(nd);
			}
			else if (name.indexOf("/tibco/private/mb/templates/plugin/") != -1)
			{
				if (pluginTemplateNodes == null)
					pluginTemplateNodes = new ArrayList();
				pluginTemplateNodes.add(nd);
			}
			else if (name.indexOf("/tibco/private/mb/config/engine") != -1)
				engineConfigNode = nd;
			else if (name.indexOf("/tibco/private/mb/config/searchPath") != -1)
				searchPathNode = nd;
		}
		else
		{
			if (otherNodes == null)
				otherNodes = new ArrayList();
			otherNodes.add(nd);
		}
	}

	/**
	 * The lookup is keyed by the node's full name string.
	 */
	private boolean hasExportPlugin(RepoNode nd)
	{
		boolean has = (RepoPlugin.getExportPluginInstance(nd.getName().toString()) != null);
		return has;
	}

	/**
	 * Returns null when no plugin is registered and throws when the plugin has the wrong type. It
	 * records the plugin's class name for the repoImportExportPlugins section and passes the full
	 * selection so the plugin can see it.
	 */
	private RepoXMLNode buildExportPluginNode(RepoNode nd)
			  throws Exception
	{
		RepoXMLNode pnode = null;

		Object plobj = RepoPlugin.getExportPluginInstance(nd.getName().toString());
		if (plobj != null)
		{
			if (plobj instanceof ImportExportTransformer)
			{
				String plcname =
				(String)RepoPlugin.getExportPluginClassName(nd.getName().toString());
				if (plcname != null)
				{
					if (pluginClassNames == null)
						pluginClassNames = new HashMap();
					pluginClassNames.put(plcname, plcname);
				}
				pnode = ((ImportExportTransformer)plobj).pluginExport(repoClient,
					nd, exportOptions.substitute(repoClient, nd), topNodes);
			}
			else
			{
				throw new RepoException("plugin instance is not ImportExportTransformer type");
			}
			
		}
		return pnode;
	}

	/**
	 * Variables with an empty name are skipped entirely. A null value is written as an empty
	 * attribute, and lastModified comes from getGlobalVarModTime.
	 */
	private void writeGlobalVariables() throws RepoException, IOException
	{
		String gvVals[][] = repoClient.getAllGlobalVarVals();
		if (gvVals == null || gvVals.length <= 0) return;

		indentLevel++;
		writeLine("<globalVariables>");
		indentLevel++;
		for (int i=0; i<gvVals.length; i++) {
			StringBuffer writeBuffer = new StringBuffer();
			writeBuffer.append("<globalVariable");
			if (gvVals[i][0].length() != 0) {
				writeBuffer.append(" name=\"");
				writeBuffer.append(entityEscape(gvVals[i][0]));
				writeBuffer.append("\"");
				// obfuscate the password global variables
				if (! "true".equalsIgnoreCase(System.getProperty("NO_PASSWORD_GV"))) {
					final String varType = lookupVarType(gvVals[i][0]);
					if (varType == "Password" && gvVals[i][1] != null) {
						// Same password rule as in buildTopNode: encode unless NO_PASSWORD_GV is
						// set, and leave values starting with "#!" as they are.
						if (!gvVals[i][1].startsWith("#!")) {
							try {
						    	gvVals[i][1] = com.tibco.security.ObfuscationEngine.encrypt(gvVals[i][1].toCharArray());
						      	} catch(com.tibco.security.AXSecurityException ex) {
						      		throw new RepoException("unable to obfuscate password global variable " + gvVals[i][0]);
						      	}
						}
					}
				}
				// obfuscation done
				writeBuffer.append(" value=\"");
				writeBuffer.append(gvVals[i][1] == null ? "" : entityEscape(gvVals[i][1]));
				writeBuffer.append("\"");
				writeBuffer.append(" lastModified=\"");
				writeBuffer.append(repoClient.getGlobalVarModTime(gvVals[i][0]));
				writeBuffer.append("\"");
				writeBuffer.append("/>");
				writeLine(writeBuffer.toString());
			}
		}
		indentLevel--;
		writeLine("</globalVariables>");

		indentLevel--;
	}


	/**
	 * Seeds the visited set with exportedNodes so subtrees already written are not walked again;
	 * if root itself was exported, the walk stops at once.
	 */
	private void collectReachable(RepoClient client,
									RepoNode root,
									HashSet reachable)
									throws RepoException

	{
		HashSet visisted = new HashSet();
		visisted.addAll(exportedNodes);
		collectReachableNodes(client, root, visisted, reachable);
	}

	/**
	 * Depth-first walk. A node rejected by exportOptions.exportNode is marked visited but not
	 * descended, so nothing beneath it becomes reachable through it.
	 */
	private void collectReachableNodes(RepoClient client,
					RepoNode node, HashSet visisted, HashSet reachable)
					throws RepoException
	{
		/*
		 * Not allow cyclic traversal.
		 */
     	if (visisted.contains(node)) return;
		visisted.add(node);
		if (!exportOptions.exportNode(client, node))
    	    return;

		if (node instanceof RepoObjectNode)
		{
			RepoObjectNode onode = (RepoObjectNode)node;
			Assoc data = onode.getData();
			if (data != null) collectAssocReferences(client,
												onode, data, visisted, reachable);
		}
		else
		{
			Iterator iter = ((RepoDirNode)node).getChildObjects(true, false);
			while (iter.hasNext())
				collectReachableNodes(client, (RepoNode)iter.next(),
									visisted, reachable);
		}
	}


	/**
	 * Recurses into nested Assoc values. Only GlobalName values that are chased and local add
	 * reachable nodes, and each of those is walked in turn.
	 */
	private void collectAssocReferences(RepoClient client,
											RepoObjectNode node,
															Assoc assoc,
										HashSet visisted,
										HashSet reachable)

														throws RepoException
	{
		int count = assoc.getCount();

		for (int i = 0; i < count; i++)
		{
			Object value = assoc.getNth(i).getValue();
			if (value instanceof GlobalName)
			{
				GlobalName reference = (GlobalName)value;
				if (exportOptions.chaseReference(client, node, reference)
					&& client.isLocalRef(reference))
				{
					RepoNode rn =
						client.getNode(reference, false, false, false, false);

					/*
					 * The node reached via the reference is available.
					 */
					reachable.add(rn);
					collectReachableNodes(client,
									 rn, visisted, reachable);
				}
			}
			else if (value instanceof Assoc)
			{
				collectAssocReferences(client, node,
										 (Assoc)value, visisted, reachable);
			}
		}
	}

	/**
	 * First builds the reachable set from every local referenced name. It then keeps the nodes not
	 * already exported whose ancestors are all unreachable, so each subtree is exported once
	 * through its highest reachable node. For example, from {/a, /a/b, /c} it drops /a/b because
	 * /a is reachable and keeps /a and /c. The order follows HashSet iteration.
	 */
	private void collectReferences()
									throws RepoException

	{
		Iterator iter = referencedNames.iterator();
		HashSet reachable = new HashSet();
		while (iter.hasNext())
		{
			GlobalName reference = (GlobalName)iter.next();
			if (repoClient.isLocalRef(reference))
			{
				/*
				 * The node reached via the reference is a to-be exported node
				 */
				RepoNode root =
					repoClient.getNode(reference, false, false, false, false);
				reachable.add(root);
				collectReachable(repoClient, root, reachable);
			}
		}

		iter = reachable.iterator();
		while (iter.hasNext())
		{
			RepoNode n = (RepoNode)iter.next();
			if (exportedNodes.contains(n)) continue;
			RepoNode parent = n.getParent();
			while (parent != null)
			{
				if (reachable.contains(parent))
				{
					n = null;
					break;
				}
				parent = parent.getParent();
			}
			if (n != null)
			{
				referenceNodes.add(n);
			}
		}
	}

	/**
	 * Called at level 1 from the constructor, so its children sit at level 2. Passing true for the
	 * reference flag makes nodes already written be skipped at every depth.
	 */
	private void writeReferences() 	throws RepoException, IOException
	{
		if (referenceNodes == null || referenceNodes.size() <= 0) return;

		writeLine("<references>");
		indentLevel++;
		int cnt = referenceNodes.size();
		for (int i = 0; i < cnt; i++)
		{
        	RepoNode node = (RepoNode)referenceNodes.get(i);
        	if (!exportedNodes.contains(node))
        		writeNode(node, node.getName(), true);

   		}
		indentLevel--;
		writeLine("</references>");
	}



	/**
	 * Counterpart of writeReferences that classifies instead of writing. The level increase still
	 * gates maxDepth in writeDirNodeRefs, so reference subtrees are cut one level sooner than top
	 * nodes, which start at level 0.
	 */
	private void writePendingNodes() throws RepoException 
	{
		if (referenceNodes == null || referenceNodes.size() <= 0) return;

		indentLevel++;
		for (int i = 0; i < referenceNodes.size(); i++)
		{
			RepoNode node = (RepoNode)referenceNodes.get(i);
			if (!exportedNodes.contains(node))
			  writeNodeEntry(node, node.getName(), true);
		}
		indentLevel--;
	}


	private void writeNode(RepoNode node, GlobalName name, boolean isReference)
									throws RepoException, IOException
	{
		// A rejected node is left out together with its whole subtree.
		if (!exportOptions.exportNode(repoClient, node))
			return;

		if (node instanceof RepoObjectNode)
		{
			RepoObjectNode objectNode = (RepoObjectNode)node;
			writeObjectNode(objectNode, name, isReference);
		}
		else
		{
			writeDirNode((RepoDirNode)node, name, isReference);
		}
	}

	private void writeNodeEntry(RepoNode node, GlobalName name, boolean isReference)
									throws RepoException
	{
		// Same filter as writeNode, applied before classification.
		if (!exportOptions.exportNode(repoClient, node))
			return;

		if (node instanceof RepoObjectNode)
		{
			RepoObjectNode objectNode = (RepoObjectNode)node;
			writeObjectNodeRefs(objectNode, name, isReference);
		}
		else
		{
			writeDirNodeRefs((RepoDirNode)node, name, isReference);
		}
	}

	/**
	 * Writes a dir element and, within the depth limit, its children. A name of depth 0 yields an
	 * empty name, and then the name attribute is omitted. With maxDepth 1, a top dir at level 1
	 * passes 1 <= 1 and writes its children at level 2; a child dir then fails 2 <= 1 and is
	 * written as an empty element. A negative maxDepth means no limit.
	 */
	private void writeDirNode(RepoDirNode dirNode, 
							GlobalName name,
							boolean isReference)
						throws IOException, RepoException
	{
		Date lastModified = dirNode.getLastModified();
		GlobalName nameObj = dirNode.getName();

		// Already-exported nodes are skipped only during reference passes.
		if (isReference && exportedNodes.contains(dirNode))
		{
			return;
		}

		// Recorded before the children are written, so ACL export and later reference checks see
		// this directory.
		exportedNodes.add(dirNode);

    	// Determine what name to use for this node.
    	// If given a name, use it.
    	// Otherwise, use name derived from node's full name.

    	String theName;
    	if (name == null)
    	{
			int depth = nameObj.depth();
			if (depth == 0)
	    		theName = "";
			else
	    		theName = nameObj.nameAt(depth - 1);
    	}
    	else
    	{
			theName = name.toString();
    	}

		StringBuffer writeBuffer = new StringBuffer();
		writeBuffer.append("<dir");
		if (theName.length() > 0)
		{
			writeBuffer.append(" name=\"");
			writeBuffer.append(entityEscape(theName));
			writeBuffer.append("\"");
		}
		if (lastModified != null)
		{
			writeBuffer.append(" lastModified=\"");
			writeBuffer.append(lastModified.getTime());
			writeBuffer.append("\"");
		}
		writeBuffer.append(">");
		writeLine(writeBuffer.toString());

		if (maxDepth < 0 || indentLevel <= maxDepth)
		{
		  	indentLevel++;
			Iterator iter = dirNode.getChildObjects(false, false);
			while (iter.hasNext())
			{
				RepoNode node = (RepoNode)iter.next();
				writeNode(node, null, isReference);
			}
			indentLevel--;
		}

		writeLine("</dir>");
	}


	/**
	 * Same walk and depth gate as writeDirNode, but it classifies nodes instead of writing them.
	 */
	private void writeDirNodeRefs(RepoDirNode dirNode, 
							GlobalName name, boolean isReference)
											throws RepoException
	{
		if (isReference && exportedNodes.contains(dirNode))
		{
			return;
		}

		exportedNodes.add(dirNode);
		classifyNode(dirNode);

		if (maxDepth < 0 || indentLevel <= maxDepth)
		{
		  	indentLevel++;
			Iterator iter = dirNode.getChildObjects(false, false);
			while (iter.hasNext())
			{
				RepoNode node = (RepoNode)iter.next();
				writeNodeEntry(node, null, isReference);
			}
			indentLevel--;
		}
	}


	/**
	 * Fetches the data with the substitution setting from exportOptions; null data is written as
	 * an object with no pairs. lastModified is written as epoch milliseconds.
	 */
	private void writeObjectNode(RepoObjectNode objectNode, 
							GlobalName name, boolean isReference)
							throws IOException, RepoException
	{
		Date lastModified = objectNode.getLastModified();
		GlobalName nameObj = objectNode.getName();

		if (isReference && exportedNodes.contains(objectNode))
		{
			/*
			 * Do not reexport the existing reference objects.
			 */
			return;
		}

		exportedNodes.add(objectNode);

    	// Determine what name to use for this node.
    	// If given a name, use it.
    	// Otherwise, use name derived from node's name.

    	String theName;
		// The depth is computed even when a name is given, but it is used only to take the last
		// segment when name is null.
		int depth = nameObj.depth();
		if (name == null) {
	    	if (depth == 0) theName = "";
			else theName = nameObj.nameAt(depth - 1);
		}
		else theName = name.toString();

		Assoc assoc = objectNode.getData(
			exportOptions.substitute(repoClient, objectNode),
			  false);

		if (assoc == null)
	    	assoc = new Assoc();

		if (null == lastModified)
	    	writeLine("<object name=\"" + entityEscape(theName)
		      	+ "\">");
		else
	    	writeLine("<object name=\"" + entityEscape(theName)
		      	+ "\" lastModified=\"" + lastModified.getTime() + "\">");


		indentLevel++;
		writeAssocPairs(objectNode, assoc);
		indentLevel--;
		writeLine("</object>");
	}



	/**
	 * Reads getData() without substitution because it only gathers references here; substitution
	 * is applied later, when buildTopNode converts the node.
	 */
	private void writeObjectNodeRefs(RepoObjectNode objectNode,
									GlobalName name, boolean isReference)
													throws RepoException
	{
		if (isReference && exportedNodes.contains(objectNode))
		{
			/*
			 * Do not reexport the existing reference objects.
			 */
			return;
		}

		exportedNodes.add(objectNode);
		classifyNode(objectNode);
		Assoc assoc = objectNode.getData();
		if (assoc == null)
		assoc = new Assoc();

		indentLevel++;
		collectAssocValues(objectNode, assoc);
		indentLevel--;
	}

	/**
	 * Pairs are written in index order, so duplicate names and their order are kept.
	 */
	private void writeAssocPairs(RepoObjectNode rootNode,
	 							 Assoc assoc) throws IOException, RepoException
	
									 
	{
		int count = assoc.getCount();
		for (int i = 0; i < count; i++)
		{
			AssocPair pair = assoc.getNth(i);
			Object value = pair.getValue();
			writeAssocPair(rootNode, pair.getName(), value);
		}
	}


	private void collectAssocValues(RepoObjectNode node, Assoc assoc)
										throws RepoException
	{
		int count = assoc.getCount();
		for (int i = 0; i < count; i++)
		{
			AssocPair pair = assoc.getNth(i);
			Object value = pair.getValue();
			collectAssocValue(node, pair.getName(), value);
		}
	}


	
	/**
	 * Maps each value type to one element: null to ref, Assoc to nested assoc, String to string,
	 * GlobalName to ref and byte[] to bytes. Any other type throws IllegalArgumentException and
	 * aborts the export.
	 */
	private void writeAssocPair(RepoObjectNode node, String name, Object value)
							 							 throws IOException, RepoException
	{
		if (value == null)
		{
			value = (GlobalName)value;
			writeLine("<ref name=\"" + entityEscape(name)
					+ "\" value=\"null\" type=\"" + "null" + "\" />");
		}
		else if (value instanceof Assoc)
		{
			writeLine("<assoc name=\"" + entityEscape(name) + "\">");
			indentLevel++;
			writeAssocPairs(node, (Assoc)value);
			indentLevel--;
			writeLine("</assoc>");
		}
		else if (value instanceof String)
		{
			writeLine("<string name=\"" + entityEscape(name)
				+ "\" value=\"" + entityEscape((String)value) + "\"/>");
		}
		else if (value instanceof GlobalName)
		{
			String type = null;
			GlobalName gn = (GlobalName)value;
			// This marker name is written with a leading slash and is never chased.
			if (gn.toString().equals("NodeUnAuthorizedTosee"))
			{
				if (type != null)
				writeLine("<ref name=\"" + entityEscape(name)
					+ "\" value=\"" + "/" + entityEscape(gn.toString()) + "\" type=\"" + type + "\" />");
				else
				writeLine("<ref name=\"" + entityEscape(name)
				+ "\" value=\"" + "/" + entityEscape(gn.toString()) + "\"" + "/" + ">");
			}
			else
			{
				// Only chased, local references are queued. The type attribute is "dir" for a
				// directory target and "null" for a missing one, while object targets or an
				// OperationFailedException leave it out.
				if (exportOptions.chaseReference(repoClient, node, gn)
					&& repoClient.isLocalRef(gn))
					referencedNames.add(gn);
				try
				{
					RepoNode n = repoClient.getNode(gn, false, false, false, false);
					if (n != null && n instanceof RepoDirNode)
						type = "dir";
					else if (n == null)
						type = "null";
				}
				catch (NodeNotFoundException e)
				{
					type = "null";
				}
				catch (OperationFailedException f)
				{
				}
				if (type != null)
					writeLine("<ref name=\"" + entityEscape(name)
					+ "\" value=\"" + entityEscape(gn.toString(repoClient.isLocalRef(gn)))
					+ "\" type=\"" + type + "\" />");
				else
					writeLine("<ref name=\"" + entityEscape(name)
						+ "\" value=\"" + entityEscape(gn.toString(repoClient.isLocalRef(gn))) + "\"" + "/" + ">");
			}
		}
		else if (value instanceof byte[])
		{
			writeLine("<bytes name=\"" + entityEscape(name) + "\">");

			byte[] bytes = (byte[])value;
			// The Base64 text is written in lines of at most 255 characters; 600 characters give
			// lines of 255, 255 and 90. Empty encoded text gives only the opening and closing
			// tags.
			StringBuffer ascii = new StringBuffer(com.tibco.infra.tools.Base64.encode(bytes));

			int len = ascii.length();
			final int maxLineSize = 255;
			int offset = 0;
			indentLevel++;
			while (true)
			{
				int nb = Math.min(maxLineSize, len - offset);
				if (nb <= 0)
					break;
				writeLine(ascii.substring(offset, offset + nb));
				offset += nb;
			}
			indentLevel--;
			writeLine("</bytes>");
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Counterpart of writeAssocPair that only collects references; strings, bytes and null values
	 * are ignored.
	 */
	private void collectAssocValue(RepoObjectNode node,
								String name, Object value)
								throws RepoException
	{
		if (value instanceof Assoc)
		{
	    	indentLevel++;
	    	collectAssocValues(node, (Assoc)value);
	    	indentLevel--;
		}
		else if (value instanceof GlobalName)
		{
			GlobalName gn = (GlobalName)value;
			if (gn.toString().equals("NodeUnAuthorizedTosee"))
				return;
			if (exportOptions.chaseReference(repoClient, node, gn)
					&& repoClient.isLocalRef(gn))
			{
		    	referencedNames.add(gn);
		}
		}
	}

	/**
	 * Level n above 0 gives 4n spaces. Past 20, the 80-space entry is followed by four spaces per
	 * extra level, so level 23 gives 80 + 12 = 92. Level 0 or below gives no indent.
	 */
	private void writeLine(String s)
						throws IOException
	{
		if (indentLevel > 0)
		{
        	if (indentLevel <= indentArray.length)
				writer.write(indentArray[indentLevel - 1]);
			else
			{
		    	int i = indentLevel - indentArray.length;
		    	writer.write(indentArray[indentArray.length - 1]);
		    	while (i-- > 0) writer.write("    ");
			}
		}
		writer.write(s);
		writer.newLine();
	}


/**
 * Escapes the five XML special characters plus CR and LF as numeric references, so line breaks
 * survive inside attribute values; for example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A
 * null argument throws NullPointerException at s.length().
 */
static String entityEscape(String s)
{
	StringBuffer sb = new StringBuffer(s.length());
	final int endPoint = s.length();
	for (int index = 0; index < endPoint; ++index)
	{
    	char ch = s.charAt(index);
    	switch (ch)
    	{

    	case '&':
        	sb.append("&amp;");
        	break;

    	case '>':
        	sb.append("&gt;");
        	break;

    	case '<':
        	sb.append("&lt;");
        	break;

    	case '\n':
        	sb.append("&#10;");
        	break;

    	case '\r':
        	sb.append("&#13;");
        	break;

    	case '"':
        	sb.append("&quot;");
        	break;

    	case '\'':
        	sb.append("&apos;");
        	break;

    	default:
        	sb.append(ch);
        	break;
    	}
	}
	return sb.toString();
}

	/**
	 * Looks up a variable's declared type in its group's defaultVars.substvar node. A variable
	 * with no parent segment, such as "pwd", uses /defaultVars/defaultVars.substvar; otherwise the
	 * escaped parent path is placed between. It returns "String" when no entry matches or when the
	 * lookup throws RepoException.
	 */
	private String lookupVarType(String globalVarName) {
			/*
			* Type is an attribute in substvar config.
			* i.e. defaultVars.substvar
			* <globalVariable name="xx" type="Password" ... />
			*/
		String varType = "String";
		GlobalName varName = new GlobalName("/" + globalVarName);
		// A name with no segments cannot be looked up, so the default type is returned.
		if (varName.depth() <= 0) {
			return varType;
		}
		
		GlobalName substvarConfigPath;
		
		StringBuffer pathBuffer = new StringBuffer();
	        pathBuffer.append('/');
		pathBuffer.append("defaultVars");
		if (varName.getParent().depth() > 0) {
	        pathBuffer.append('/');
	        pathBuffer.append(MapperUtilities.escape(varName.getParent().toString(), "#<>\"|\\:*?", false));
		}
	        pathBuffer.append("/defaultVars.substvar");
	        String path = pathBuffer.toString();
	
	        substvarConfigPath = new GlobalName(path);
		try {
		      	RepoNode configNode = repoClient.getNode(substvarConfigPath, true, false, false, false);
		      	if (configNode instanceof RepoObjectNode) {
			        Object configNodeData = ((RepoObjectNode)configNode).getData();
	
			        if (configNodeData instanceof Assoc) {
			          Assoc configNodeAssoc = (Assoc)configNodeData;

			          // find the globalVariable entry whose name matches the last part of the variable name
			          int varGroupCount = configNodeAssoc.getCount("globalVariable");
			          for (int jj=0; jj<varGroupCount; jj++) {
			            AssocPair varsGroupPair = configNodeAssoc.getNth("globalVariable", jj);
			            // Also skips a null result, since instanceof is false for null.
			            if (!(varsGroupPair instanceof AssocPair)) {
			              continue;
			            }
			            Object varsGroupPairVal = varsGroupPair.getValue();
			            if (!(varsGroupPairVal instanceof Assoc)) {
			              continue;
			            }
				         Assoc varsGroupAssoc = (Assoc)varsGroupPairVal;
				         Object varGroupNameObj = varsGroupAssoc.get("name");
				         if (!(varGroupNameObj instanceof String)) {
				           continue;
				         }
				         String varGroupName = (String)varGroupNameObj;
				         // Matches on the variable's last segment only; the group itself is chosen
				         // by the config path.
				         if (!(varName.nameAt(varName.depth() - 1).equals(varGroupName))) {
				           continue;
				         }
				         Object varTypeObj = varsGroupAssoc.get("type");
				         if (!(varTypeObj instanceof String)) {
				           continue;
				         }
				         // Interned so callers can compare the result against the literal
				         // "Password" by reference.
				         return ((String)varTypeObj).intern();

					}
				}
			}
		} catch (RepoException ex) {
			return "String";
		}
		return varType;
	}

	/**
	 * Orders nodes by the last segment of their name only, so nodes in different directories with
	 * the same leaf name compare as equal.
	 */
	public static class RepoNodeComparator implements Comparator
	{
		@Override
		public int compare(Object node1, Object node2)
		{
	    	RepoNode n1 = (RepoNode)node1;
	    	RepoNode n2 = (RepoNode)node2;
	    	GlobalName gn1 = n1.getName();
	    	GlobalName gn2 = n2.getName();
	
			String name1 = gn1.nameAt(gn1.depth() - 1);
			String name2 = gn2.nameAt(gn2.depth() - 1);
	
			return name1.compareTo(name2);
		}
	}
}
