/*
 * Upgrades an exported domain XML file by parsing it into a DOM with external entities turned off.
 * It then picks a handler class, either the one named on the command line or one built from the
 * domain name and the schema version in the file. Every "properties" element, nested ones
 * included, is passed depth-first to that handler, and the exceptions raised along the way are
 * collected. Those exceptions are printed, and then the changed DOM is written out indented. The
 * static helpers reuse the same walk with small handlers to find entities by ID, name, type or
 * URI. Other helpers build URIs and rewrite entity-store parent references.
 */
package com.tibco.pof.upgrade;

import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.KeyByName;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityOutputStream;
import com.tibco.pof.entitystore.dom.DomEntityInputStream;
import com.tibco.pof.entitystore.dom.DomEntityOutputStream;
import com.tibco.pof.util.SystemEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts a domain exported from file into a form that is acceptable by the
 * current version of Business Works. The converted file can then be imported
 * into the current domain by the ImportDomain class.
 */
public class UpgradeDomain {
  
  public static void main(String[] args) throws Exception {

    // From one to four arguments are allowed; any other count throws instead of printing usage.
    if (args.length < 1 || args.length > 4)
      throw new IllegalArgumentException("Usage: UpgradeDomain <DomainName> [<exportedDomainFile> [<upgradedDomainFile> [<upgradeClassName>]]]");
    String domainName = args[0];
    String exportDomainFile;
    String upgradedDomainFile;

    if (args.length >= 2) {
      exportDomainFile = args[1];
    } else {
      exportDomainFile = ExportDomain.getExportDomainFileName(domainName);
    }

    if (args.length >= 3) {
      upgradedDomainFile = args[2];
    } else {
      // When specifying the full path of the export file, instead of the just the file name,
      // strip out the file path portion to derive a default name for the loadable XML file.
      String currentWorkingDirectory = SystemEnvironment.getDomainHome();
      // Only '/' counts as a separator. For example, "/exports/Dom.xml" gives "Dom.xml" and then
      // "<domain home>/Dom.xml.upg".
      int index = exportDomainFile.lastIndexOf('/');
      String relativePathForExportDomainFile = index > 0 ? exportDomainFile.substring(index + 1) : exportDomainFile;
      upgradedDomainFile = currentWorkingDirectory + '/' + relativePathForExportDomainFile + ".upg";
    }
    
    String upgradeClassName;
    if (args.length >= 4) {
      upgradeClassName = args[3];
    } else {
      upgradeClassName = null;
    }

    try {
      // Status 0 follows a normal return; an exception thrown by the upgrade is printed and gives
      // status 1.
      if (!upgradeDomain(domainName, exportDomainFile, upgradedDomainFile, upgradeClassName)) {
        System.exit(1);
      }
      System.exit(0);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    } 
  }

  public static boolean upgradeDomain(String domainName, String exportDomainFile, String upgradedDomainFile, String upgradeClassName) throws Exception {

    // Step 1. Read in all entities from the export file. 
    System.out.println("Reading from file " + exportDomainFile + "...");

    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    // Do not resolve external entities
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
    Document document = documentBuilder.parse(new File(exportDomainFile));
    Element element = document.getDocumentElement();

    // Step 2. Get the handler that will upgrade the entities. 
    if (null == upgradeClassName) {
      // For example, domain "AdministrationDomain" with schema version 3 gives
      // "com.tibco.pof.upgrade.AdministrationDomain3".
      upgradeClassName = "com.tibco.pof.upgrade." + domainName + getSchemaVersionNumber(element);
    }

    // For each entity in the tree:
    // - Call the upgrade() method of the UpgradeDomainHandler.
    // - The Handler may choose to remove the original entity from 
    //   the tree, as well as adding/changing other entities.
    // - If an Exception is thrown, collect it.
    System.out.println("Upgrading entities...");
    // The class is built with its no-argument constructor and must implement UpgradeDomainHandler.
    // Exceptions from the handler end up in the returned list rather than stopping the walk.
    List<Exception> exceptions = walkChildren(element, element, (UpgradeDomainHandler) Class.forName(upgradeClassName).newInstance());

    // Print out Exceptions thrown during the upgrade operation.
    for (Exception e : exceptions) {
      // Upgrade errors are only printed; the output file is still written.
      e.printStackTrace();
    }

    // Step 3: Write out the upgraded domain to the upgraded domain file. 
    System.out.println("Writing upgraded domain to file " + upgradedDomainFile);

    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    Transformer transformer = transformerFactory.newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    StreamResult result = new StreamResult(new File(upgradedDomainFile));
    transformer.transform(new DOMSource(document), result);
    
    return true;
  }

  /**
   * Only direct children are searched, and the first "properties" element supplies the version as
   * its mSchemaVersionNumber int. If there is none, an IOException is thrown.
   */
  public static int getSchemaVersionNumber(Element element) throws IOException {

    NodeList childNodeList = element.getChildNodes();
    org.w3c.dom.Node childNode = null;
    int len = childNodeList.getLength();
    for (int i=0; i<len; i++) {
      childNode = childNodeList.item(i);
      if (childNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
        Element childElement = (Element) childNode;
        if (childElement.getTagName().equals("properties")) {
          DomEntityInputStream entityInputStream = 
            new DomEntityInputStream(childElement, null, null);
          return entityInputStream.readInt("mSchemaVersionNumber");
        }
      }
    }
    throw new IOException("Failed to find a schema version number - please specify on the command line.");
  }

  /**
   * A search handler that keeps the stream whose mID equals the target. A later match replaces an
   * earlier one, and it returns null so it adds nothing to the walk results.
   */
  class FindByID implements UpgradeDomainHandler {

    EntityInputStream mResult = null;
    String mID;

    public FindByID(String id) {
      mID = id;
    }

    public List upgrade(Element doc, Element parent, EntityInputStream in, EntityOutputStream out) throws Exception {
      String id = in.readString("mID");
      if (id.equals(mID)) {
        mResult = in;
      }
      return null;
    }
  }

  /**
   * Matches when mName equals the target and either the entity class name or the entity type class
   * name equals the requested type.
   */
  class FindByName implements UpgradeDomainHandler {

    EntityInputStream mResult = null;
    String mEntityType;
    String mName;

    public FindByName(String entityType, String name) {
      mEntityType = entityType;
      mName = name;
    }

    public List upgrade(Element doc, Element parent, EntityInputStream in, EntityOutputStream out) throws Exception {
      String name = in.readString("mName");
      if (name.equals(mName)) {
        if (in.getEntityClassName().equals(mEntityType)
            || in.getEntityTypeClassName().equals(mEntityType)) {
          mResult = in;
        }
      }
      return null;
    }
  }
  
  /**
   * Collects every stream whose entity type class name equals the requested type, in walk order.
   */
  class FindByEntityType implements UpgradeDomainHandler {
    List mResult = new ArrayList();
    String mEntityType;
    public FindByEntityType(String entityType) {
      mEntityType = entityType;
    }
    public List upgrade(Element doc, Element parent, EntityInputStream in, EntityOutputStream out) throws Exception {
      if (in.getEntityTypeClassName().equals(mEntityType)) {
        mResult.add(in);
      }
      return null;
    }
  }

  public static EntityInputStream getEntityInputStreamByID(Element doc, String id) throws IOException {
    // FindByID is an inner class, so a throwaway UpgradeDomain instance is needed to create it.
    // The list returned by the walk, with any exceptions in it, is discarded.
    FindByID findByID = (new UpgradeDomain()).new FindByID(id);
    walkChildren(doc, doc, findByID);
    return findByID.mResult;
  }

  public static EntityInputStream getEntityInputStreamByName(Element doc, String name, String entityType) throws IOException {
    FindByName findByName = (new UpgradeDomain()).new FindByName(entityType, name);
    walkChildren(doc, doc, findByName);
    return findByName.mResult;
  }
  
  public static List getEntityInputStreams(Element doc, String entityType) throws IOException {
    FindByEntityType findByEntityType = (new UpgradeDomain()).new FindByEntityType(entityType);
    walkChildren(doc, doc, findByEntityType);
    return findByEntityType.mResult;
  }
  
  /**
   * The URI is split into an entity class and a key. Classes that implement KeyByName are looked
   * up by name; all others are looked up by ID.
   */
  public static EntityInputStream getEntityInputStreamByURI(ClassLoader classLoader, Element doc, String uri) throws IOException, ClassNotFoundException {
    Class entityClass = UriFactory.getEntityType(classLoader, uri);
    String entityKey = UriFactory.getEntityKey(classLoader, uri);
    if (KeyByName.class.isAssignableFrom(entityClass)) {
      return getEntityInputStreamByName(doc, entityKey, entityClass.getName());
    } else {
      return getEntityInputStreamByID(doc, entityKey);
    }
  }

  /**
   * Call a UpgradeDomainHandler for each entity in the tree denoted by the parent Element.
   */
  public static List walkChildren(Element doc, Element parent, UpgradeDomainHandler handler) throws IOException {
    // Holds, in order, both the objects returned by the handler and the exceptions caught during
    // the walk.
    ArrayList results = new ArrayList();
    NodeList childNodeList = parent.getChildNodes();
    org.w3c.dom.Node childNode = null;
    Element childEntityElement = null;
    List entityElements = new ArrayList();
    int len = childNodeList.getLength();
    // hold a reference to all entity elements
    // as a subsequent call to upgrade method on an entity element 
    // could cause the rest of the elements to be deleted
    for (int i=0; i<len; i++) {
      childNode = childNodeList.item(i);
      // Non-element nodes such as text and comments are skipped; only "properties" elements count
      // as entities.
      if (childNode != null && childNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
        childEntityElement = (Element) childNode;
        if (childEntityElement.getTagName().equals("properties")) {
          entityElements.add(childEntityElement);
          DomEntityInputStream entityInputStream = 
            new DomEntityInputStream(childEntityElement, null, null);
        }
      }
    } 
    len = entityElements.size();
    for (int k=0; k<len; k++){
      childEntityElement = (Element)entityElements.get(k);
      DomEntityInputStream entityInputStream = 
        new DomEntityInputStream(childEntityElement, null, null);
      DomEntityOutputStream entityOutputStream = 
        new DomEntityOutputStream(childEntityElement, null);
      try {
        List result = handler.upgrade(doc, childEntityElement, entityInputStream, entityOutputStream);
        if (null != result) {
          results.addAll(result);
        }
        // An entity with no class name is removed after its handler call, and its children are not
        // walked.
        if (null == entityInputStream.getEntityClassName()) {
          String id = entityInputStream.readString("mID");
          // Remove any entities that do not explicitly have classes.
          parent.removeChild(childEntityElement);
        } else {
          // Recursion comes after the element's own handler call, so a parent is always handled
          // before its nested entities.
          result = walkChildren(doc, childEntityElement, handler);
          if (null != result) {
            results.addAll(result);
          }
        }
      } catch (Exception e) {
        // A failure in one entity, or in its subtree, is recorded and the walk moves on to the
        // next sibling.
        results.add(e);
      }
    }
    return results;
  }

  /**
   * The entity type class is loaded through the entity store's class loader when there is one,
   * otherwise through Class.forName. The result is true when that class is an EntityDomain, and a
   * missing class becomes a RuntimeException.
   */
  public static boolean isDomain(EntityInputStream in) throws IOException {
    try {
      Class entityTypeClass = null;
      if (in.getEntityStore() != null) {
        entityTypeClass = in.getEntityStore().getClassLoader().loadClass(in.getEntityTypeClassName());
      } else {
        entityTypeClass = Class.forName(in.getEntityTypeClassName());
      }
      if (!EntityDomain.class.isAssignableFrom(entityTypeClass)) {
        return false;
      }
      return true;
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Could not load class " + in.getEntityTypeClassName(), e);
    }
  }

  /**
   * Uses the same class-loader choice as isDomain, then builds the URI from the loaded type class.
   */
  public static String getURI(EntityInputStream in) throws IOException {
    if (null != in.getEntityStore()) {
      try {
        return getURI(in.getEntityStore().getClassLoader().loadClass(in.getEntityTypeClassName()), in);
      } catch (ClassNotFoundException e) {
        throw new RuntimeException("Could not load class " + in.getEntityTypeClassName(), e);
      }
    }
    try {
      return getURI(Class.forName(in.getEntityTypeClassName()), in);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Could not load class " + in.getEntityTypeClassName(), e);
    }
  }
  
  /**
   * For example, class a.B with ID "42" gives "a.B/42".
   */
  public static String getURIByID(Class entityClass, String id) throws IOException {
    return entityClass.getName() + '/' + id; 
  }  
  
  /**
   * Types that implement KeyByName are keyed by mName; all others are keyed by mID.
   */
  public static String getURI(Class entityClass, EntityInputStream in) throws IOException {
    if (KeyByName.class.isAssignableFrom(entityClass)) {
      return entityClass.getName() + '/' + in.readString("mName");
    }
    return entityClass.getName() + '/' + in.readString("mID"); 
  }

  /**
   * Rewrites mEntityStoreParent from an ID into a URI, or into null when the parent is a domain.
   * If no parent ID is set, nothing changes and the list comes back empty. A parent that cannot be
   * found is reported as an Exception in the returned list, not thrown.
   */
  public static List upgradeEntityStoreParent(Element doc, EntityInputStream in, EntityOutputStream out) throws IOException {
    ArrayList results = new ArrayList();
    String parentID = in.readString("mEntityStoreParent");
    if (null != parentID) {
      EntityInputStream parent = getEntityInputStreamByID(doc, parentID);
      if (null == parent) {
        results.add(new Exception("Failed to find parent ID " + parentID + " for entity of type " + in.getEntityTypeClassName() + 
          " with ID " + in.readString("mID")));
      } else {
        if (isDomain(parent)) {
          // If the parent is an EntityDomain, set to null.
          out.writeString("mEntityStoreParent", null);
        } else {
          if (null == parent) {
            results.add(new Exception("Could not find entity type for entity " + parentID));
            return results;
          } 
          // A non-domain parent is referred to by its URI, which is its type class name plus "/"
          // plus its name or ID.
          out.writeString("mEntityStoreParent", getURI(parent));
        }
      }
    }
    return results;
  }
  
  /**
   * The stored value may be an old ID or a new URI, so an ID lookup is tried first and URI
   * resolution second. URI resolution uses the class loader of the stream's own class.
   */
  public static EntityInputStream getParentEntityInputStream(Element doc, EntityInputStream in) throws IOException, ClassNotFoundException {
    String entityStoreParentURIorID = in.readString("mEntityStoreParent");
    EntityInputStream parent = getEntityInputStreamByID(doc, entityStoreParentURIorID);
    if (parent != null) {
      return parent;
    }
    return getEntityInputStreamByURI(in.getClass().getClassLoader(), doc, entityStoreParentURIorID);
  }
}
