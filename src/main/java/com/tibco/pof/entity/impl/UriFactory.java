package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityStoreConfiguration;
import com.tibco.pof.entity.KeyByName;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.util.Strings;
import java.net.URLDecoder;
import com.tibco.pof.util.URLEncoder;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class UriFactory {

    public static final char URI_CLASS_SEPARATOR = '/';
    public static final char URI_PART_SEPARATOR = '/';
    public static final String URI_SCHEME = "pof:";
    public static final String URI_FULLY_QUALIFIED_SEPARATOR = "//";
    public static final String URI_FULLY_QUALIFIED_PREFIX = URI_SCHEME + URI_FULLY_QUALIFIED_SEPARATOR;

    /**
     * These three maps are plain HashMaps with no locking of their own, so callers that register
     * mappings must serialise access.
     */
    private static Map shortNameByClassName = new HashMap(1024); // String class name --> String short name
    private static Map classNameByShortName = new HashMap(1024); // String short name --> String class name
    /**
     * Caches the result of loadMapping(Class) so the reflection lookup runs once per class.
     */
    private static Map shortNameByClass = new HashMap(1024); // cache between Class and short name

    // --------- Mapping of well known type names to shorter referrable names

    static {
        shortNameByClassName.put("com.tibco.pof.administrator.model.ConsoleDescriptor", "ConsoleDescriptor");
        shortNameByClassName.put("com.tibco.pof.administrator.model.TabDescriptor", "TabDescriptor");
        shortNameByClassName.put("com.tibco.pof.administrator.model.AdministratorModel", "AdministratorModel");
        shortNameByClassName.put("com.tibco.pof.admindomain.ApplicationConfiguration", "ApplicationConfiguration");

        classNameByShortName.put("ConsoleDescriptor", "com.tibco.pof.administrator.model.ConsoleDescriptor");
        classNameByShortName.put("TabDescriptor", "com.tibco.pof.administrator.model.TabDescriptor");
        classNameByShortName.put("AdministratorModel", "com.tibco.pof.administrator.model.AdministratorModel");
        classNameByShortName.put("ApplicationConfiguration", "com.tibco.pof.admindomain.ApplicationConfiguration");
    }

    /** Checks whether uri given is a relative URI. Note: Assumes that URI being checked is well-formed. */
    public static boolean isRelativeURI(String uri) {
        if(uri == null || !uri.startsWith(URI_SCHEME)) throw new IllegalArgumentException("Unrecognized URI:" + uri);
        if(uri.charAt(URI_SCHEME.length()) != URI_PART_SEPARATOR) throw new IllegalArgumentException("Unrecognized URI:" + uri);
        if(uri.charAt(URI_SCHEME.length() + 1) == URI_PART_SEPARATOR) return false;

        return true;
    }

    /** Checks whether uri given is a partially Qualified URI. Note: Assumes that URI being checked is well-formed. */
    public static boolean isPartiallyQualifiedURI(String uri) {
        // A partially qualified URI has no scheme and no leading '/', as in "A/1". Null and empty
        // input both give false here, not an exception.
        if(uri == null || uri.startsWith(UriFactory.URI_SCHEME)) return false;
        if(uri.length() == 0) return false;
        if(uri.charAt(0) == URI_PART_SEPARATOR) return false;

        return true;
    }

    /** Checks whether uri given is a fully qualified URI. Note: Assumes that URI being checked is well-formed. */
    public static boolean isFullyQualifiedURI(String uri) {
        if(uri == null || !uri.startsWith(UriFactory.URI_SCHEME)) throw new IllegalArgumentException("Unrecognized URI:" + uri);
        return uri.startsWith(URI_FULLY_QUALIFIED_PREFIX);
    }

    /**
     * Registers the given className, failing if the short name is already mapped to another class.
     * The registered name is returned.
     * Note : the class of the className is not loaded in this case.
     */
    public static String loadMapping( String className, String shortName ) {
        // A short name that is already taken is rejected, so two classes can never share one entry
        // in classNameByShortName.
        String alreadyMappedClass = (String)classNameByShortName.get(shortName);
        if ( alreadyMappedClass != null ) {
            throw new IllegalArgumentException( "Cannot register entity of type " + className + " because its short name " + shortName + " is already in use by entity of type " + alreadyMappedClass );
        }
        shortNameByClassName.put( className, className );
        classNameByShortName.put( className, className );

        return className;
    }

    // This method should be called in a synchronized block
    public static String loadMapping(Class clazz) {
        // The lookup order is: cache, then the static table, then a static String ENTITY_TYPE
        // field, then the short class name. The first non-null result wins.
        String shortName = (String)shortNameByClass.get(clazz);
        if (null != shortName)
          return shortName;

        String className = clazz.getName();
        shortName = (String)shortNameByClassName.get(className);
        if(shortName != null) {
            shortNameByClass.put(clazz, shortName);
            return shortName;
        }

        // Any failure here, such as the field not existing or not being static, is swallowed so
        // that the fallback name is used. f.get(null) only works for a static field.
        try {
            Field f = clazz.getDeclaredField("ENTITY_TYPE");
            if(f.getType().equals(String.class)) shortName = (String)f.get(null);
        } catch(Throwable t) {
        }

        if(shortName == null) shortName = Strings.shortClassName(clazz);  
        // The result of the registering call is what gets cached and returned, not the name worked
        // out above.
        shortName = loadMapping(clazz.getName(), shortName);
        shortNameByClass.put(clazz, shortName);

        return shortName;
    }

    /* Returns the parent of uri given. Resulting uri is a valid relative uri or null. */
    public static String getParentURI(String uri) {
        if(uri == null || !uri.startsWith(URI_SCHEME)) throw new IllegalArgumentException("Unrecognized URI:" + uri);
        // This index is only safe once the scheme check passed and the URI is at least six
        // characters long.
        if(uri.charAt(URI_SCHEME.length() + 1) == URI_PART_SEPARATOR) throw new IllegalArgumentException("Cannot get the parent of a partially qualified URI");

        // We are assuming well-formed URI here
        int pos = uri.lastIndexOf('/');
        if(pos == -1) throw new IllegalArgumentException("Invalid URI: " + uri);
        pos = uri.lastIndexOf('/', pos - 1);
        if(pos == -1) throw new IllegalArgumentException("Invalid URI: " + uri);
        if(uri.lastIndexOf('/', pos - 1) == -1) return null;

        return uri.substring(0, pos);
    }

    public static boolean isUriForEntityOfType( String uri, Class clazz ) {
        // Resolving the class registers its mapping as a side effect.
        return isUriForEntityOfType( uri, loadMapping(clazz) );
    }

    public static boolean isUriForEntityOfType( String uri, String typeShortName ) {
        return getEntityTypeShortName(uri).equals( typeShortName );
    }

    /**
     * Extracts entity type short name from uri given. Note: Assumes that URI being checked is well-formed.
     */
    public static String getEntityTypeShortName(String uri) {
        if(uri == null || !uri.startsWith(URI_SCHEME)) throw new IllegalArgumentException("Unrecognized URI:" + uri);

        // The type is the segment between the last two '/' characters. Example: "pof:/A/1/B/2"
        // gives "B". Keys must therefore contain no raw '/', which is why KeyByName keys are
        // URL-escaped.
        int pos = uri.lastIndexOf(URI_CLASS_SEPARATOR);
        if(pos == -1) throw new IllegalArgumentException("Invalid URI: " + uri);
        pos = uri.lastIndexOf(URI_CLASS_SEPARATOR, pos - 1);
        if(pos == -1) throw new IllegalArgumentException("Invalid URI: " + uri);
        String shortName = uri.substring(pos + 1, uri.lastIndexOf(URI_CLASS_SEPARATOR));

        String className = (String)shortNameByClassName.get(shortName);
        return className != null ? className : shortName;
    }

    // Similar to getEntityTypeShortName but uses the full class name rather than the short name
    public static String getEntityTypeClassName(String uri) {
        int pos = uri.lastIndexOf(URI_CLASS_SEPARATOR);
        if(pos == -1) throw new IllegalArgumentException("Invalid URI: " + uri);
        pos = uri.lastIndexOf(URI_CLASS_SEPARATOR, pos - 1);
        if(pos == -1) throw new IllegalArgumentException("Invalid URI: " + uri);
        String shortName = uri.substring(pos + 1, uri.lastIndexOf(URI_CLASS_SEPARATOR));

        String className = (String)classNameByShortName.get(shortName);
        return className != null ? className : shortName;
    }

    public static Class getEntityType(ClassLoader cl, String uri) throws ClassNotFoundException {
        String className = getEntityTypeClassName(uri);
        return getEntityTypeByClassName(cl, className);
    }

    /**
     * NoClassDefFoundError is turned into the checked ClassNotFoundException so callers handle
     * both cases the same way.
     */
    public static Class getEntityTypeByClassName(ClassLoader cl, String className) throws ClassNotFoundException {
        try {
            Class clazz = cl.loadClass(className);
            loadMapping(clazz);
            return clazz;
        } catch(NoClassDefFoundError e) {
            throw new ClassNotFoundException(className, e);
        }
    }

    /* Returns the raw string of the key portion of the given URI. "raw" string here means that
       the string is inside the URI and thus it is the "escaped" version. */
    public static String getRawEntityKey(String uri) {
        if(uri == null || !uri.startsWith(URI_SCHEME)) throw new IllegalArgumentException("Unrecognized URI:" + uri);
        // We are assuming well-formed URI here
        int pos = uri.lastIndexOf(URI_CLASS_SEPARATOR);
        if(pos == -1) throw new IllegalArgumentException("Invalid URI: " + uri);
        return uri.substring(pos + 1);
    }

    public static String getEntityKey(ClassLoader cl, String uri) throws ClassNotFoundException {
        Class entityType = getEntityType(cl, uri);
        // Only KeyByName keys are escaped when URIs are built, so only they are decoded here.
        boolean keyByName = KeyByName.class.isAssignableFrom(entityType);
        return getEntityKey(uri, keyByName);
    }

    public static String getEntityKey(String uri, boolean escape) {
        String rawKey = getRawEntityKey(uri);
        if(escape && rawKey != null) return unescapeKeyElement(rawKey);
        return rawKey;
    }

    public static String getRelativeURI(EntityDomain domain, String parentUri, Class clazz, String key) {
        if (domain == null) {
            // Without a domain, a short URI is built
            clazz.getName();
            // With no domain the URI is always short, whatever parentUri is. Only KeyByName keys
            // are escaped, and a null key is appended as the text "null".
            return getRelativeURI(true, parentUri, loadMapping(clazz), 
                    key, KeyByName.class.isAssignableFrom(clazz) && (key != null));          
        }
        else {
            return buildRelativeURI( ((AbstractEntityDomain)domain).getEntityStore(), parentUri, clazz, key, false );
        }
    }

    public static String getRelativeURI(EntityStore entityStore, String parentUri, Class clazz, String key) {
        return buildRelativeURI(entityStore,parentUri, clazz, key, false);
    }

    /**
     * escapedKey is appended as given, so it must already be escaped. A null parent gives
     * "pof:/Type/key".
     */
    public static String getRelativeURI(String parentUri, String typeName, String escapedKey) { 
        StringBuffer buf = new StringBuffer();
        appendParentURI(buf, parentUri);
        appendSegment(buf, typeName, escapedKey);
        return buf.toString();
    }

    public static String getShortURI(String uri) {
        if (uri == null) {
            return null;
        }
        int pcPos = uri.lastIndexOf(URI_CLASS_SEPARATOR);
        if(pcPos == -1) throw new IllegalArgumentException("Invalid URI: " + uri);
        pcPos = uri.lastIndexOf(URI_CLASS_SEPARATOR, pcPos - 1);
        if(pcPos == -1) throw new IllegalArgumentException("Invalid URI: " + uri);
        // A short URI has only the scheme before its type segment, as in "pof:/B/2", where the
        // type '/' sits at index 4.
        if(pcPos == URI_SCHEME.length()) { // Already a short uri.
            return uri;
        }
        if ( isFullyQualifiedURI(uri) ) { //We want to be sure that we have portion of uri previous the short relative uri 
            int partSeparatorPos = uri.indexOf('/', URI_SCHEME.length() + URI_FULLY_QUALIFIED_SEPARATOR.length());
            if(partSeparatorPos == -1) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
            partSeparatorPos = uri.indexOf('/', partSeparatorPos + 1);
            if(partSeparatorPos == -1) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
            if ( partSeparatorPos == pcPos ) {
                return uri;
            }
            else { //Take substring from the first '/' portion index until the last part 
                return uri.substring(0, partSeparatorPos) + uri.substring(pcPos);
            }
        }
        else { //Not a fully qualified uri, must be a relative uri.  Cut off the front.
            // Example: "pof:/A/1/B/2" becomes "pof:/B/2".
            return URI_SCHEME + uri.substring(pcPos);
        }
    }


    /**
     * Uses the same rules as getShortURI, but only reports the result. The entityStore argument is
     * not read.
     */
    public static boolean isShortURI(EntityStore entityStore, String uri) {
        if (uri == null)
            return false;

        int pcPos = uri.lastIndexOf(URI_CLASS_SEPARATOR);
        if(pcPos == -1) throw new IllegalArgumentException("Invalid URI: " + uri);
        pcPos = uri.lastIndexOf(URI_CLASS_SEPARATOR, pcPos - 1);
        if(pcPos == -1) throw new IllegalArgumentException("Invalid URI: " + uri);
        if(pcPos == URI_SCHEME.length()) { // Already a short uri.
            return true;
        }
        if ( isFullyQualifiedURI(uri) ) { //We want to be sure that we have portion of uri previous the short relative uri 
            int partSeparatorPos = uri.indexOf('/', URI_SCHEME.length() + URI_FULLY_QUALIFIED_SEPARATOR.length());
            if(partSeparatorPos == -1) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
            partSeparatorPos = uri.indexOf('/', partSeparatorPos + 1);
            if(partSeparatorPos == -1) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
            if ( partSeparatorPos == pcPos ) {
                return true;
            }
        }
        return false;
    }

    private static void appendParentURI(StringBuffer buf, String parentUri) {
        // Only a relative parent is accepted, and null means top level. The separator is always
        // added, so "pof:/A/1" becomes "pof:/A/1/".
        if (parentUri != null && !isRelativeURI(parentUri)) {
            throw new IllegalArgumentException( "Invalid parent for relative URI:" + parentUri);
        }
        if (parentUri == null) {
            buf.append(URI_SCHEME);
        }
        else {
            buf.append(parentUri);
        }
        buf.append(URI_PART_SEPARATOR);
    }

    private static String buildRelativeURI(EntityStore entityStore, String parentUri, Class clazz, String key, boolean ignoreShortURI ) {
        String typeName = clazz.getName();
        // When short names are ignored, the full class name is used and nothing is registered.
        if ( !ignoreShortURI ) {
            typeName = loadMapping( clazz );
        }
        return getRelativeURI( entityStore.useShortURI(), parentUri, typeName, key, 
                KeyByName.class.isAssignableFrom(clazz) && (key != null));
    }

    
    /**
     * Get the relative URI of the entity defined by typeName and key as child of the entity defined by the parentUri param.
     */
    // WARNING: Here the parentUri param does not matter if wanted URI is a shortURI, it will still return a short HERE
    public static String getRelativeURI( boolean shortURI, String parentUri, String typeName, String key, boolean escapeKeyElement ) {
        if (escapeKeyElement) {
            key = escapeKeyElement(key);
        }
        if (shortURI) {
            StringBuffer buf = new StringBuffer();
            buf.append(URI_SCHEME);
            buf.append(URI_PART_SEPARATOR);
            appendSegment(buf, typeName, key);
            return buf.toString();
        }
        else {
            return getRelativeURI(parentUri, typeName, key);
        }
    }

    private static String getTrailingPart(String uri) {
        if(uri == null || !uri.startsWith(URI_SCHEME)) throw new IllegalArgumentException("Unrecognized URI:" + uri);
        // We are assuming well-formed URI here
        int pos = uri.lastIndexOf(URI_CLASS_SEPARATOR);
        if(pos == -1) throw new IllegalArgumentException("Invalid URI: " + uri);
        pos = uri.lastIndexOf(URI_CLASS_SEPARATOR, pos - 1);
        if(pos == -1) throw new IllegalArgumentException("Invalid URI: " + uri);

        return uri.substring(pos + 1);
    }

    /**
     * Returns the last type/key part of uri appended as child of parentUri.
     */
    public static String getRelativeURI(String parentUri, String uri) {
        // A null parent passes this check and gives a top-level URI.
        if(isPartiallyQualifiedURI(parentUri)) throw new IllegalArgumentException("Parent cannot be partially qualified");
        // Example: parent "pof:/P/9" and uri "pof:/A/1/B/2" give "pof:/P/9/B/2".
        String trailingPart = getTrailingPart(uri);

        StringBuffer buf = new StringBuffer();
        appendParentURI(buf, parentUri);
        buf.append(trailingPart);

        return buf.toString();
    }

    public static String appendRelativeURI(String concat1, String concat2) {
       StringBuffer buf = new StringBuffer();

       buf.append(concat1);
       if ( concat2 != null ) {
          if ( !isRelativeURI(concat2) ) {
             throw new IllegalArgumentException( "URI2 must be relative: " + concat2 );
          }
          // Keeps the leading '/' of concat2. Example: "pof:/A/1" plus "pof:/B/2" gives
          // "pof:/A/1/B/2". concat1 itself is not checked.
          buf.append(concat2.substring(URI_SCHEME.length()));
       }

       return buf.toString();
    }
        
    
   public static String getPartiallyQualifiedURI(Class entityClass, String key) {
        // Gives "Type/key" with no scheme. Unlike appendPart, a null key is passed to escaping
        // here for KeyByName types.
        if (KeyByName.class.isAssignableFrom(entityClass)) {
            key = escapeKeyElement(key);
        }

        StringBuffer buf = new StringBuffer();
        String typeName = loadMapping( entityClass );
        appendSegment(buf, typeName, key);
        return buf.toString();
    }

    public static String getRelativeURI(String fullyQualifiedURI) {
       if ( !isFullyQualifiedURI(fullyQualifiedURI) ) {
          throw new IllegalArgumentException("Failed to find valid fully qualified URI:" + fullyQualifiedURI);
       }
       //locate the fully qualified portion of the string:
       int pos1 = fullyQualifiedURI.indexOf('/', URI_SCHEME.length() + URI_FULLY_QUALIFIED_SEPARATOR.length());
       if ( pos1 == -1 ) {
          throw new IllegalArgumentException("Failed to find valid fully qualified URI:" + fullyQualifiedURI);
       }
       int pos2 = fullyQualifiedURI.indexOf('/', pos1 + 1);
       if ( pos2 == -1 ) {
          throw new IllegalArgumentException("Failed to find valid fully qualified URI:" + fullyQualifiedURI);
       }

       return URI_SCHEME + fullyQualifiedURI.substring(pos2);
    }

    // Returns the URI of the entity store part of a fully qualified URI
    public static String getEntityStoreURI(String fullyQualifiedURI) {
       if ( !isFullyQualifiedURI(fullyQualifiedURI) ) {
          throw new IllegalArgumentException("Must pass in a fully qualified URI instead of " + fullyQualifiedURI);
       }
       //locate the fully qualified portion of the string:
       int pos1 = fullyQualifiedURI.indexOf('/', URI_SCHEME.length() + URI_FULLY_QUALIFIED_SEPARATOR.length());
       if ( pos1 == -1 ) {
          throw new IllegalArgumentException("Invalid fully qualified URI " + fullyQualifiedURI);
       }
       int pos2 = fullyQualifiedURI.indexOf('/', pos1 + 1);
       if ( pos2 == -1 ) {
          throw new IllegalArgumentException("Invalid fully qualified URI " + fullyQualifiedURI);
       }

       return URI_SCHEME + "/" + fullyQualifiedURI.substring(URI_SCHEME.length() + URI_FULLY_QUALIFIED_SEPARATOR.length(), pos2);       
    }

    
    /**
     * Returns the URI of ent2 as seen from ent1: its own URI in the same domain, else its fully qualified URI.
     */
    public static String getRelativeURI(Entity ent1, Entity ent2) {
       // Domains are compared by name only. A null domain or name throws NullPointerException.
       if ( ent1.getDomain().getName().equals(ent2.getDomain().getName()) ) {
          //Simply return the URI
          return ent2.getURI();
       }
       else {         
          return getFullyQualifiedURI(ent2);
       }
    }

   //Use when you must pass in a full relative URI with complete parent chain.
   //Returns the relative URI with every type given by its full class name.
   public static String getExpandedRelativeURI(ClassLoader cl, String uri) throws ClassNotFoundException {
      // This recurses up the parent chain, so every level is rebuilt with class names. Each key is
      // decoded and then re-escaped when its class is KeyByName. If a class cannot be loaded, its
      // key is copied as it stands.
      if(!isRelativeURI(uri)) throw new UnsupportedOperationException();
      String parentUri = getParentURI(uri);
      String typeName = getEntityTypeClassName(uri);
      Class entityClass = null;
      boolean keyByName = false;
      try {
         entityClass = getEntityType( cl, uri );
         keyByName = KeyByName.class.isAssignableFrom(entityClass);         
      }
      catch( ClassNotFoundException e ) {
         //If class is missing assume not keyByName
         keyByName = false;
      }
      if ( parentUri == null ) {
         return UriFactory.getRelativeURI( false, null, typeName, getEntityKey(uri,keyByName), keyByName );
      }
      else {
         return UriFactory.getRelativeURI( false, getExpandedRelativeURI(cl,parentUri), typeName, getEntityKey(uri,keyByName), keyByName );
      }
   }

   //Use when you have a full relative URI (or even a short relative URI), and need a short relative URI.
   public static String getShortRelativeURI(String uri) {
      // This recurses up the parent chain, shortening the type at every level. Keys are kept in
      // their escaped form.
      if(!isRelativeURI(uri)) throw new UnsupportedOperationException();
      String parentUri = getParentURI(uri);
      if ( parentUri == null ) {
         return UriFactory.getRelativeURI( null, getEntityTypeShortName(uri), getRawEntityKey(uri) );
      }
      else {
         return UriFactory.getRelativeURI( getShortRelativeURI(parentUri), getEntityTypeShortName(uri), getRawEntityKey(uri) );
      }
   }

    /**
     * Returns the fully qualified URI of the entity.
     */
    public static String getFullyQualifiedURI(Entity entity) {

        return getFullyQualifiedURI( entity.getDomain(), entity.getURI() );
    }

    /**
     * Returns the fully qualified URI of an entity defined by the domain and existing entity uri given.
     */
    public static String getFullyQualifiedURI(EntityDomain domain, String entityUri) {
        return getFullyQualifiedURI(domain.getName(), entityUri);
    }

    public static String getFullyQualifiedURI(String domainName, String entityUri) {
        StringBuffer buf = new StringBuffer();
        buf.append(URI_SCHEME);
        buf.append(URI_FULLY_QUALIFIED_SEPARATOR);
        appendPart(buf, EntityStoreConfiguration.class, domainName, false);
        buf.append(URI_PART_SEPARATOR);
        buf.append(stripScheme(entityUri));
        return buf.toString();
    }

    /**
     * Returns the part "type/key" for the given entity type and key.
     */
    public static String getPart(Class entityType, String key) {
        StringBuffer buf = new StringBuffer();
        appendPart(buf, entityType, key, false);
        return buf.toString();
    }

    public static String getPart(Class entityType, String key, boolean ignoreShortName) {
        StringBuffer buf = new StringBuffer();
        appendPart(buf, entityType, key, ignoreShortName );
        return buf.toString();
    }

    public static String stripScheme(String uri) {
        if ( isRelativeURI( uri ) ) {
            // Example: "pof:/A/1" gives "A/1". A fully qualified URI is first cut down to its
            // relative part.
            return uri.substring(URI_SCHEME.length()+1, uri.length());
        }
        else if(isFullyQualifiedURI(uri)) return stripScheme(getRelativeURI(uri));

        throw new IllegalArgumentException("Unrecognized uri:" + uri);
    }

    private static void appendPart(StringBuffer buf, Class entityType, String key, boolean ignoreShortName ) {
        if (KeyByName.class.isAssignableFrom(entityType) && key != null) {
            key = escapeKeyElement(key);
        }
        // Reads only the static table and never registers a name, so short names from ENTITY_TYPE
        // or loadMapping are used here only once they have been put in that table.
        String shortName = ignoreShortName ? null : (String)shortNameByClassName.get(entityType.getName());
        if(shortName == null) shortName = entityType.getName();
        appendSegment(buf, shortName, key);
    }

    private static void appendSegment(StringBuffer buf, String className, String key) {
        buf.append(className);
        buf.append(URI_CLASS_SEPARATOR);
        buf.append(key);
    }

    public static String escapeKeyElement(String key) {
      try {
        return URLEncoder.encode(key,"UTF-8");
      }
      catch(UnsupportedEncodingException e) {
        throw new RuntimeException(e.toString());
      }
    }
    public static String unescapeKeyElement(String key) {
      try {
        return URLDecoder.decode(key,"UTF-8");
      }
      catch(UnsupportedEncodingException e) {
        throw new RuntimeException(e.toString());
      }
    }

}
