/*
 * Finds option values in the argument array kept from construction. A value is the argument right
 * after a flag that matches the given name, ignoring case. A leading '-' is added to the name if
 * it is absent.
 */
package com.tibco.sdk.tools;

import java.util.Enumeration;
import java.util.Vector;

// Looks up option values in command line arguments
public class CommandLineOptions{

   public CommandLineOptions( String[] args ){
      this.args = args;
   }

   public String getOptionValue( String name ){
      if( !name.startsWith( "-" )){
         name = "-"+name;
      }
      try{
         for( int i = 0, length = args.length; i < length; ++i ){
            // Only the first matching flag counts, and a flag in the last position yields null.
            if( args[i].equalsIgnoreCase( name )){
               if( ( i+1 ) < length ){
                  return args[i+1];
               }else{
                  return null;
               }
            }
         }
      }catch(Exception e){
      }
      return null;
   }

   public Enumeration getOptionValues( String name ){
      Vector values = new Vector();

      if( !name.startsWith( "-" )){
         name = "-"+name;
      }
      try{
         for( int i = 0, length = args.length; i < length; ++i ){
            if( args[i].equalsIgnoreCase( name )){
               if( ( i+1 ) < length ){
                  String s = args[i+1].trim();
                  // Collects the value after every match but skips blank values and a lone "=";
                  // the untrimmed argument is what gets stored.
                  if( s.length() == 0 || s.equals( "=" )) continue;
                  values.addElement( args[i+1] );
               }
            }
         }
      }catch(Exception e){
      }
      return values.elements();
   }

   private String[]    args;

}
