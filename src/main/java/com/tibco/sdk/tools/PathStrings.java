package com.tibco.sdk.tools;

public final class PathStrings{

    /**
     *
     * @param sep the delimiter for naming components
     * @param path the dot representation of the string that has to be broken down to its component parts.
     * @return String a String after the last occurence of the delimiter sep
     */
     public static String substringAfterLast( String path, char sep ){
        // For "a.b.c" and '.' this returns "c". With no separator the whole path is returned, and
        // a trailing separator gives "".
        int i = path.lastIndexOf(sep);
        if( i < 0 ) return path;
         return path.substring( i+1 );
     }


     /**
     *
     * @param sep the delimiter for naming components
     * @param path the dot representation of the string that has to be broken down to its component parts.
     * @return String a String before the last occurence of the delimiter sep
     */
     public static String substringBeforeLast( String path, char sep ){
         // For "a.b.c" and '.' this returns "a.b". With no separator it returns "".
         int i = path.lastIndexOf( sep );
         if( i < 0 ) return "";
         return path.substring( 0, i );
     }

}
