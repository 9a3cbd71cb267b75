package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A Converter which converts MB transformation nodes to XML document nodes. 
 */
public class MBTransformNodeConverter extends MBNodeConverter {
	

	public MBTransformNodeConverter( RepoClient client ) {
		super( client );
	}

	/**
	 * Exports a transformation directory as a "transformation" element whose globalName is
	 * relative. Object children are converted in full, and subdirectories are only referenced as
	 * _subTr elements, which the importer skips.
	 */
	protected RepoXMLNode convertDir( RepoNode node, boolean recursive ) throws RepoException {
		if (node == null || !(node instanceof RepoDirNode)) { 
			throw new RepoException("convertDir: not allowed when member mRepoNode is null or non-directory type repo node");
		}
		String dirName = node.getName().toString();

		ArrayList attributes = new ArrayList();
			attributes.add(new RepoXMLAttribute("globalName", getRelativeName(dirName, null ,false)));

		RepoXMLNode dirNode; // return value
		dirNode = new RepoXMLNode("transformation", null, attributes, null,null);

		Iterator j = ((RepoDirNode)node).getChildObjects(false, false);
		while (j.hasNext()) {
			RepoNode child = (RepoNode) j.next();
			if ( child instanceof RepoObjectNode ) {
			 	dirNode.appendChild(convert(child, recursive));
			}
			else {
			  //the child node is a sub-transformation
				dirNode.appendChild(new RepoXMLNode("_subTr",getRelativeName(child.getName().toString(), null , true), null , null, null ));
				continue;
			}
		}
		setNamespaces(dirNode, node);
		return dirNode;
	}


	protected RepoXMLNode convertObj( RepoNode node, boolean recursive ) throws RepoException {

		if (node == null || !(node instanceof RepoObjectNode)) { 
			throw new RepoException("convertObj: not allowed when member mRepoNode is null or non-object type repo node");
		}
		RepoObjectNode objNode = (RepoObjectNode) node;

		String objName = node.getName().toString();

		// A node without data is exported as an empty association, not as null.
		Assoc assocData = objNode.getData(recursive, false);
		if (assocData == null) assocData = new Assoc();

        RepoXMLNode resultNode = new RepoXMLNode(
                node.getRelativeName(), null, null, null, null);
		convertAssoc(assocData,resultNode, objName.intern());
        return resultNode;
	}



	/**
	 * This method is used to convert a node of atom type to XML DOM subtree.
	 *
	 * @param name	A node name to be used as an element name
	 * @param parentElem parent XML node, to which a new subtree is to be added   
	 * @param fullName Full name of parentElem's parent node name. For root, assign null. 
	 * @param value	Value of a node to be converted
	 * @return RepoXmlNode element node
	 */
	protected RepoXMLNode convertStringValue(String name, 
				RepoXMLNode parentElem, String fullName, String value) {
		
		RepoXMLNode ret = null;

			// Connection entries under an instance's _connections are written in the form that the
			// importer's "connection" branch reads. The entry name becomes Source and the value
			// becomes Dest.
			if(RepoMapping.match(fullName, "/tibco/private/mb/instances/*/_connections")) {
				//MB connection element, referring to transformation's _connections child,
				//with the two children "Source" and "Dest"
				{
					ret = new RepoXMLNode("connection", null, null, null, null);
					RepoXMLNode elem = new RepoXMLNode("Source", Repo2XMLEscape.tokenNameEscapeReverse(name), null, null, null);
						ret.appendChild(elem);
					elem = new RepoXMLNode( "Dest", value, null, null, null);
						ret.appendChild(elem);
				}
			} else {
					ret = new RepoXMLNode( name, value, null, null, null);
			}

		return ret;
	}

		
	/**
	 * This method is used to convert a RepoObjectRef Node to XML subtree.
	 * Only used for converting properties whose value is global name
	 *
	 * @param name a node name to be used as a element name
	 * @param parentElem parent XML node, to which a new subtree is to be added   
	 * @param fullName Full name of parentElem's parent node name. For root, assign null. 
	 * @param refValue	Value of a node to be converted
	 * @return the XML node created for the reference
	 * @throws RepoException repository related exceptions
	 */

	 protected RepoXMLNode convertGlobalNameValue(String elementName, 
					  RepoXMLNode parentElem,
					  String fullName,
					  GlobalName refValue)
			throws RepoException {

		RepoXMLNode ret;

		ArrayList list = new ArrayList();

		// isRef holds whether the target is an object node. The importer treats isRef="false" as a
		// directory reference.
		list.add(new RepoXMLAttribute("isRef", new Boolean(isObjectNode(refValue))));

                                String globalName;
                                // Local references keep their full name. Other references use
                                // toString(false).
                                if(mClient.isLocalRef(refValue))
                                        globalName = refValue.toString();
                                else
                                        globalName = refValue.toString(false);

			// A target the user is not allowed to see is written with a leading "/" so that the
			// importer takes it as absolute and does not rewrite it.
			if(globalName.intern() == "NodeUnAuthorizedTosee") {
				if(RepoMapping.match(fullName, "/tibco/private/mb/instances/*/_mapperSpec/inSchemas")) {
					ret = new RepoXMLNode("schemaInstance", null, null, null, null);
					RepoXMLNode elem = new RepoXMLNode("instanceName", elementName, null, null, null);
						ret.appendChild(elem);
					elem = new RepoXMLNode("inSchema", "/"+globalName.intern(), list, null, null);
						ret.appendChild(elem);
				} else {
					ret = new RepoXMLNode(elementName, "/"+globalName.intern(), list, null, null);
				} 
			} else {
				globalName = globalName.intern();

				// The type attribute is recorded only for union references and for non-indexed
				// sequence references. The importer then rebuilds the matching public prefix from
				// it, and a missing type there falls back to class.
				if(RepoMapping.isPartOfMBSchemaRef(elementName)) {
					if(RepoMapping.hasAeUnionPrefix(globalName)
						||
						(RepoMapping.hasAeSequencePrefix(globalName) && !RepoMapping.match(globalName, "*sequence[*]")) 
						) {
						//record the type of union and sequence references
						list.add(new RepoXMLAttribute("type", refValue.nameAt(2)));
					}
				}


				// References under _mapperSpec/inSchemas become schemaInstance elements with
				// instanceName followed by inSchema. The importer reads them in that order.
				if(RepoMapping.match(fullName, "/tibco/private/mb/instances/*/_mapperSpec/inSchemas")) {
					ret = new RepoXMLNode("schemaInstance", null, null, null, null);
					RepoXMLNode elem = new RepoXMLNode("instanceName", elementName, null, null, null);
						ret.appendChild(elem);
					elem = new RepoXMLNode("inSchema", globalName, list, null, null);
						ret.appendChild(elem);
				} else {
					ret = new RepoXMLNode(elementName, getRelativeName(globalName, null ,true), list, null, null);
				}
			}
		return ret;
	 }



}
