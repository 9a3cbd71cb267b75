/*
 * Looks up a variable by name, first as a Java system property. If there is no such property, it
 * runs "cmd /C set" on Windows or "env" elsewhere and scans the output lines for name=value. If no
 * line matches, the method returns null.
 */
package com.tibco.infra.base;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class Environment 
{
  
  public String getEnvVariable( String var ) throws Exception
  {
    Process process;
    BufferedReader in;
    String varName = null;
    String varValue = "";
    String line = null;
    StringTokenizer strTokenClass;
    int s_index = 0;
    int e_index = 0;
    String entireString = null;
    String subString = null;
    String value = System.getProperty(var);
    if (value != null) {
      return value;
    }
      	
    try {
      if (osFamily() == 0)
        process = Runtime.getRuntime().exec( "cmd /C set" );
      else
        process = Runtime.getRuntime().exec( "env" );
      in = new BufferedReader( new InputStreamReader( process.getInputStream() ) );

      while ((line = in.readLine()) != null) {
        if (line != null) 
          s_index = line.indexOf(var);
        else
          continue;
        if (s_index != -1) { 
          strTokenClass = new StringTokenizer( line, "=" );
          // The first token is the text before the first '='. The exact comparison below skips
          // lines that only contain the name somewhere inside them.
          varName = strTokenClass.nextToken();
          if (varName.equals(var)) {
            // Everything after the '=' that follows the name is kept, including any further '='.
            varValue = line.substring( line.indexOf( varName ) + varName.length() + 1 );
            varValue.trim();
            value = varValue;
            break;
          }
        }
      }
      in.close();
      process.destroy();
      return value;
    }

    catch( IOException ioe ) {
    	// An IOException is rethrown as a plain Exception that keeps only its message.
    	throw new Exception (ioe.getMessage());
    }
  }

  // 0 on Windows, 1 on any other system
  private int osFamily() 
  {
    int osFamily = 0;
    int index =0;
    int s_index = 0;
    int e_index = 0;
    String v = System.getProperties().getProperty("os.name");
    // The "Win" check is a case-sensitive substring match anywhere in os.name.
    if ((index = v.indexOf("Win")) != -1)
      osFamily = 0;
    else
      osFamily = 1;
    return osFamily;
  }
  
}
