/*
 * Command-line tool that reads a credential from standard input and records it in the domain's
 * properties file under TRA home. It connects to the domain's entity store first and refuses to
 * run if the properties already mark the credential as upgraded. It builds the credential with the
 * class named in the properties, defaulting to PasswordCredential. It then writes the credential's
 * string form and the upgraded flag back to the same file.
 */
package com.tibco.pof.upgrade;

import com.tibco.pof.authorization.Credential;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.util.SystemEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.Properties;

public class ImportCredential {
  /**
   * reads a credential from standard input and stores it in the
   * domain properties file.
   *
   * args[0] = domain_name
   */
  public static void main(String[] args) throws Exception {
    // Exactly one argument, the domain name, is required.
    if( args.length < 1 || args.length > 1) {
      throw new IllegalArgumentException("Usage: ImportCredential <DomainName>");
    }

    String domain_name = args[0];
    
    StringWriter sw = new StringWriter();
    // An error connecting to the domain's entity store stops the tool before any input is read.
    ExportDomain.getEntityStore(domain_name);
    
    Reader in = new InputStreamReader(System.in);
    
    char[] cbuf = new char[1028];
    int bsize;
    // All of stdin, apart from one trailing line terminator, becomes the credential text.
    while( (bsize = in.read(cbuf)) != -1 ) {
      sw.write( cbuf, 0, bsize );
    }
    sw.close();
    String credText = sw.toString();
    // Only one trailing line ending is removed: "pw\n\n" becomes "pw\n".
    if (credText.endsWith("\r\n")) {
      credText = credText.substring(0, credText.length() - 2);
    } else if (credText.endsWith("\n")) {
      credText = credText.substring(0, credText.length() - 1);
    }

    String propFile = SystemEnvironment.getTRAHome() + "/" + domain_name + ".properties";
    Properties p = new Properties();
    FileInputStream fis = new FileInputStream(new File(propFile));
    p.load(fis);
    fis.close();
    
    // Check for tibCrypt
    String tibCryptProp = p.getProperty("TIBCryptCredential");    
    // Only the exact value "true" blocks a repeat run; any other value lets the credential be
    // written again.
    if (tibCryptProp != null && tibCryptProp.length() > 0) {
      if (tibCryptProp.equals("true")) {
        throw new Exception("Credential has already been upgraded.");
      }
    }

    // check for a configured credential implementation.
    Class credImpl = PasswordCredential.class;
    String credFromProps = p.getProperty("CredentialImplementation");
    if (credFromProps != null && credFromProps.length() > 0) {
      credImpl = Class.forName(credFromProps);
    }
    // The configured class must have a public constructor taking char[], or getConstructor throws
    // NoSuchMethodException.
    Constructor ctor = credImpl.getConstructor(new Class[] { char[].class });
    Credential cred = (Credential) ctor.newInstance(new Object[] { credText.toCharArray()});
    
    p.setProperty("Credential", cred.toString());
    p.setProperty("TIBCryptCredential", "true");
    
    // Properties.store rewrites the whole file, so the original comments and key order are lost.
    p.store(new FileOutputStream(new File(propFile)), null);

    System.exit(0);
  }
}
