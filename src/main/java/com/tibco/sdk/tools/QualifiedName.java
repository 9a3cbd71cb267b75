package com.tibco.sdk.tools;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A name with an optional category, interned so that equal pairs share one instance. The hash is
 * computed once, at creation.
 */
public class QualifiedName implements Serializable{

    /**
     * The name of the qualified name object.
     */
    String name;

    /**
     *  The category of the qualified name object.
     */
    InternedString category;
    int hash;

    QualifiedName(String n, InternedString c, int h){
        name = n;
        category = c;
        hash = h;
    }

/**
 * This method corresponds to the intern function defined in java.lang.String class.
 * Below are 3 different methods to intern.
 * @param name Name whose value should be interned.
 * @return QualifiedName a new object would be constructed using the arguments and stored. It returns the stored object.
 */
    public static QualifiedName intern( String name ){
        // Name-only entries are keyed by the string in nameCache, separately from pairs. Their
        // hash equals name.hashCode().
        if( name == null ) return null;
        Object obj = nameCache.get( name );
        if( obj == null ) {
            QualifiedName qn = new QualifiedName( name, null, name.hashCode() );
            nameCache.put( name, qn );
            return qn;
        }
        return (QualifiedName ) obj;
    }


/**
 * This method needs to be provided when category is available as a String object.
 * @param name Name whose value should be interned.
 * @param category Category whose value should be interned.
 * @return QualifiedName A QualifiedName object with the specified parameters.
 */
    public static QualifiedName intern( String name, String category ){
         if( name == null ) return null;
         // A null category falls back to the name-only form.
         if( category == null ) return intern( name );
         return intern( name, InternedString.intern( category ) );
    }


/**
 * This method needs to be provided when category is available as a InternedString object.
 * @param name Name whose value should be interned.
 * @param category Category whose value should be interned.
 * @return QualifiedName A QualifiedName object with the specified parameters.
 */
    public static QualifiedName intern( String name, InternedString category ){
        if( name == null ) return null;
        if( category == null ) return intern( name );
        // The sum may overflow and wrap, which does no harm for hashing. A probe object is built
        // on every call but kept only when no equal pair is cached, so callers always get the
        // first stored instance.
        int hash = name.hashCode() + category.hashCode();
        QualifiedName qn = new QualifiedName( name, category, hash );
        Object obj = pairCache.get( qn );
        if( obj == null ){
            pairCache.put( qn, qn );
            return qn;
        }
        return (QualifiedName ) obj;
    }

/**
 * @return String the String
 */
    public String getName(){
     return name;
    }

/**
 * @return InternedString the category
 */
    public InternedString getCategory(){
     return category;
    }

    /**
     * 
     * @return int a hash code value
     */
    public int hashCode(){
        return hash;
    }


    /**
     * Indicates whether some other object is "equal to" this one.
     * An Object is equal to this if it is not null, and if it is an instance of this class,
     * and if its name and category references are .equals() to this one's name and category references.
     * @param other other object to be compared to this object.
     * @return boolean true if the objects are equal.
     */
   public boolean equals( Object other ) {
           if ( this == other ) return true;
           // The category is compared first, so a name-only entry never equals one with a
           // category.
           if ( other == null || getClass() != other.getClass() ) return false;
           QualifiedName qn = (QualifiedName)other;
           if( null != this.category ){
               if( ! this.category.equals( qn.category ) ) return false;
           }else if( null != qn.category ){
               return false;
           }
          return this.name.equals( qn.name );
       }

       /**
        * Returns a string representation of  category:name where colon (:) character is used as the
        * separator character between category and name  to distinguish between them.
        * Without a category only the name is returned.
        * @return String returns a string representation of category:name
        */
       public String toString(){
         if( this.category != null ){
            return this.category.toString()+":"+this.name;
         }
         return this.name;
       }

       /**
        * Nothing in this class removes entries, so both caches grow with every distinct name.
        */
       static HashMap pairCache = new HashMap( 500 );
       static HashMap nameCache = new HashMap( 500 );


}
