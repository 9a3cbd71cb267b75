package com.tibco.sdk.tools;

import java.util.HashMap;

/**
 * This class represents interned strings with a cached hash code.
 */
public class InternedString{

    /**
     * The value of the interned string object.
    */
    String text;

    /**
     * The hash code from the String that the interned string is created with.
    */
    int hash;

    /**
     * Constructs an InternedString object having a value and hashcode associated with the specified parameters.
     * InternedString class objects are normally created using the static intern method.
     * @param content Content whose value should be interned.
     * @param h A hash code for the string being interned.
    */
    InternedString( String content, int h ){
    text = content;
    hash = h;
    }

    /**
     * The no-argument constructor that only calls superclass constructor with no arguments.
    */
    InternedString(){
    }


    /**
    * This is the same method that corresponds to the intern function defined in java.lang.String class.
    * @param content Content whose value should be interned.
    * @return InternedString a new object would be constructed using the argument and stored. It returns the stored object.
    */
    public static synchronized InternedString intern( String content ){
        // Equal content always yields the same instance, so interned values can be compared by
        // reference.
        if( content == null ) return null;
        Object obj = internTable.get( content );
        if( obj == null ){
            InternedString is = new InternedString( content, content.hashCode() );
            internTable.put( content, is );
            return is;
        }else{
            return (InternedString ) obj;
        }
    }

    /**
     *
     * @return int a fixed hash code value for the String that is being interned.
    */
    public int hashCode(){
        return hash;
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     * <p>
     * An Object is equal to this if it is not null, and if it is an instance of this class,
     * and if its value reference is .equals() to this one's value reference.
     * @param other other object to be compared to this object.
     * @return boolean true if the objects are equal.
    */
    public boolean equals( Object other ) {
        if ( this == other ) return true;
        if ( other == null || getClass() != other.getClass() ) return false;
        // The cached hash is a cheap reject before the full text comparison.
        if( hash != ( ( InternedString ) other ).hash ) return false;
        return text.equals( ( ( InternedString ) other ).text );
    }

    /**
     * Return this object as a String.
     * @return String the string associated with this Object.
    */
    public String toString(){
      return text;
    }

    /**
     * Keyed by the content string. Nothing in this class removes entries.
     */
    static HashMap internTable = new HashMap( 500 );

}
