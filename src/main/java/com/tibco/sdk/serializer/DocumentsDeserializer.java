package com.tibco.sdk.serializer;

import com.tibco.sdk.MException;
import com.tibco.sdk.MProperties;
import com.tibco.sdk.MPropertiesRegistry;
import com.tibco.sdk.MPropertyElement;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.sdk.metadata.MClassDescription;
import com.tibco.sdk.metadata.MClassRegistry;
import com.tibco.sdk.serializer.metadata.AssociationDeserializer;
import com.tibco.sdk.serializer.metadata.ClassDeserializer;
import com.tibco.sdk.serializer.metadata.SequenceDeserializer;
import com.tibco.sdk.serializer.metadata.UnionDeserializer;

import java.util.Enumeration;

/**
 * Reads the MDocument.
 *
 */
public class DocumentsDeserializer
    extends PropertyReader {

  protected MPropertiesRegistry propertiesRegistry;
  protected MClassRegistry classRegistry;

  /**
   * Appended to a property path to find the object's type, e.g. "/x" + "/objectType".
   */
  private final static String objectTypeKey = "/objectType";

  private final static String classTypeName = "class";
  private final static String unionTypeName = "union";
  private final static String assocTypeName = "association";
  private final static String seqenceTypeName = "sequence";

  /**
   * Name prefixes used by getObjectType when no explicit objectType property exists. Sequence is
   * checked first.
   */
  private final static String classPrefix = "/tibco/public/class/ae";
  private final static String unionPrefix = "/tibco/public/union/ae";
  private final static String assocPrefix = "/tibco/public/association/ae";
  private final static String sequencePrefix = "/tibco/public/sequence/ae";

  /**
   * Creates a new MDocumentsDeserializer instance.
   * @param classReg The ClassRegistry
   * @param theRegistry The PropertiesRegistry
   *
   * @exception MException
   */
  public DocumentsDeserializer(MClassRegistry classReg, MPropertiesRegistry theRegistry) throws MException {
    propertiesRegistry = theRegistry;
    classRegistry = classReg;
    // The field is assigned before this check, but the exception stops construction anyway.
    if (classRegistry == null) {
      throw new MException("AESDKJ-0413", "MClassRegistry");
    }
    if (theRegistry == null) {
      throw new MException("AESDKJ-0413", "MPropertiesRegistry");
    }
    // These are the top-level type names this reader handles itself; other names go to the child
    // deserializers below.
    knownNames.addElement("metadata");
    knownNames.addElement("loadUrl");

    addChildDeserializer(new ClassDeserializer(classReg));
    addChildDeserializer(new AssociationDeserializer(classReg.getClassFactory()));
    addChildDeserializer(new UnionDeserializer(classReg.getClassFactory()));
    addChildDeserializer(new SequenceDeserializer(classReg.getClassFactory()));
  }

  /**
   * Return the document associated with the name. It is a helper method to start
   * the deserialization of the document content from the top-level.
   *
   * @param objectName The name of the Adapter object.
   * @return The Adapter object
   * @exception MException
   */
  public synchronized Object readObjectByName(String objectName) throws MException {
    // A missing or unreadable objectType property is not an error here; the type then falls back
    // to the name prefix.
    MProperties properties = propertiesRegistry.newProperties(objectName);

    String typeKey = null;
    try {
      typeKey = properties.getString(objectTypeKey);
    } catch (Exception e) {
    }

    if (typeKey == null) {
      // Try to get the object type from the
      // Name itself. If this fails, there is
      // a problem with the top-level object name
      typeKey = getObjectType(objectName);
      if (typeKey == null) {
        throw new MException("AESDKJ-0448", "objectType", objectName);
      }
    }

    // A fresh deserializer is used so this call does not disturb this instance's contextStack.
    DocumentsDeserializer deserializer = new DocumentsDeserializer(classRegistry, propertiesRegistry);

    Object result = null;

    result = deserializer.read(new PropertyContext(properties, typeKey, "", typeKey));

    return result;

  }

  // This method will use the typeKey parameter as the
  // object type name,
  private synchronized Object readTypedObject(String parentName, String typeKey) throws MException {
    Object result = null;

    // Scalars have no typed object to read, so null is returned.
    if (typeKey.equals("scalar")) {
      return null;
    }

    // Read the typed object below the parent path
    DocumentsDeserializer deserializer = new DocumentsDeserializer(classRegistry, propertiesRegistry);

    result = deserializer.read(new PropertyContext(getCurrentProperties(), typeKey, parentName, typeKey));
    // Every non-association result is cast to MClassDescription, so other child readers must
    // return that type when XSD generation is on.
    if (classRegistry.xsdGenerationFlag() && typeKey.equals(assocTypeName) != true) {
      classRegistry.getXsdRegistry().registerPath( ( (MClassDescription) result).getFullName());
    }

    return result;
  }

  /**
   * Walks the property tree recursively and returns null; results are recorded through the
   * registries as a side effect.
   */
  protected Object readProperty(String path) throws MException {

    MProperties props = getCurrentProperties();
    String typeKey = null;

    try {
      typeKey = props.getString(path + objectTypeKey);
    } catch (Exception ignoreException) {
    }

    if (typeKey != null) {
      return readTypedObject(path, typeKey);
    }

    Object result = null;
    Object obj = null;

    try {
      // A missing path yields null rather than an error.
      obj = props.get(path);
    } catch (Exception e) {
      return null;
    }

    // A repository object (a loadUrl reference leads to one) is typed by its own name, not the path.
    String nameType = getObjectType(String.valueOf(((MPropertyElement) obj).getFullName()));
    if (nameType != null) {
      readTypedObject(path, nameType);
      return null;
    }

    // Assumes the value at a path without objectType is an MPropertyElement.
    Enumeration objEnum = ( (MPropertyElement) obj).elements();
    Object item = null;

    while (objEnum.hasMoreElements()) {
      item = objEnum.nextElement();
      if (item instanceof MPropertyElement) {
        readProperty(path + '/' + SdkUtil.afterLastSeparator( ( (MPropertyElement) item).getPath()));
      } else {
        // A leaf value means the path itself names the object; the first prefix match is read once
        // and the loop stops.
        String typeName = getObjectType(path);
        if (typeName != null) {
          result = readTypedObject(path, typeName);
          break;
        }
      }
    }

    return null;
  }

  /**
   * Returns null when no prefix matches, which callers treat as "no type".
   */
  String getObjectType(String name) {
    if (name.startsWith(sequencePrefix)) {
      return seqenceTypeName;
    } else if (name.startsWith(classPrefix)) {
      return classTypeName;
    } else if (name.startsWith(unionPrefix)) {
      return unionTypeName;
    } else if (name.startsWith(assocPrefix)) {
      return assocTypeName;
    }
    return null;
  }

  @Override
  protected Object readAnySupportedType(String typeKey) throws MException {
    if (typeKey.equals("loadUrl")) {
      return readLoadUrl();
    } else if (typeKey.equals("searchUrl")) {
      return readSearchUrl();
    } else if (typeKey.equals("metadata")) {
      return readMetadata();
    } else {
      return null;
    }
  }

  Object readLoadUrl() throws MException {
    // Reads the whole subtree under the current path.
    readProperty(getCurrentPath());
    return null;
  }

  Object readMetadata() throws MException {
    readAll("loadUrl");
    readAll("searchUrl");
    return null;
  }

  /**
   * The store path and the current prefix are concatenated into a single search path entry.
   */
  Object readSearchUrl() throws MException {
    String storeName;
    storeName = getCurrentProperties().getPath();

    String objectPath;
    objectPath = getCurrentPath();
    storeName = storeName + objectPath;
    classRegistry.addToSearchPath(storeName);
    return null;
  }

  /**
   * The string representation of the current object.
   *
   * @return String representation of the current object
   */
  @Override
  public String toString() {
    return "MDocumentsDeserializer: " + super.toString();
  }
}
