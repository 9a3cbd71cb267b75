package com.tibco.pof.entity;

import com.tibco.pof.entity.impl.UriFactory;

/**
 * Provides accessor methods which operate over an entity URI.
 *
 * The URI is stored in a String and operated on directly.
 */
public class EntityURI {
    private String uri;                 //the entity URI itself as provided to the c'tor.
    private boolean relative;           //is the provided uri relative (or absolute)
    private String entityTypeClassName = null;//the class name of the entity.
    private Class entityType = null;    //the class object of the entity loaded lazily.
    private String key;                 //the key value of the provided entity url.
    private boolean keyResolved = false;//indicates if the key value has been resolved.
    
    /**
     * C'tor sets the provided uri.
     */
    public EntityURI(String uri) throws IllegalArgumentException {
        // The raw string is kept unchanged; toString answers it and setParent slices it.
        this.uri = uri;
        this.relative = UriFactory.isRelativeURI(uri);
        this.entityTypeClassName = UriFactory.getEntityTypeClassName(uri);
    }
    
    public boolean isRelative() {
        return relative;
    }
    
    public EntityURI getParentURI() {
        return new EntityURI(UriFactory.getParentURI(uri));
    }
    
    public String getEntityTypeClassName() {
        return entityTypeClassName;
    }
    
    /**
     * Loaded on first call and cached; a later failure cannot occur once a class has been cached.
     */
    public Class getEntityType() throws ClassNotFoundException {
        if (this.entityType == null) {
            this.entityType = Class.forName(entityTypeClassName);
        }
        
        return this.entityType;
    }
    
    /**
     * Answers if the entity type is keyed by name.
     * 
     * @return boolean
     * @throws ClassNotFoundException if the class of this uri does not exist.
     */
    public boolean isKeyedByName() throws ClassNotFoundException {
        // True for KeyByName itself or any class or interface implementing it.
        return KeyByName.class.isAssignableFrom(getEntityType());
    }
    
    /**
     * Answers a key corresponding to the uri. The key is resolved once and cached.
     * @param isRelative flag that controls whether this is a relative or full uri.
     */
    public String getKey(boolean isRelative) {
        // The flag is set after the first call, so isRelative is honoured only on that call; later
        // calls answer the cached key, even if it is null.
        if (!keyResolved) {
            key = UriFactory.getEntityKey(uri, isRelative);
            keyResolved = true;
        }
        return key;
    }

    /**
     * Answers the artifact domain that this URI is part of.
     * @return always <code>null</code>.
     */
    public String getDomainName() throws IllegalArgumentException {
        if (UriFactory.isFullyQualifiedURI(uri)) {
            //artifact store URIs are type hierarchy free.
            UriFactory.getEntityKey(UriFactory.getEntityStoreURI(uri), true);
        }
            
        return null;
    }

    public String toString() {
        return this.uri;
    }
    
    /**
     * Answers an EntityURI object that is similar to this uri but with a different key.
     */
    public EntityURI setKey(String newKey, boolean isRemovable) {
        // The new URI is built under the parent of this URI with the same entity type class name,
        // and it is always relative.
        return new EntityURI(UriFactory.getRelativeURI(true, getParentURI().toString(), this.entityTypeClassName, newKey, isRemovable));
    }

    /**
     * Gives back an EntityURI converted against a new parent.
     * Keeps the last two segments of the current URI.
     */
    public EntityURI setParent(EntityURI newParent) throws IllegalArgumentException {
        
        // The last slash of the current URI
        int slash = uri.lastIndexOf('/');
        // A slash at index 0 leaves no room for a preceding segment.
        if ((slash == -1) || (slash == 0)) {
            throw new IllegalArgumentException ("Malformed URI:" + uri);
        }

        // Everything before the preceding slash is chopped off
        int previousSlash = uri.lastIndexOf('/', slash - 1);
        
        if (previousSlash == -1) {
            throw new IllegalArgumentException ("Malformed URI:" + uri);
        }                
        
        // substring keeps the preceding slash. For example, "a/b/Type/key" with parent "p" gives
        // "p/Type/key".
        return new EntityURI (newParent.toString() + uri.substring(previousSlash));
    }    
}
