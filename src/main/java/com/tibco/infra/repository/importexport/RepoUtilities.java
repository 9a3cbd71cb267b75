package com.tibco.infra.repository.importexport;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.PermissionInfo;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.ServerInfo;
import com.tibco.infra.repository.SessionValues;
import com.tibco.repo.Utilities;
import com.tibco.security.SecRTException;
import com.tibco.xml.util.SXE;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/** Utility class used by import/export to write the XML elements
 * in the import/export file or to obtain an element converter.
 */
public class RepoUtilities implements ImportExportPolicy {
    public static final String NAMESPACE_PREFIX = "http://www.tibco.com/namespaces/";
    public static final String NAMESPACE_ATTR = "xmlns";

    /** Write the SXE element.
     * @param sxe SXE element for import/export
     * @param node XML Node
     */
    public static void write(SXE sxe, RepoXMLNode node) {

        String appNamespace = node.getAppNamespace();
        String defaultNamespace = node.getDefaultNamespace();

        String nodeName = node.getNodeName();
        boolean isBytes = false;

        if ((appNamespace != null) && (defaultNamespace != null)) {
            nodeName = appNamespace + ":" + nodeName;
        }
        sxe.writeElem(nodeName, -1);

        if (defaultNamespace != null) {
            // The "genericAdapter" namespace is written as an empty default namespace rather than
            // under the prefix. The identity comparison works because intern() returns the
            // canonical literal.
            sxe.writeAttr(NAMESPACE_ATTR, defaultNamespace.intern()=="genericAdapter" ? "" : NAMESPACE_PREFIX + defaultNamespace);
        }
        if ((appNamespace != null) && (defaultNamespace != null)) {
            sxe.writeAttr(NAMESPACE_ATTR + ":" + appNamespace, NAMESPACE_PREFIX + appNamespace);
        }
        if ((appNamespace != null) && (defaultNamespace == null)) {
            sxe.writeAttr(NAMESPACE_ATTR, appNamespace.intern()=="genericAdapter" ? "" : NAMESPACE_PREFIX + appNamespace);
        }

        ArrayList attrList = node.getAttributes();
        if (attrList != null) {
            for (int i=0; i < attrList.size(); i++) {
               RepoXMLAttribute tempAttr = (RepoXMLAttribute)attrList.get(i);
               String attrName = tempAttr.getName();
               Object attrValue = tempAttr.getValue();
               // Only the last attribute decides chunking. An "isBytes" attribute followed by
               // another attribute turns it off again.
               isBytes = attrName.intern()=="isBytes";
               if (attrValue instanceof String) {
                   sxe.writeAttr(attrName, (String)attrValue);
               } else {
                   // Non-string values are written through toString, so a null value here throws.
                   sxe.writeAttr(attrName, attrValue.toString());
               }
            }
        }

        // A node with children never writes its own text value.
        Iterator iter = node.getChildNodes();
        if (iter.hasNext()) {
            // Node has other nodes, only get the child nodes
            while (iter.hasNext()) {
               write(sxe, (RepoXMLNode)iter.next());
            }
        } else {
            String data = node.getNodeValue();

            if (data != null) {

                if (isBytes) {
                    String sbData = data;
                    // Limit the buffer size to MAX CDATA buffer size
                    int total_length = sbData.length();
                    int loc = 0;
                    // Byte data is written as CDATA in pieces of at most 255 characters, each
                    // followed by a line break. For example, 600 chars is written as 255, 255 and
                    // 90.
                    int len = Math.min(255,total_length - loc);
                    String goodString = null;
                    while (len > 0) {
                        goodString = sbData.substring(loc, loc + len);
                        sxe.writeText(goodString, true);
                        sxe.writeLineBreak();
                        loc += len;
                        len = Math.min(255,total_length - loc);
                    }
                } else {
                    sxe.writeText(data, false);
                }
             }
        }
        sxe.flush(nodeName);

    }

    /**
     * get the converter for node
     *
     * @param node RepoNode value
     * @param client RepoClient value
     * @return Converter value
     */
    public static Converter getConverter(RepoNode node, RepoClient client) {
        if (node instanceof RepoDirNode) {
            return null;
        }
        String dirname=node.getName().toString();

        // Tests run in this order, so a name containing several of these paths gets the first
        // matching converter.
        if (dirname.indexOf("/tibco/public/scalar/") != -1 ||
              dirname.indexOf("/tibco/public/class/") != -1 ||
              dirname.indexOf("/tibco/public/sequence/") != -1 ||
              dirname.indexOf("/tibco/public/union/") != -1 ||
              dirname.indexOf("/tibco/public/association/") != -1) {

            return new SchemaNodeConverter(client);
        } else if (dirname.indexOf("/tibco/public/endpoint/") != -1) {

            return new EndpointNodeConverter(client);

        } else if (dirname.indexOf("/tibco/public/session/") != -1) {

            return new SessionNodeConverter(client);

        } else if (dirname.indexOf("/tibco/private/adapter/") != -1) {

            return new AdapterNodeConverter(client);

        } else if (dirname.indexOf("/tibco/private/mb/instances/") != -1) {

            return new MBTransformNodeConverter(client);
        } else if (dirname.indexOf("/tibco/private/mb/config/") != -1   ||
	                 dirname.indexOf("/tibco/private/mb/templates/") != -1  ||
	                 dirname.indexOf("/tibco/private/mb/session/") != -1  ) {

             return new MBNodeConverter(client);
        } else {
            return new DefaultConverter(client);
        }
    }

    /** get the top node in the repository element.
     * @return top node
     */
    public static RepoXMLNode getTopNode() {
        ArrayList attrList = new ArrayList();
        attrList.add(new RepoXMLAttribute("xmlns:xsi","http://www.w3.org/2000/10/XMLSchema-instance"));
        attrList.add(new RepoXMLAttribute("xsi:schemaLocation","http://www.tibco.com/namespaces/Repository file:Repository.xsd"));
        attrList.add(new RepoXMLAttribute("xmlns","http://www.tibco.com/namespaces/Repository"));

	return new RepoXMLNode("repository", null, attrList, null, null);
    }

    /** construct the connection url from a url that contains
     * authFile=fullpathofthefile
     * @param inurl url
     * @return a new url
     * @throws FileNotFoundException when the file is not found
     * @throws IOException when failed in getting properties
     * @throws SecRTException when failed in deobfuscating password
     */
    public static String constructRepoUrl(String inurl) throws java.io.FileNotFoundException, IOException, SecRTException {
	String url = inurl;
	String filePath = getAuthFileFromUrl(url);

	// Strip off the authFile part of the URL
	url = stripAuthFileFromUrl(url);

	if (filePath != null) {
	    // The stream opened here is not closed.
	    InputStream is = new java.io.FileInputStream(filePath);
	    Properties ps = getProperties(is);

	    // Filter in the rest of the file;
	    url = appendPropertyToUrl(url, ps);
	}
	return url;
    }

    /** Strip the auth file from the URL
     * @param url url
     * @return new url
     */
    public static String stripAuthFileFromUrl(String url) {
	String newUrl = null;
	String trailStr = null;

	int afIndex = url.indexOf("authFile");
	// The "authFile" segment and the separator before it are removed, keeping everything from the
	// next ':' that is not a drive/path colon. With no later ':', the rest of the URL is dropped.
	if (afIndex > 0) {
	    newUrl = url.substring(0, afIndex - 1);
	    trailStr = url.substring(afIndex);
	    // 58 is the ':' character.
	    int index = trailStr.indexOf(58);
	    if (index > 0) {
		// This skips a colon directly followed by a path separator, as in "C:\". A ':' at the
		// final position would read past the end.
		char nextChar = trailStr.charAt(index + 1);
		if ((nextChar == '/') || (nextChar == '\\')) {
		    // Move on to the next ':'
		    index = trailStr.indexOf(58, index + 1);
		}

		if (index > 0) {
		    String finalPart = trailStr.substring(index);
                    newUrl = newUrl + finalPart;
		}
	    }
	} else {
	    newUrl = url;
	}
	return newUrl;
    }

    /** Get the authFile from the URL.
     * The auth file should contain the properties required to connect to the repository
     * @param url url
     * @return String as the auth file path;
     *  return <code>null</code> if the url has no authFile
     */
    public static String getAuthFileFromUrl(String url) {
	char osDelimiter = System.getProperty("file.separator").charAt(0);
	String filePath = null;
	int authFilePos = url.indexOf("authFile");
	if (authFilePos > 0) {
	    String trailStr = url.substring(authFilePos);
	    int paramPos = trailStr.indexOf('=');
	    int nextColonPos = trailStr.indexOf(':');
	    if (nextColonPos > 0) {
	        char nextChar = trailStr.charAt(nextColonPos + 1);
		if ((nextChar == '/') || (nextChar == '\\')) {
		    // Move on to the next ':'
		    nextColonPos = trailStr.indexOf(':', nextColonPos + 1);
		}
	    }
	    // This also covers the case where no colon is found (-1), so the rest of the URL after '='
	    // is used. If no '=' is present, the text after "authFile" is taken as is.
	    if (nextColonPos > paramPos) {
	        filePath = trailStr.substring(paramPos+1, nextColonPos).trim();
	    } else {
	        filePath = trailStr.substring(paramPos + 1).trim();
	    }

	    // The file path must be parsed according to the operating system reading this file
	    if ((filePath.indexOf('\\') > 0) && (osDelimiter != '\\')) {
	        // Change to the OS delimiter
                filePath = filePath.replace('\\', osDelimiter);
	    } else if ((filePath.indexOf('/') > 0) && (osDelimiter != '/')) {
		// Change to the OS delimiter
                filePath = filePath.replace('/', osDelimiter);
	    }
	}

	return filePath;
    }

    /** Get Properties from the InputStream.
     * @param is InputStream containing the properties
     * @return Properties
     * @throws IOException when unable to load the properties
     */
    public static Properties getProperties(InputStream is) throws IOException {
	Properties props = new Properties();
	props.load(is);
	return props;
    }

    /** Filter the properties into the URL and return a new URL
     * @param url Repository URL in String
     * @param ps Properties to be set
     * @return URL in String form with appended properties
     * @throws SecRTException when unable to deobfuscate password
     */
    public static String appendPropertyToUrl(String url, Properties ps) throws SecRTException {
        // Check against the URL stream that is to be prefixed here
	if (url.startsWith("tibcr")) {
	    return appendRemotePropertyToUrl(url, ps);
	} else {
	    return appendLocalPropertyToUrl(url, ps);
	}
    }

    /** Append remote properties to URL.
     * @param origUrl url
     * @param ps Properties
     * @return URL in String form
     * @throws SecRTException when unable to determine password
     */
    public static String appendRemotePropertyToUrl(String origUrl, Properties ps) throws SecRTException {
	// Add the properties to the URL if not already present.
	// The list must stay sorted for the binary search.
	String [] properties = { "daemon",  "discoveryTime",  "network",  "password",  "rva",  "server",  "service",  "subject",  "timeout",  "userName"};
	StringBuffer newUrl = new StringBuffer(origUrl);
	for (Enumeration en = ps.propertyNames(); en.hasMoreElements();) {
	    String key = (String)en.nextElement();
	    if (Arrays.binarySearch(properties, key) >= 0) {
		// Do not add the key if the URL already contains it
		int check = origUrl.indexOf(key);
		if (check < 0) {
		    // Append the keys in here
		    String prop = ps.getProperty(key);
		    if (prop != null) {
			prop = prop.trim();
			newUrl.append(':');
			newUrl.append(key);
			newUrl.append('=');
			// Check for obfuscation
			if ((prop.length() > 1) && (prop.charAt(0) == '#'))
			{
			    newUrl.append(Utilities.deObfuscate(prop.substring(1)));
			} else {
			    newUrl.append(prop);
			}
		    }
		}
	    }
	}
	return newUrl.toString();
    }

    /** Append local properties to URL.
     * @param origUrl Original URL
     * @param ps Properties
     * @return URL in String form with appended Properties
     */
    public static String appendLocalPropertyToUrl(String origUrl, Properties ps) {
	String key = "userName";
	String userName = ps.getProperty(key);
	// Local URLs only take userName from the file.
	if ((origUrl.indexOf(key) < 0) && (userName != null)) {
	    origUrl += ":" + key + "=" + userName;
	}
	return origUrl;
    }

    /** Connect to the repository with the specified URL.
     * @param inurl Repository connection URL
     * @return connected RepoClient if successful, returns <code>null</code> if not
     */
    public static RepoClient connectURL(String inurl) {
	return ImportFile.connectURL(inurl);
    }

    static SessionValues getSessionValues(String newUrl) throws RepoException {
	String eticket = "EMBEDDED_TICKET_PLACEHOLDER";
	String embeddedTicket = ":embeddedTicket=" + eticket;

	SessionValues sv = new SessionValues(newUrl, true);
	// An absent or empty user name falls back to a fixed utility name.
	if ((sv.userName == null) || (sv.userName.length() == 0)) {
	    sv.userName = "ImportFileUtility";
	}

	// A ticket already set in the URL properties is kept.
	if (sv.props.getProperty("repoFactory.rvEmbeddedTicket") == null) {
	    sv.props.setProperty("repoFactory.rvEmbeddedTicket", eticket);
	}

	return sv;
    }

    static RepoFactory getFactory(SessionValues sv) throws RepoException {
	RepoFactory factory = new RepoFactory(sv.props);

	// get instance and server name
        InstanceInfo ii;
        String serverName = sv.serverName;
        if (serverName == null) {
            ii = factory.getInstanceByName(sv.instanceName, sv.type);
            if (ii == null) {
                throw new RepoException("Failed in getting instance " + sv.instanceName);
            }
            serverName = ii.getProperty("serverName");
        }

        ServerInfo si = factory.getServerByName(serverName);
        if (si == null) {
                throw new RepoException("Failed in getting server " + serverName);
        }

        String isSecurityEnabled = si.getProperty("isSecurityEnabled");
        // Only a server reporting security mode is accepted. An absent property counts as
        // disabled.
        if ((isSecurityEnabled == null) || isSecurityEnabled.equals("false")) {

            throw new RepoException("server " + serverName + " is not running in security mode, security import/export is not allowed");
        }

	// authenticate
	if (sv.password != null) {
            factory.authentication(si, sv.userName, sv.password);
	} else {
            // Without a password, this authenticates with empty credentials.
            factory.authentication(si, "", "");
	}
        return factory;
    }

    /** Get security admin acl information for an instance as Repo XML node.
     * @param newUrl url
     * @return RepoXMLNode with the admin information as RepoXMLNode.
     * @throws RepoException when failed
     */
    static RepoXMLNode getAdminNodes(String newUrl) throws RepoException {
	SessionValues sv = getSessionValues(newUrl);
	RepoFactory factory = getFactory(sv);

	// The instance is looked up again here, and its result is not checked for null before use.
	InstanceInfo ii = factory.getInstanceByName(sv.instanceName, sv.type);

	ArrayList alist = new ArrayList();
        alist.add(new RepoXMLAttribute("name",sv.instanceName));
        RepoXMLNode xmlNode = new RepoXMLNode("instance",null,alist,null,null);

        PermissionInfo pi = factory.getAdminAcl(ii);

	alist = new ArrayList();
	alist.add(new RepoXMLAttribute("name",pi.getPriv()));
	RepoXMLNode adminRuleNode = new RepoXMLNode("rule",null,alist,null,null);
        Vector adminAclList = pi.getACL();
        for (int i = 0, size = adminAclList.size(); i < size; i++) {
            RepoXMLNode acl = new RepoXMLNode("acl", adminAclList.get(i).toString(),null,null,null);
            adminRuleNode.appendChild(acl);
        }
	xmlNode.appendChild(adminRuleNode);

        pi = factory.getGlobalVarAcl(ii);

	alist = new ArrayList();
	alist.add(new RepoXMLAttribute("name",pi.getPriv()));
	RepoXMLNode globalVarRuleNode = new RepoXMLNode("rule",null,alist,null,null);
        Vector globalVarAclList = pi.getACL();
        for (int i = 0, size = globalVarAclList.size(); i < size; i++) {
            RepoXMLNode acl = new RepoXMLNode("acl", globalVarAclList.get(i).toString(),null,null,null);
            globalVarRuleNode.appendChild(acl);
        }
	xmlNode.appendChild(globalVarRuleNode);

	return xmlNode;
   }


}
