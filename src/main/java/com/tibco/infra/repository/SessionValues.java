/*
 * Parses a repository specification string into connection settings and can turn those settings
 * back into a string. The constructor trims the input and removes any ":password=" or "&password="
 * pair through extractPassword. It then picks a parser by prefix: tibcr and memcr strings go to
 * parseRemoteRvUrl, http and https to parseHttpUrl, uddi to parseUddiUrl, and anything else to
 * parseLocalFileUrl. Each parser writes into the shared public fields and the props map, using
 * findArgIndex on argNameList to turn a parameter name into a case of applyRemoteRvParam or
 * applyHttpParam. A urlFile parameter pulls in more values through loadUrlFile, and toString
 * chooses a formatter that rebuilds a string from the fields.
 */
package com.tibco.infra.repository;

import com.tibco.repo.MemoryClientBridgeFactory;
import com.tibco.repo.Utilities;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;
import com.tibco.security.SecRTException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Every parse step runs inside the constructor, because all parser helpers are private and are
 * reached only from it or from each other. They share the mutable public fields while that one
 * call runs, so an instance reflects exactly one input string.
 */
public class SessionValues
{

/**
 * Print the URL specification
 * @param hasInstance has an instance name
 * @param showServer show server name
 * @param hideLocalFile hide local file option
 * @param uddiBit show the UDDI options
 */
   public static void urlUsage(boolean hasInstance,
                               boolean showServer,
                               boolean hideLocalFile,
			       boolean uddiBit)
   {
      System.out.println("<url> is a specification string that defines the target repository.");
      System.out.println("");
if(uddiBit){
      System.out.println("Remote (Server based) clients may start with: tibcr://, tibcr@, uddi://, http://, or https://");
 			System.out.println("In case of HTTP, HTTPS, and UDDI, host name and port number are next (http://host:port)");
      			System.out.println("In case of HTTPS, the HTTPS specific properties should be placed in a property file and that file should be specified using \"urlFile=\"");
 			System.out.println("Port number is optional.  If it is not specified, the default value used is 8080 for HTTP/UDDI and 8443 for HTTPS");
   }else{
      System.out.println("Remote (Server based) clients may start with: tibcr://, tibcr@, http://, or https://");
 			System.out.println("In case of HTTP and HTTPS host name and port number are next (http://host:port)");
      			System.out.println("In case of HTTPS, the HTTPS specific properties should be placed in a property file and that file should be specified using \"urlFile=\"");
 			System.out.println("Port number is optional.  If it is not specified, the default value used is 8080 for HTTP and 8443 for HTTPS");
   }
   System.out.println("In case of RV transport, url begins with tibcr:// or  tibcr@");
      // hasInstance also decides below whether typeAccess is listed for remote clients and which
      // set of examples is printed.
      if (hasInstance) {
         System.out.println("Next comes the instance name.");
      } else {
         System.out.println("The instance name is optional in case of RV, if desired it comes next");
      }
      System.out.println("");
      // password is listed here even though the constructor removes it with extractPassword before
      // any tokenizer sees the string.
      System.out.println("All Remote clients support the following optional parameters:");
      if (showServer) {
         System.out.println("  server  = Name of the desired server");
      }
      System.out.println("  timeout = Timeout value in seconds for server requests");
      System.out.println("  operationRetry = The number of retries when timeout occurs");
      System.out.println("  userName = Any identifier (null or empty implies read only with guest priveleges)");
      System.out.println("  password = User password for security");
      if (hasInstance) {
         System.out.println("  typeAccess = Type of client connection.  Valid values are:");
         System.out.println("       CLIENT_USAGE_DONT_CARE = DEFAULT. Read until update then switch to write");
         System.out.println("       CLIENT_USAGE_READ_ONLY = Not allowed to do updates");
         System.out.println("       CLIENT_USAGE_READ_WRITE = Can do both reads and updates");
      }
      System.out.println("  urlFile  = Property file");
      System.out.println("");
      System.out.println("Remote clients with RV transport use colons as separators");
      System.out.println("They support the following additional optional parameters:");
      System.out.println("  daemon  = TIBCO/Rendezvous rvd daemon value");
      System.out.println("  service = TIBCO/Rendezvous rvd service value");
      System.out.println("  network = TIBCO/Rendezvous rvd network value");
      System.out.println("  rva     = TIBCO/Rendezvous rva host and port");
      System.out.println("  subject = Instance discovery subject");
      System.out.println("  discoveryTime = Timeout value in seconds for instance discovery");
      System.out.println("  regionalSubject = TIBCO/Rendezvous subject prefix used for regional read-opration in the load balacing mode");
      System.out.println("");
if(uddiBit)System.out.println("HTTP/HTTPS/UDDI clients start with http://host:port/dir?instance");
else System.out.println("HTTP/HTTPS clients start with http://host:port/dir?");
      System.out.println("  host    = The server's host name");
      System.out.println("  port    = Port number");
      System.out.println("  dir     = Servlet directory (Optional)");
      System.out.println("  instance= Name of the instance");
      // This '?' rule matches parseHttpUrl, which throws on a missing '?' when an instance is
      // required and otherwise appends one.
      System.out.println("The question mark is required.  If dir is absent, ? goes immediatly after port");
      System.out.println("Optional parameters are separated by an ampersand (&)");
     System.out.println("For HTTPS, if there is any https specific properties, urlFile is required and must specify HTTPS properties");
if(uddiBit)System.out.println("UDDI clients support the following optional parameter");
if(uddiBit)System.out.println("businessEntity = Name of the UDDI registered business entity. Default value is tibco");
System.out.println("HTTP/HTTPS <url> passed as command line argument may be treated as special characters in some file systems.");
System.out.println("To prevent that, put double quotes \"\" around HTTP/HTTPS <url>");

      System.out.println("");
      System.out.println("Examples:");
      if (hasInstance) {
         System.out.println("  tibcr://myInst:service=5456:userName=fred:timeout=4000");
         System.out.println("  tibcr://myInst:service=5456:urlFile=/tibco/props/fredsProps.txt");
         System.out.println("  tibcr://myInst:urlFile=/tibco/props/fredsProps.txt");
         System.out.println("  http://host:8080?myInst&userName=fred&timeout=4000");
         System.out.println("  https://host:8443?myInst&urlFile=htpsProps.ini");
	 System.out.println("  https://host:8443?urlFile=httpsProps.ini");
if(uddiBit)System.out.println("  uddi://host:8080?businessEntity=tibco2&userName=abc&password=xyz");
      } else {
         System.out.println("  tibcr://:server=myServer:service=5456:userName=fred:timeout=4000");
         System.out.println("  tibcr://:server=myServer:service=5456:urlFile=/tibco/props/fredsProps.txt");
         System.out.println("  tibcr://:urlFile=/tibco/props/fredsProps.txt");
  if(uddiBit)System.out.println("  uddi://host:8080?businessEntity=tibco2&userName=abc&password=xyz");
    }
      System.out.println("");

      // The local section lists five typeAccess values while the remote section lists three; every
      // typeAccess parser in this class accepts all five names.
      if (!hideLocalFile) {
         System.out.println("Local file clients may optionally start with: localrepo@");
         System.out.println("Next comes the instance name which can either be a fully qualified path,");
         System.out.println("or a relative path.");
         System.out.println("The \".dat\" extension is optional.\n");
         System.out.println("Local clients support the following optional parameters separated by colons :");
         System.out.println("  userName = any identifier (if not present or empty makes a read-only client)");
         System.out.println("  urlFile = property file.");
         System.out.println("  typeAccess = Type of client connection.  Valid values are:");
         System.out.println("               CLIENT_USAGE_DONT_CARE = Read until update then switch to write and acquire lock");
         System.out.println("               CLIENT_USAGE_READ_ONLY = Not allowed to do updates");
         System.out.println("               CLIENT_USAGE_READ_WRITE = Can do both reads and updates");
         System.out.println("               CLIENT_USAGE_REACQUIRE_INSTANCE_LOCK = Write, plus steal lock if same user");
         System.out.println("               CLIENT_USAGE_FORCE_INSTANCE_LOCK = Write plus steal lock");
         System.out.println("");
         System.out.println("Examples:");
         System.out.println(" myInst");
         System.out.println(" myInst.dat");
         System.out.println(" .\\instances\\myInst.dat");
         System.out.println(" .\\instances\\myInst.dat:userName=fred");
         System.out.println(" localrepo@c:\\tibco\\repository\\instances\\myInst.dat:userName=fred");
         System.out.println(" myInst:userName=fred");
         System.out.println(" c:\\tibco\\repository\\instances\\myInst.dat:urlFile=c:\\tibco\\repository\\props\\fred");
         System.out.println("");
      }
      // loadUrlFile applies file entries with overwriteExisting false, so a value already set from
      // the string before the file is read is kept.
      System.out.println("The property file can either be a fully qualified path or a relative path");
      System.out.println("The legal properties in the urlFile are the same as optional parameters");
      System.out.println("specified above.  The properties in the file are appended to the");
      System.out.println("specification string.");
      System.out.println("If the same property appears in both specification string and property file,");
      System.out.println("the properties in the specification string take precedence.");
      // Matches loadUrlFile, which decodes values beginning with "#!" or "#" before applying them.
      System.out.println("Property values starting with # are considered obfuscated");
   }

   public static void urlUsage(boolean hasInstance, boolean showServer, boolean hideLocalFile){
   		urlUsage(hasInstance,showServer,hideLocalFile,false);

   }

   /**
    * Carries the lookahead result of applyRemoteRvParam back to parseRemoteRvUrl. token and delim
    * are the next parameter name and the separator after it, and gotNext tells the caller that
    * both were already read from the tokenizer, so it must not read them again.
    */
   private class TokenHandler
   {
      String token;
      String delim;
      boolean gotNext;

      TokenHandler(String token, String delim,
                   boolean gotNext)
      {
         this.token = token;
         this.delim = delim;
         this.gotNext = gotNext;
      }
   }

    /**
     * Returns the argNameList row whose first column equals the name, ignoring case, or
     * argNameList.length (33) when nothing matches. 33 is a case in neither apply switch, so an
     * unknown name is ignored. With a duplicated name the first row wins, so "keyFile" gives 14.
     */
    private int findArgIndex(String passedArgName)
   {
      int i;

      for (i=0; i<argNameList.length; i++) {
         if (passedArgName.equalsIgnoreCase(argNameList[i][0])) {
            break;
         }
      }

      return i;
   }

   private void parseRemoteRvUrl(String repoString, boolean required) throws OperationFailedException
   {
      // Set first so that the remote filter applies even when the method returns early for a
      // missing optional instance.
      props.setProperty("repoFactory.instanceFilter", "remote");
      String optionList;
      StringTokenizer t;
      type = "remoteRV";


      // Index 5 is the character after the five-letter scheme. It is '@' for "tibcr@" or "memcr@",
      // where options start at 6, and ':' for the "://" forms, where they start at 8.
      if (repoString.charAt(5) == '@') {
         optionList = repoString.substring(6);
      } else {
         optionList = repoString.substring(8);
      }

      // With returnDelims true, ':' and '=' come back as tokens, so the code can tell a value from
      // the separator after it and can spot an empty value.
      t = new StringTokenizer(optionList, ":=", true);

      //
      // Get name of instance
      //
      boolean gotNext = false;
      try {
         instanceName = t.nextToken();
      } catch (NoSuchElementException e) {
         if (required) {
            throw new OperationFailedException("Bad repository string, no instance specified");
         } else {
            return;
         }
      }

      try {
         String param = null;
         String delim = null;
         TokenHandler tokenHandler;

         if (instanceName.equals(":")) {
            if (required) {
               throw new OperationFailedException("Bad repository string, no instance specified");
            } else {
               instanceName = null;
               delim = ":";
            }
         } else {
            // If the string ends right after the instance name, this read throws and the outer
            // catch ends parsing with only the instance set.
            delim = t.nextToken();
         }

         while (true) {
            int argIndex;

            //
            // If we didn't get next value in applyRemoteRvParam()...
            //
            if (!gotNext) {
               // Reads the next name and the separator after it; normally that separator is '='
               // and the value is still unread.
               param = t.nextToken();
               delim = t.nextToken();
            } else {
                //
                // The last parameter already read ahead the next name and its "=",
                // so we shouldn't get next here...
                //
                gotNext = false;
            }

            //
            // See what this parameter is
            //

            argIndex = findArgIndex(param);

            // Case numbers are row numbers of argNameList, so reordering that table changes which
            // branch handles a name.
            switch (argIndex) {
               case 0:
               case 1:
               case 2:
               case 4:
               case 7:
               case 8:
               case 10:
               case 11:
               case 12:
               case 13:
               case 14:
               case 15:
               case 16:
               case 17:
               case 18:
               case 19:
               case 20:
               case 21:
               case 23:
               case 32:
               {
                  // These parameters take a single value token, and the token after it must be
                  // ':'. For example, "service=a=b" fails here with a bad string error. At end of
                  // input this read throws instead and ends the loop normally.
                  applyRemoteRvParam(argIndex, param, delim, t, true, null);
                  delim = t.nextToken();
                  if (delim.equals("=")) {
                     throw new OperationFailedException("Bad repository string");
                  }
                  break;
               }
               case 3:
               case 5:
               case 6:
               case 22:
               {
                  // These parameters may read ahead the next parameter name
                  tokenHandler = applyRemoteRvParam(argIndex, param, delim, t, true, null);
                  // Takes over the lookahead. For "daemon=7500:service=5456" the daemon case reads
                  // through "service" and "=", then hands back param "service", delim "=" and
                  // gotNext true, so the next pass skips its own reads.
                  param = tokenHandler.token;
                  delim = tokenHandler.delim;
                  gotNext = tokenHandler.gotNext;
                  break;
               }
               // For an unknown name the value is not consumed, so the next pass reads it as a
               // name. With "foo=bar:service=1", one pass reads "bar" and ":", finds no row and
               // does nothing, and the pass after that handles "service" normally.
               default:
                  // password and unknown parameters are not applied here
                  break;
            }
         }
      } catch (NoSuchElementException e) {
         //
         // We're done
         //
      }

   }

   /**
    * Applies one named value to the fields or to props, then returns the lookahead state. With a
    * tokenizer, the value is the next token and some cases read further tokens; with t null, as
    * from loadUrlFile, the passed value is used and nothing more is read. overwriteExisting true
    * lets a later value replace an earlier one, while false keeps whatever is already set. An
    * end-of-input exception means the string is done: several cases store what they have first and
    * then rethrow it so the caller stops.
    */
   private TokenHandler applyRemoteRvParam(int argIndex, String param, String delim,
      StringTokenizer t, boolean overwriteExisting, String value)
               throws NoSuchElementException, OperationFailedException
   {
      boolean gotNext;
      // Holds an end-of-input exception caught part way through a case, so the value can still be
      // stored before the exception is rethrown at the end of that case.
      NoSuchElementException exception = null;
      // Becomes 3 only for a non-empty userName; otherwise it stays -1 and leaves intAccessType
      // alone.
      int accessTypeLocal = -1;
      gotNext = false;

      // When t is null, the value argument supplied by loadUrlFile is kept.
      if (null != t) {
         value = t.nextToken();
      }

      switch (argIndex) {
         case 0: // repoFactory.rvService
         case 1: // repoFactory.discoverySubject
         {
            // The key comes from column 1 of the row, so service sets repoFactory.rvService and
            // subject sets repoFactory.discoverySubject.
            if (overwriteExisting || (null == (props.getProperty(argNameList[argIndex][1])))) {
               props.setProperty(argNameList[argIndex][1], value);
            }
            break;
         }

         case 2: // Instance discovery timeout
         {
            // Seconds become milliseconds, so "discoveryTime=5" stores "5000". A non-number throws
            // NumberFormatException: during string parsing it leaves the constructor unchanged,
            // and from loadUrlFile it is wrapped as OperationFailedException.
            Integer discoveryTimeout = new Integer (Integer.parseInt(value) * 1000);
            if (overwriteExisting || (null == (props.getProperty(argNameList[argIndex][1])))) {
                props.setProperty(argNameList[argIndex][1], discoveryTimeout.toString());
            }
            break;
         }
         
         // A daemon value can itself contain ':' (such as "tcp:7500" or "host:tcp:7500"), and the
         // tokenizer splits it. This case joins up to three pieces and stops early when a piece
         // turns out to be the next parameter name, which shows as an '=' after it.
         case 3: // repoFactory.rvDaemon
         {
            String port;
            String daemon = value;
            boolean isHttp = false;

            if (null != t) {
               // The token after the first piece must be ':'; an '=' here comes from input such as
               // "daemon=x=y".
               port = t.nextToken();
               if (port.equals("=")) {
                  throw new OperationFailedException("Bad repository string");
               }
               port = t.nextToken();

               // An "http" or "https" first piece reuses the daemon syntax for a web transport:
               // "daemon=http:host:8080" sets transport http, httpHost host and httpPort 8080.
               if (daemon.equalsIgnoreCase("https") || daemon.equalsIgnoreCase("http")) {
                  isHttp = true;
                  props.setProperty("repoFactory.transport", daemon);
                  props.setProperty("repoFactory.httpHost", port);
               }

               daemon = (daemon + ':') + port;
               try {
                  // If input ends after two pieces, as in "daemon=tcp:7500", the joined "tcp:7500"
                  // is stored before the exception is rethrown to end the caller's loop.
                  delim = t.nextToken();
               } catch (NoSuchElementException e) {
                   if (overwriteExisting ||
                              (null == (props.getProperty("repoFactory.rvDaemon")))) {
                      props.setProperty("repoFactory.rvDaemon", daemon);
                   }
                  throw e;
               }
               // Here the second piece was really the next name. "daemon=7500:service=5456" stores
               // rvDaemon "7500" and returns "service" as the lookahead.
               if (delim.equals("=")) {
                  param = port;
                  gotNext = true;
                  daemon = value;
               } else {
                  String service = t.nextToken();
                  try {
                     delim = t.nextToken();
                     // Same test one piece later. "daemon=tcp:7500:service=5456" keeps "tcp:7500"
                     // and returns "service"; otherwise the third piece joins the value, giving
                     // for example "host:tcp:7500".
                     if (delim.equals("=")) {
                        param = service;
                        gotNext = true;
                     } else {
                        daemon = (daemon + ':') + service;
                     }
                     if (isHttp) {
                         props.setProperty("repoFactory.httpPort", service);
                     }
                  } catch (NoSuchElementException e) {
                     // At end of input after three pieces, the third piece always joins the daemon
                     // value; for the web form it also becomes the port.
                     daemon = (daemon + ':') + service;
                     if (isHttp) {
                         props.setProperty("repoFactory.httpPort", service);
                     } else {
                          if (overwriteExisting ||
                              (null == (props.getProperty("repoFactory.rvDaemon")))) {
                              props.setProperty("repoFactory.rvDaemon", daemon);
		          }
                     }
                     throw e;
                  }
               }
            }

            // Reached when more input follows. With t null, the file value is stored exactly as
            // given.
            if (overwriteExisting ||
                (null == (props.getProperty("repoFactory.rvDaemon")))) {
               props.setProperty("repoFactory.rvDaemon", daemon);
            }
            break;
         }

         case 4: // timeout
         {
            // Set the default timeout to the value passed to the operation in seconds
            if (overwriteExisting || (null == operationTimeout)) {
               // "timeout=4" gives 4000. The field is kept in milliseconds, and the formatters
               // divide by 1000 again.
               operationTimeout = new Integer (Integer.parseInt(value) * 1000);
            }
            break;
         }

         case 5: // userName
         {
            String userNameLocal = value;

            // A value of ":" means the name was left empty, as in "userName=:timeout=4". That ':'
            // already is the separator, so no separator is read and the name becomes "".
            if (userNameLocal.equals(":") || userNameLocal.equals("")) {
               delim = ":";
            } else {
               if (null != t) {
                  try {
                     // Reads the separator after the name, which must not be '='. An end of input
                     // is held back until the name is stored.
                     delim = t.nextToken();
                  } catch (NoSuchElementException e) {
                     exception = e;
                  }
                  if ((null == exception) && delim.equals("=")) {
                     throw new OperationFailedException("Bad repository string");
                  }
               }
               // A non-empty name requests read-write access, but the check below applies it only
               // while intAccessType is still -1.
               accessTypeLocal = 3; // CLIENT_USAGE_READ_WRITE
            }

            if (userNameLocal.equals(":")) {
               userNameLocal = "";
            }

            if (overwriteExisting || (null == userName)) {
               userName = userNameLocal;
            }
            if (-1 != accessTypeLocal && -1 == intAccessType) {
               intAccessType = accessTypeLocal;
            }
            if (null != exception) {
               throw exception;
            }
            break;
         }

         case 6: // repoFactory.rvHost
         {
            // The rva value is a host followed by an optional port. Storing rvHost also sets
            // repoFactory.rvTransport to "RVA", subject to the same overwrite rule.
            String host = value;
            String port = null;

            if (overwriteExisting || (null == (props.getProperty("repoFactory.rvHost")))) {
               props.setProperty("repoFactory.rvHost", host);
            }

            if (overwriteExisting || (null == (props.getProperty("repoFactory.rvTransport")))) {
               props.setProperty("repoFactory.rvTransport", "RVA");
            }

            if (null != t) {
               // Expects ':' and then the port, so "rva=host:7600" stores rvPort 7600. For
               // "rva=host:service=5456", the '=' after the second piece marks "service" as the
               // next name, and no port is stored.
               delim = t.nextToken();
               if (delim.equals("=")) {
                  throw new OperationFailedException("Bad repository string");
               }
               port = t.nextToken();
               try {
                  delim = t.nextToken();
               } catch (NoSuchElementException e) {
                  exception = e;
               }
            } else {
               // From a file there is no following token, so only the host is stored. port stays
               // null, and the null check below skips it.
               delim = "";
            }

            if (delim.equals("=")) {
               param = port;
               gotNext = true;
            } else {
               if (null != port && (overwriteExisting || (null == (props.getProperty("repoFactory.rvPort"))))) {
                  props.setProperty("repoFactory.rvPort", port);
               }
            }

            if (null != exception) {
               throw exception;
            }
            break;
         }

         case 7: // repoFactory.rvNetwork
         {
            String network = value;
            if (overwriteExisting || (null == (props.getProperty("repoFactory.rvNetwork")))) {
               props.setProperty("repoFactory.rvNetwork", network);
            }
            break;
         }

         case 8: // repoFactory.rvEmbeddedTicket
         {
            String embeddedTicket = value;
            if (overwriteExisting || (null == (props.getProperty("repoFactory.rvEmbeddedTicket")))) {
               props.setProperty("repoFactory.rvEmbeddedTicket", embeddedTicket);
            }
            break;
         }

         case 9: // password
         {
            String passwordLocal = value;

            // Only loadUrlFile reaches this case, because parseRemoteRvUrl sends index 9 to its
            // default branch. With overwriteExisting false it sets password only when
            // extractPassword found none. A ':' value means empty.
            if (passwordLocal.equals(":")) {
               passwordLocal = "";
            }

            if (overwriteExisting || null == password) {
               if (passwordLocal.startsWith("#!")) {
                  try {
                     char[] savedPassword = ObfuscationEngine.decrypt(passwordLocal);
        	     password = new String (savedPassword);
                  } catch (AXSecurityException e) {
                  }
               } else if (passwordLocal.startsWith("#")) {
                  try {
                     byte[] savedPassword = ObfuscationEngine.DeObfuscate(passwordLocal.substring(1).getBytes());
        	     password = new String(savedPassword, "UTF-8");
                  } catch (SecRTException e) {
                  } catch (UnsupportedEncodingException ex) {
                  }
               } else {
                 password = passwordLocal;
               }
            }
            break;
         }

         case 10: // typeAccess
         {
         int typeAccess;

            String typeAccessString = value;
            // Each name maps to the number that accessTypeConvert turns back into a string: 1
            // DONT_CARE, 2 READ_ONLY, 3 READ_WRITE, 4 REACQUIRE_INSTANCE_LOCK, 5
            // FORCE_INSTANCE_LOCK. The match is case-sensitive, and any other text is an error.
            if (typeAccessString.equals("CLIENT_USAGE_DONT_CARE")) {
               typeAccess = 1;
            } else if (typeAccessString.equals("CLIENT_USAGE_FORCE_INSTANCE_LOCK")) {
               typeAccess = 5;
            } else if (typeAccessString.equals("CLIENT_USAGE_REACQUIRE_INSTANCE_LOCK")) {
               typeAccess = 4;
            } else if (typeAccessString.equals("CLIENT_USAGE_READ_ONLY")) {
               typeAccess = 2;
            } else if (typeAccessString.equals("CLIENT_USAGE_READ_WRITE")) {
               typeAccess = 3;
            } else {
               throw new OperationFailedException("Bad repository String (value -" + typeAccessString + 
                                                  "- does not exists for typeAccess parameter");
            }
            // With overwriteExisting false, a file value applies only while intAccessType is still
            // -1.
            if (overwriteExisting || (-1 == intAccessType)) {
               intAccessType = typeAccess;
            }
            break;
         }

         case 11: // server
         {
            String server = value;
            if (overwriteExisting || (null == serverName)) {
               serverName = server;
            }
            break;
         }
         case 12: // urlFile
         {
            String fileName = value;
            //
            // Note that this code should work properly, even if not fully qualified path
            // since fileName initialized from repoString, whose directory will be the current
            //
            
            if (null != t) {
               //
               // So, you would think that fileName would be ok without this code
               // but with the way we tokenize, there is just one case where we
               // can get a ":" by itself which is for a filename like "e:\foo"
               //
            
                  if (fileName.length() == 1) {
                  // "urlFile=e:\props\fred" tokenizes into "e", ":" and "\props\fred". The
                  // one-letter value triggers reading the ':' and the rest, which rebuilds
                  // "e:\props\fred".
                  try {
                     delim = t.nextToken();
                     if (delim.equals("=")) {
                        throw new OperationFailedException("Bad repository string");
                     }
                     String dir = t.nextToken();
                     fileName = (fileName + ':') + dir;
                  } catch (Exception e) {
                     //
                     // If no "=" or file after the colon, let fileName pass
                     // through, and let file open handle not-found exception
                     //
                  }
               }
            }
            // The file is loaded at once and its entries apply with overwriteExisting false.
            // String parameters after urlFile are applied later with overwrite true, so they can
            // still replace file values.
            loadUrlFile(fileName);
            break;
         }
         case 13: // operationRetry
         {
            if (overwriteExisting || (null == operationRetry)) {
               // Kept as a plain count, not scaled; a non-number throws NumberFormatException from
               // the Integer constructor.
               operationRetry = new Integer(value);
            }
            break;
         }
         case 14: // encryptionKeyFile
         {
            // Same drive-letter rebuild as urlFile. The name is stored whatever overwriteExisting
            // is, so a keyFile entry in a urlFile replaces one from the string.
            String fileName = value;
            if (null != t) {
                 if (fileName.length() == 1) {
                  try {
                     delim = t.nextToken();
                     if (delim.equals("=")) {
                        throw new OperationFailedException("Bad repository string");
                     }
                     String dir = t.nextToken();
                     fileName = (fileName + ':') + dir;
                  } catch (Exception e) {
                     //
                     // If no "=" or file after the colon, let fileName pass
                     // through, and let file open handle not-found exception
                     //
                  }
               }
		}

                  props.setProperty("repoFactory.keyFile", fileName);

            break;
         }
         case 15: // http
         case 16: // https
         {
            // http and https values are stored as given, under the keys "http" and "https" from
            // column 1.
            if (overwriteExisting || (null == props.getProperty(argNameList[argIndex][1]))) {
                    props.setProperty(argNameList[argIndex][1], value);
            }
            break;
         }
         case 17: // cacheExpirationInterval
         {
            // Stored unconditionally, so a urlFile entry replaces a value taken from the string.
            props.setProperty("repoFactory.cacheExpirationInterval", value);
            break;
         }
         case 18: // uddiBusinessName
         {
            if (overwriteExisting
                || (null == props.getProperty("repoFactory.uddiBusinessName")))
            {
                props.setProperty("repoFactory.uddiBusinessName", value);
            }
            break;
         }
         case 19: // Transport (i.e. http and https)
         {
           if (overwriteExisting
              || (null == props.getProperty("repoFactory.transport")))
            {
                    // Only stores the value. The daemon case and parseHttpUrl also write this same
                    // key.
                    props.setProperty("repoFactory.transport", value);
            }
            break;
         }
         case 20: // httpHost
         {
            if (overwriteExisting
              || (null == props.getProperty("repoFactory.httpHost")))
            {
                    props.setProperty("repoFactory.httpHost", value);
            }
            break;
         }
         case 21: // httpPort
         {

            if (overwriteExisting
             || (null == props.getProperty("repoFactory.httpPort")))
            {
                    props.setProperty("repoFactory.httpPort", value);
            }
            break;
         }
         case 22: // repoFactory.uddiUrl
         {
            // Reads host, ':' and port like the rva case. "uddiUrl=host:8080" stores
            // repoFactory.uddiUrl as "host:8080", while an '=' after the second piece makes that
            // piece the next name instead.
            String host = value;
            String port = null;

            if (overwriteExisting || (null == (props.getProperty("repoFactory.uddiUrl")))) {
               props.setProperty("repoFactory.rvHost", host);
            }

            if (null != t) {
               delim = t.nextToken();
               if (delim.equals("=")) {
                  throw new OperationFailedException("Bad repository string");
               }
               port = t.nextToken();
               try {
                  delim = t.nextToken();
               } catch (NoSuchElementException e) {
                  exception = e;
               }
            } else {
               delim = "";
            }

            if (delim.equals("=")) {
               param = port;
               gotNext = true;
            } else {
               if (overwriteExisting || (null == (props.getProperty("repoFactory.uddiUrl")))) {
                  props.setProperty("repoFactory.uddiUrl", (host+':'+port));
               }
            }

            if (null != exception) {
               throw exception;
            }
            break;
         }
         case 23: // httpPath
         {
            if (overwriteExisting
             || (null == props.getProperty("repoFactory.httpPath")))
            {
                    props.setProperty("repoFactory.httpPath", value);
            }
            break;
         }

         case 24: // trustedCerts
         case 25: // httpsVendor
         case 26: // trustedCertPassword
         case 27: // keyFile
         case 28: // keyPassword
         case 29: // identityFile
         case 30: // identityType
         case 31: // trustedCertFormat
         case 32: // regionalSubject
         {
             // These rows get no special handling: column 1 gives the key, and the value is stored
             // whatever overwriteExisting is.
             props.setProperty(argNameList[argIndex][1], value);
             break;
         }
      }

      // param and delim are the caller's own inputs unless a lookahead case replaced them, and
      // gotNext is true only in those cases.
      return new TokenHandler(param, delim, gotNext);
   }

   /**
    * Reads a properties file and applies each entry through applyRemoteRvParam with no tokenizer
    * and overwriteExisting false, so values already set from the string are kept. Entry names go
    * through findArgIndex, so they match case-insensitively and unknown names are skipped. Any
    * failure, such as a missing file, a bad number or an unknown typeAccess, is rethrown as
    * OperationFailedException with the original exception's text, and a null location does
    * nothing.
    */
   private void loadUrlFile(String fileLocation) throws OperationFailedException
   {
    if (fileLocation != null) {
       try {
             //
             // Get the properties from the urlFile; they do not overwrite props already set from the URL string
             //
	     
             InputStream inStream = new FileInputStream (fileLocation);
             I18NProperties urlProps = new I18NProperties();
             String name;
             String value;

             urlProps.load(inStream);
             Enumeration keys = urlProps.keys();
             while (keys.hasMoreElements()) {
                 name = (String)keys.nextElement();
                 value = (String)(urlProps.get(name));
                 if (value != null) {
	             if (value.startsWith("#!")) {
			 value = new String (com.tibco.security.ObfuscationEngine.decrypt(value));
		     }
		     else if (value.startsWith("#")) {
			 value = Utilities.deObfuscate(value.substring(1));
		     }
                 }
                 // delim and t are null, so the lookahead cases read nothing more, and the
                 // returned TokenHandler is dropped.
                 applyRemoteRvParam(findArgIndex(name), name, null, null, false,  value);
             }

       } catch (Exception ex) {
          throw new OperationFailedException("Bad urlFile specification " + ex);
       }
    }
   }

   private void parseLocalFileUrl(String repoString)
   {
      type = "localFile";

      final String localRepoPrefix = "localrepo@";
      final String localFilePrefix = "file://";
      String param;
      String delim;
      String instanceAndDir;

      //
      // Strip the optional prefixes
      //
      param = repoString.replace('\\', '/');
      if (param.startsWith(localRepoPrefix)) {
         param = param.substring(localRepoPrefix.length());
      }
      if (param.startsWith(localFilePrefix)) {
         param = param.substring(localFilePrefix.length());
      }

      int trailerIndex = param.indexOf('=');
      if (trailerIndex > 0) {
         // Searching back from the first '=' skips a drive-letter colon, because that colon comes
         // before the one in front of the first option name.
         int colonIndex = param.lastIndexOf(':', trailerIndex);
         if (colonIndex < 0) {
            // '@' is the fallback separator when no ':' comes before the first '='.
            colonIndex = param.lastIndexOf('@', trailerIndex);
         }
         // A colonIndex of 0 or less means no usable separator, so the whole string, options
         // included, becomes the instance name.
         if (colonIndex > 0) {
            instanceName = param.substring(0, colonIndex);
            try {
               String clientNameLocal = "clientName";
               String userNameLocal = "userName";
               String urlFileLocal = "urlFile";
               String typeAccessLocal = "typeAccess";
               delim = null;
               StringTokenizer t;

               // Tokens come as name, '=', value, separator. The loop reads the name, skips the
               // '=' without checking it, and keeps the value in delim.
               t = new StringTokenizer(param.substring(colonIndex + 1), ":=", true);

               while (t.hasMoreTokens()) {

                  param = t.nextToken();
                  delim = t.nextToken();
                  delim = t.nextToken();
                  // A ':' in the value position means an empty value, as in
                  // "userName=:typeAccess=...". That ':' is itself the separator, so the loop
                  // moves on.
                  if (delim.equals(":")) {
                     continue;
                  }

                  // clientName is accepted as another spelling of userName. Names here match
                  // case-sensitively, unlike findArgIndex.
                  if (param.equals(clientNameLocal) || param.equals(userNameLocal)) {
                     userName = delim;
                  } else if (param.equals(urlFileLocal)) {
                     String fileName = delim;

                    //
                    // Note that this code should work properly, even if not fully qualified path
                    // since fileName initialized from repoString, whose directory will be the current
                    //              

                    if (null != t) {
                       //
                       // So, you would think that fileName would be ok without this code
                       // but with the way we tokenize, there is just one case where we
                       // can get a ":" by itself which is for a filename like "e:\foo"
                       //

                       if (fileName.length() == 1) {
                          try {
                             delim = t.nextToken();
                             if (delim.equals("=")) {
                                throw new OperationFailedException("Bad repository string");
                             }
                             String dir = t.nextToken();
                             fileName = (fileName + ':') + dir;
                          } catch (Exception e) {
                             //
                             // If no "=" or file after the colon, let fileName pass
                             // through, and let file open handle not-found exception
                             //
                          }
                       }
                    }
                    // The break leaves the while loop, so this loop does not parse options after
                    // urlFile. The file's values come in through loadUrlFile, and any failure
                    // there is swallowed by the catch below.
                    loadUrlFile(fileName);
                    break;
                 } else if (param.equals(typeAccessLocal)) {
                    String typeAccessString = delim;
                    if (typeAccessString.equals("CLIENT_USAGE_DONT_CARE")) {
                       intAccessType = 1;
                    } else if (typeAccessString.equals("CLIENT_USAGE_FORCE_INSTANCE_LOCK")) {
                       intAccessType = 5;
                    } else if (typeAccessString.equals("CLIENT_USAGE_REACQUIRE_INSTANCE_LOCK")) {
                       intAccessType = 4;
                    } else if (typeAccessString.equals("CLIENT_USAGE_READ_ONLY")) {
                       intAccessType = 2;
                    } else if (typeAccessString.equals("CLIENT_USAGE_READ_WRITE")) {
                       intAccessType = 3;
                    } else {
                       throw new OperationFailedException("Bad repository String (value -" + typeAccessString + 
                                                          "- does not exists for typeAccess parameter");
                    }
                 }
                 // Consumes the separator after the value, and an '=' there is an error. At end of
                 // input this read throws NoSuchElementException, which the catch below turns into
                 // a normal exit.
                 if (t.nextToken().equals("=")) {
                    throw new OperationFailedException("Bad repository string");
                 }
               }
            } catch (Exception e) {
               // Malformed options are ignored
            }

         }

         else { instanceName = param; }
      }
      else {
         instanceName = param;
      }

      // local file case

      final String VCREPO_DAT = "/vcrepo.dat";
      // A name ending in "/vcrepo.dat" keeps only its directory as the instance. "a/b/vcrepo.dat"
      // sets isVCRepo and becomes "a/b", which then splits into instanceName "b" in directory "a".
      if (instanceName.endsWith(VCREPO_DAT)) {
         instanceName = instanceName.substring(0, instanceName.length() - VCREPO_DAT.length());
         isVCRepo = true;
      }
      else if (instanceName.endsWith(".dat")) {
         // Removes the four characters of ".dat", so "myInst.dat" and "myInst" give the same name.
         instanceName = instanceName.substring(0, instanceName.length() - 4);
      }
      char slashChar = '/';
      // Picks '\\' only when its first occurrence comes after the first '/'; indexOf returns -1
      // for a missing character.
      if (instanceName.indexOf('\\') > instanceName.indexOf('/')) {
         slashChar = '\\';
      }

      // Splits "dir/name" into directory and name. With no separator the directory is ".", so the
      // instance is looked for in the current directory.
      int lastSlash = instanceName.lastIndexOf(slashChar);
      if (lastSlash >= 0) {
         instanceAndDir = instanceName.substring(0, lastSlash);
         instanceName = instanceName.substring(lastSlash+1);
          props.setProperty("repoFactory.localInstanceDir", instanceAndDir);
      }
      else {
          props.setProperty("repoFactory.localInstanceDir", ".");
      }

      props.setProperty("repoFactory.instanceFilter", "local");
   }

    private void parseHttpUrl(String repoString, boolean required) throws OperationFailedException{
	type = "remoteRV";
	// type is "remoteRV" as for RV strings; isHttp is what makes toString produce the web form.
	isHttp = true;

    	 if(repoString.startsWith("https"))
	 	props.setProperty("repoFactory.transport", "https");
	 else
        	props.setProperty("repoFactory.transport", "http");


	String new_repoString;

	StringTokenizer t;
	String param= null;
        String delim = null;
	String httpUrl;

	int i;
	int k;
	int l;

	// When the instance is optional, a missing '?' is added, so the split below always finds one
	// and the option list is empty.
	if ((-1 == repoString.indexOf('?')) && !required) {
		repoString = repoString + '?';
	}

	//extract http url
		
	
	if( ( -1 == (i = repoString.indexOf('?'))) && required){ 
		throw new OperationFailedException("Bad repository string, no instance specified");
	}
	httpUrl = repoString.substring(0, i);	

	k=repoString.indexOf("//");
	new_repoString = repoString.substring(k+2);
	l=new_repoString.indexOf('/');		
	if(l==-1)httpUrl=httpUrl+"/administrator/repo";
	else {
		if(new_repoString.indexOf("&urlFile=")>=0&&l>new_repoString.indexOf("&urlFile="))httpUrl=httpUrl+"/administrator/repo";
		if (new_repoString.substring(l).equals(""))httpUrl=httpUrl+"/administrator/repo";
	}
	 props.setProperty("repoFactory.httpUrl", httpUrl);

	//end of extracting http url

	//extracting optional parameters
	
	props.setProperty("repoFactory.instanceFilter", "remote");


	   //
        // Get name of instance
        //
      
	String optionList = repoString.substring(i+1);
	
	

	// Set here because a lone instance such as "myInst" makes the separator read below throw and
	// end parsing before the instance would otherwise be stored.
	if(   (optionList.indexOf("&")==-1)&&(optionList.indexOf(":")==-1))instanceName = optionList;
	if(   ( optionList.equals("") )&& (required)  ){
		throw new OperationFailedException("Bad repository string, no instance specified(Don't use ':' after '?'is instance name is absent");
	}

	else{
		// Both '&' and ':' split options, so the ':'-joined output of toStringHTTP parses back
		// here.
		t = new StringTokenizer(optionList, "&:=", true);
	}
        

        try {
         // With an empty, optional option list this read throws at once, and parsing ends with
         // instanceName "" from the assignment above.
         param = t.nextToken();

         // A ':' straight after '?' is rejected even when the instance is optional.
         if(param.equals(":")){
		throw new OperationFailedException("Invalid URL. Check instance name part of the url");
	 }
         delim = t.nextToken();

         // An '&' or ':' after the first token marks that token as the instance. An '=' means the
         // first token was already an option name, as in "?userName=fred": that is an error when
         // an instance is required, and otherwise the option is applied.
         if (delim.equals("&") || delim.equals(":")) {
               instanceName = param;
         } else {
            if (required) {
               throw new OperationFailedException("Bad repository string, no instance specified");
            } else {
                  if(delim.equals("=")){
              		int argIndex = findArgIndex(param);
              		applyHttpParam(argIndex, param, delim, t);
		  }else{
              		instanceName = new_repoString;
		  }
                   
              
            }
         }

         // Each pass reads a name and its separator, and applyHttpParam then reads the value and
         // the separator after it, so the next pass starts on a name.
         while (true) {
            int argIndex;

            param = t.nextToken();
            delim = t.nextToken();

            
            //
            // See what this parameter is
            //

            argIndex = findArgIndex(param);

 
            applyHttpParam(argIndex, param, delim, t);
            
	 }
      } catch (NoSuchElementException e) {
         //
         // We're done
         //
      }
    }

    /**
     * Builds repoFactory.uddiUrl from the part before '?' and parses the options after it through
     * applyHttpParam, as for HTTP. Without '?', a fixed default registry address is used and the
     * options start right after "//".
     */
    private void parseUddiUrl (String repoString, boolean required) throws OperationFailedException{
        type = "remoteRV";

	StringTokenizer t;

	int i;

	//extract uddi url
		
	
	if( ( -1 != (i = repoString.indexOf('?')))){ 
	
	uddiUrl ="http" + repoString.substring(4, i);

	}else {
	uddiUrl = "http://uddi.ibm.com/testregistry/inquiryapi";
	i = repoString.indexOf("//") +1;
	}
	
	 // Stored before the options are parsed, so the URL is set even when the option list is empty
	 // or has no instance.
	 props.setProperty("repoFactory.uddiUrl", uddiUrl);

	//extracting optional parameters
	

	props.setProperty("repoFactory.instanceFilter", "remote");


	   //
        // Get name of instance
        //
      
	String optionList = repoString.substring(i+1);
	// Only the next statement depends on this test, and the required check after it always runs. A
	// list with no '&' or ':' is taken whole as the instance.
	if( (optionList.indexOf("&")==-1) && ( optionList.indexOf(":") == -1 )) 	
		instanceName = optionList;
		if( ( optionList.equals(""))&& (required)  ){
			throw new OperationFailedException("Bad repository string, no instance specified");
		}else{
	try {
		t = new StringTokenizer(optionList, "&:=", true);
			

            String param = t.nextToken();
            String delim = t.nextToken();
	     // An '&' or ':' after the first token marks it as the instance; an '=' means the options
	     // started at once.
	     if(delim.equals("&")||delim.equals(":")){
		     instanceName = param;
	     } else {
		    if (required) {
		     throw new OperationFailedException("Bad repository string, no instance specified");
		    } else {
			
			   // An '=' after the first token means no instance was given. That first name/value
			   // pair is applied here.
			   instanceName = null;
			   applyHttpParam(findArgIndex(param), param, delim, t);

		    }
	     }

            // Same loop as the HTTP parser: read a name and its separator, then let applyHttpParam
            // read the value and the next separator, until a read finds no input.
            while (true) { 
                int argIndex;
                param = t.nextToken();
                delim = t.nextToken();
                
                //
                // See what this parameter is  
                //

                argIndex = findArgIndex(param);

	
		applyHttpParam(argIndex, param, delim, t);

		
 	    } 
	} catch (NoSuchElementException e) {
	//
	// We're done
	//
	}
      
        }

    }

    /**
     * Applies one option from an http or uddi string. It reads the value token, handles timeout,
     * userName, password, typeAccess, server, urlFile, operationRetry, keyFile,
     * cacheExpirationInterval and uddiBusinessName, ignores every other row, then reads the
     * separator after the value. An empty value shows up as the separator itself: in
     * "userName=&timeout=4" the value is "&". So a value equal to '&' or ':' is treated as empty,
     * and no further separator is read. There is no overwrite flag: the storing cases replace any
     * earlier value, except timeout, which keeps the first.
     */
    private void applyHttpParam(int argIndex, String param, String delim,
      StringTokenizer t) throws NoSuchElementException, OperationFailedException 
   {
      String value = null;
      int accessTypeLocal = -1;
      

      if (null != t) {
         // The value is read before the switch, so even an ignored option has its value consumed,
         // and parsing stays on track.
         value = t.nextToken();
      }

      switch (argIndex) {
        case 4: // operationTimeout
         {
              // The value is used only after an '=', and "timeout=&" leaves it unset. "timeout=4"
              // gives 4000 ms, a non-number is ignored, and an earlier timeout is never replaced.
              if(delim.equals("=")){
		      try{
                   if(!(value.equals("&")||value.equals(":"))){
                      if(null == operationTimeout){
                          operationTimeout = new Integer (Integer.parseInt(value) * 1000);
                      }
                   }
		  } catch (NumberFormatException e) {//do nothing in case of incomplete URL
		  }
              } 
            break;
         }
	 case 5: // userName
         {
            String userNameLocal = value;

            // A separator in the value position means an empty name. A non-empty name requests
            // read-write (3), which is applied only while intAccessType is still -1.
            if (userNameLocal.equals("&")||userNameLocal.equals(":")||(userNameLocal.equals(""))) {
               delim = "&";
            } else {
               accessTypeLocal = 3; // CLIENT_USAGE_READ_WRITE
            }

            if (userNameLocal.equals("&") || userNameLocal.equals(":")) {
               userNameLocal = "";
            }
                userName = userNameLocal;
    
            if (-1 != accessTypeLocal && -1 == intAccessType) {
               intAccessType = accessTypeLocal;
            }
          
            
            break;
         }
	     case 9: // password
         {
            String passwordLocal = value;
            // A separator token in the value position gives an empty password.
            if (passwordLocal.equals("&")||(passwordLocal.equals(":"))||passwordLocal.equals("=")){
               passwordLocal="";
            }

                password = passwordLocal;
    
            break;
         }
        case 10: // typeAccess
         {
         int typeAccess;

            String typeAccessString = value;
            if (typeAccessString.equals("CLIENT_USAGE_DONT_CARE")) {
               typeAccess = 1;
            } else if (typeAccessString.equals("CLIENT_USAGE_FORCE_INSTANCE_LOCK")) {
               typeAccess = 5;
            } else if (typeAccessString.equals("CLIENT_USAGE_REACQUIRE_INSTANCE_LOCK")) {
               typeAccess = 4;
            } else if (typeAccessString.equals("CLIENT_USAGE_READ_ONLY")) {
               typeAccess = 2;
            } else if (typeAccessString.equals("CLIENT_USAGE_READ_WRITE")) {
               typeAccess = 3;
            } else {
               throw new OperationFailedException("Bad repository String (value -" + typeAccessString + 
                                                  "- does not exists for typeAccess parameter");
            }
            
            // Replaces any earlier value, including one loaded from a urlFile.
            intAccessType = typeAccess;
            
            break;
         }
	 case 11: // server
         {
            String server = value;
            // A separator in the value position leaves serverName unchanged.
            if (!(server.equals("&")||server.equals(":")||server.equals("="))) {
               serverName = server;
            } 
            break;
         }

         case 12: // urlFile
         {
            String fileName = value;
            //
            // Note that this code should work properly, even if not fully qualified path
            // since fileName initialized from repoString, whose directory will be the current
            //
            
            if (null != t) {
               //
               // So, you would think that fileName would be ok without this code
               // but with the way we tokenize, there is just one case where we
               // can get a ":" by itself which is for a filename like "e:\foo"
               //
            
                  if (fileName.length() == 1) {
                  // Same one-letter drive rebuild as the RV parser: "urlFile=e:\p\f" yields the
                  // tokens "e", ":" and "\p\f", and becomes "e:\p\f".
                  try {
                     if (t.nextToken().equals("=")) {
                        throw new OperationFailedException("Bad repository string");
                     }
                     String dir = t.nextToken();
                     fileName = (fileName + ':') + dir;
                  } catch (Exception e) {
                     //
                     // If no "=" or file after the colon, let fileName pass
                     // through, and let file open handle not-found exception
                     //
                  }
               }
            }
            // A separator as the file name means "urlFile=" had no value, which is rejected.
            if (fileName.equals("&")||fileName.equals(":")||fileName.equals("=")){
               throw new OperationFailedException("Bad repository string: Improper url file name");
            }
            
             loadUrlFile(fileName);
             break;
         }
         case 13: // operationRetry
         {
            try {
               // A count that is not a number is ignored, and operationRetry keeps its previous
               // value.
               operationRetry = new Integer(value);
            } catch (NumberFormatException e) {}
            break;
         }

        case 14: // encryptionKeyFile
         {
              String fileName = value;
              // A separator as the key file name means the value was empty, which is rejected.
              if (fileName.equals("&")||fileName.equals(":")||fileName.equals("=")){
                  throw new OperationFailedException("Bad repository string: Improper key file name");
              }
              props.setProperty("repoFactory.keyFile", fileName);
            break;
         }
         case 17: // cacheExpirationInterval
         {
            if (!(value.equals("&")||value.equals(":")||value.equals("="))) {
                props.setProperty("repoFactory.cacheExpirationInterval", value);
            }
            break;
         }
         case 18: // uddiBusinessName
         {
            if (!(value.equals("&")||value.equals(":")||value.equals("="))) {
                props.setProperty("repoFactory.uddiBusinessName", value);
            }
            break;
         }
      }
	// Consumes the separator after the value, unless the value itself was the separator. At end of
	// input, this throws NoSuchElementException, which ends the caller's loop.
	if (!(value.equals("&") || value.equals(":"))) {
		t.nextToken();
	}
   }


   /** The key-value property list */
   public Properties props;
   //
   // instance name.
   // 
   public String instanceName;

   /** the instance type: remoteRV or localFile */
   public String type;

   /** The user name */
   public String userName;

   /** The user password */
   public String password;

   /** Value of the typeAccess parameter */
   public int intAccessType = -1;

   /** Time in milliseconds for the server to respond */
   public Integer operationTimeout;

   /** Number of time to retry an operation */
   public Integer operationRetry;


   /** The server name for the process servers */
   public String serverName;
   /** The UDDI url end point */
   public String uddiUrl;
   /** The name of the business entity */
   public String uddiBuzName;
   /** Indicates that it is a vcrepo.dat file (local only) */
   public boolean isVCRepo = false;

    /** Indicates an HTTP/HTTPS client transport */
    public boolean isHttp = false;
     /**Client is running inside server*/
     public boolean isInProcess = false;

   /** Argument names and their property keys */
   static String[][] argNameList = {
     {"service", "repoFactory.rvService"},
     {"subject", "repoFactory.discoverySubject"},
     {"discoveryTime", "repoFactory.discoveryTimeout"},
     {"daemon", "repoFactory.rvDaemon"},
     {"timeout", "timeout"},
     {"userName", "userName"},                           //index 5
     {"rva", "rva"},
     {"network", "repoFactory.rvNetwork"},
     {"embeddedTicket", "repoFactory.rvEmbeddedTicket"},
     {"password", null},
     {"typeAccess", "CLIENT_USAGE_READ_ONLY"},   //index 10
     {"server", "serverName"},
     {"urlFile", "urlFile"},
     {"operationRetry", "operationRetry"},
     {"keyFile", "repoFactory.keyFile"},
     {"http", "http"},
     {"https", "https"},                                 //index 16
     {"cacheExpirationInterval", "repoFactory.cacheExpirationInterval"},
     {"uddiBusinessName", "repoFactory.uddiBusinessName"},
     {"transport", "repoFactory.transport"},
     {"httpHost", "repoFactory.httpHost"},
     {"httpPort", "repoFactory.httpPort"},
     {"uddiUrl", "repoFactory.uddiUrl"},
     {"httpPath", "repoFactory.httpPath"},                //index 23
     {"trustedCerts", "repoFactory.trustedCerts"},
     {"httpsVendor", "repoFactory.httpsVendor"},
     {"trustedCertPassword", "repoFactory.trustedCertPassword"},
     {"keyFile", "repoFactory.keyFile"},
     {"keyPassword", "repoFactory.keyPassword"},
     {"identityFile", "repoFactory.identityFile"}, //index 29
     {"identityType", "repoFactory.identityType"},
     {"trustedCertFormat", "repoFactory.trustedCertFormat"},
     {"regionalSubject", "repoFactory.regionalSubject"}
    };
//************************* Public Methods *************************//
   //
   // Parse a repository URL string
   //
   public SessionValues(String repoString, boolean required) throws OperationFailedException
   {
      // Every field is reset before parsing. intAccessType starts at 1 (DONT_CARE), which the RV
      // and local formatters leave out of their output.
      props = new Properties();
      instanceName = null;
      type = "localFile";
      password = null;
      userName = null;
      operationTimeout = null;
      intAccessType = 1; // CLIENT_USAGE_DONT_CARE
      serverName = null;
      // A null string gives an empty local-file result: type "localFile", no instance and empty
      // props.
      if (null == repoString) return;
      // Blanks at both ends are removed before the prefix tests; isRemoteUrl does no trimming.
      repoString = repoString.trim();
      final String remoteRvPrefix = "tibcr@";
      final String remoteRv2Prefix = "tibcr://";
      final String memcrRvPrefix = "memcr@";
      final String memcrRv2Prefix = "memcr://";
      final String httpPrefix = "http://";
      final String httpsPrefix = "https://";
      final String uddiPrefix = "uddi://";

      // The password is cut out before any parser runs, so no tokenizer sees it; extractPassword
      // sets the password field as a side effect.
      repoString = extractPassword(repoString);

             // When a process proxy reports running inside the server, a tibcr string is marked
             // in-process and parsed the usual way. The return skips the tests below, which would
             // parse the same prefixes a second time.
             if(MemoryClientBridgeFactory.getProcessProxy() != null && MemoryClientBridgeFactory.getProcessProxy().isRunningInsideServer()){
                     if(repoString.startsWith(remoteRvPrefix) || repoString.startsWith(remoteRv2Prefix) ){
                            //Notify the factory that we are using in process client
                            isInProcess = true;
                            parseRemoteRvUrl (repoString, required);
                            return;
                        }
             }

            // Prefix tests are case-sensitive, and anything without a known prefix is treated as a
            // local file path.
            if(repoString.startsWith(remoteRvPrefix) || repoString.startsWith(remoteRv2Prefix) ){
               parseRemoteRvUrl(repoString, required);
            }
             else if(repoString.startsWith(memcrRvPrefix) || repoString.startsWith(memcrRv2Prefix) ){
                     // Notify the factory that we are using in process client
                     isInProcess = true;
                     // memcr strings share the RV parser, which handles their '@' and "://" forms
                     // at the same offsets because "memcr" also has five letters.
                     parseRemoteRvUrl (repoString, required);
                     }
            else if(repoString.startsWith(httpPrefix) || repoString.startsWith(httpsPrefix)){
                    parseHttpUrl (repoString, required);
                   }
            else if(repoString.startsWith(uddiPrefix)){
                    parseUddiUrl (repoString, required);
            }
            else{
                    parseLocalFileUrl(repoString);
            }

   }
	
   /**
    * Same scheme list the constructor dispatches on.
    */
   protected static final String[] remotePrefixes = {
      "tibcr@", "tibcr://", "memcr@", "memcr://", "http://", "https://", "uddi://",
   };

   /**
    * Case-sensitive prefix test with no trimming, so " tibcr@x" is not remote here although the
    * constructor would treat it as remote; null gives false.
    */
   public static boolean isRemoteUrl(String urlString)
   {
      if (null == urlString) return false;
      for (int i=0; i<remotePrefixes.length; i++) {
         if (urlString.startsWith(remotePrefixes[i])) {
            return true;
         }
      }
      return false;
   }

   private String extractPassword(String bigString)
   {
      String returnString = bigString;
      String matchPW = ":password=";
      String matchPW2 = "&password=";
      String fullMatchPW = matchPW;
      int pwIndex = returnString.indexOf(fullMatchPW);
      String returnLine = null;
      while (pwIndex != -1) {
         returnLine = returnString.substring(pwIndex+fullMatchPW.length());
         returnString = returnString.substring(0, pwIndex);
         int colonIndex = returnLine.indexOf(':');
         int ampersandIndex = returnLine.indexOf('&');
         // Whichever of ':' and '&' comes first ends the value. An index of -1 is replaced by the
         // other index, so a missing separator never wins.
         if (colonIndex == -1) {
            colonIndex = ampersandIndex;
         } else if ((ampersandIndex != -1) && (ampersandIndex < colonIndex)) {
            colonIndex = ampersandIndex;
         }
         if (colonIndex != -1) {
            // The separator itself stays in the returned string, so the next option keeps its
            // leading ':' or '&'.
            returnString = returnString + returnLine.substring(colonIndex);
            returnLine = returnLine.substring(0, colonIndex);
         }
         // Check to see if another password is after this one.
         pwIndex = returnString.indexOf(fullMatchPW);
      }
      // The second pass does the same for '&'-joined strings. Because it runs after the first, its
      // value wins when both forms appear.
      fullMatchPW = matchPW2;
      pwIndex = returnString.indexOf(fullMatchPW);
      while (pwIndex != -1) {
         returnLine = returnString.substring(pwIndex+fullMatchPW.length());
         returnString = returnString.substring(0, pwIndex);
         int ampersandIndex = returnLine.indexOf('&');
         int colonIndex = returnLine.indexOf(':');
         if (ampersandIndex == -1) {
            ampersandIndex = colonIndex;
         } else if ((colonIndex != -1) && (colonIndex < ampersandIndex)) {
            ampersandIndex = colonIndex;
         }
         if (ampersandIndex != -1) {
            returnString = returnString + returnLine.substring(ampersandIndex);
            returnLine = returnLine.substring(0, ampersandIndex);
         }
         pwIndex = returnString.indexOf(fullMatchPW);
      }

      // returnLine is non-null only when a pair was found. An empty value, as in ":password=:",
      // gives an empty password.
      if (null != returnLine) {
           if (returnLine.startsWith("#!")) {
	     try {
		// A failed decode leaves password unset, and the stripped string is returned either way.
		char[] savedPassword = ObfuscationEngine.decrypt(returnLine.trim());
        	password = new String (savedPassword);
	     } catch (AXSecurityException e) {}
	   }
	   else if (returnLine.startsWith("#")) {
	     try {
		byte[] savedPassword = ObfuscationEngine.DeObfuscate(returnLine.substring(1).trim().getBytes());
        	password = new String (savedPassword, "UTF-8");
	     } catch (SecRTException se) {
		
                return returnString;	
	     } catch (UnsupportedEncodingException ex) {}
	   }
	   else {
                  password = returnLine;
	   }

      }
    return returnString;

    }

       /**
     * Read and deobfuscate properties from an input stream.
     * @param inStream The stream to read properties from
     * @return The properties
     */
    public static Properties getProperties(InputStream inStream)
        throws IOException, OperationFailedException
    {
        Properties inProps = new Properties();
        inProps.load(inStream);
       //deObfuscate passwords if any
        com.tibco.repo.Utilities.deObfuscateProperties(inProps);
        return inProps;
    }

   /**
    * isHttp is tested first because HTTP strings also set type to "remoteRV". UDDI strings leave
    * isHttp false and so print in the tibcr@ form, and any other type gives "".
    */
   public String toString()
   {
      StringBuffer returnBuf = null;
      if (isHttp)
         returnBuf = toStringHTTP();
      else if (type.equals("localFile")) {
         returnBuf = toStringLocalRepo();
      }
      else if (type.equals("remoteRV")) {
         returnBuf = toStringRemoteRV();
      }
      if (null == returnBuf) {
         return "";
      } else
         return returnBuf.toString();
   }

   protected StringBuffer toStringHTTP() {
       StringBuffer returnBuf = new StringBuffer();
       if ("https".equals(props.getProperty("repoFactory.transport"))) {
            returnBuf.append("https://");
       } else {
            returnBuf.append("http://");
       }

      String http = props.getProperty("repoFactory.httpUrl");
       if(http!=null){
         if(http.endsWith("/administrator/repo"))http =http.substring(0, http.length()-"/administrator/repo".length());
         if(http.indexOf("//")>=0)http =http.substring(http.indexOf("//")+2);
         returnBuf.append(http);
       }

       returnBuf.append('?');
       if (null != instanceName) {
          returnBuf.append(instanceName);
       }

       if (null != userName)  {
          returnBuf.append(":userName=");
          returnBuf.append(userName);
       }

       if (null != password)  {
          returnBuf.append(":password=");
          returnBuf.append(password);
       }

       if (null != operationTimeout) {
          returnBuf.append(":timeout=");
          // Milliseconds go back to seconds by integer division, so 1500 prints as 1.
          returnBuf.append(operationTimeout.intValue() / 1000);
       }

       if (null != operationRetry) {
          returnBuf.append(":operationRetry=");
          returnBuf.append(operationRetry.intValue());
       }

       if (-1 != intAccessType) {
           String accessTypeString = accessTypeConvert(intAccessType);
           if (null != accessTypeString) {
               returnBuf.append(":accessType=");
               returnBuf.append(accessTypeString);
           }
       }


       String params;
       if (null != (params = props.getProperty("repoFactory.keyFile"))) {
          returnBuf.append(":keyFile=");
          returnBuf.append(params);
       }
       if (null != (params = props.getProperty("repoFactory.cacheExpirationInterval"))) {
          returnBuf.append(":cacheExpirationInterval=");
          returnBuf.append(params);
       }
       if (null != (params = props.getProperty("repoFactory.uddiBusinessName"))) {
          returnBuf.append(":uddiBusinessName=");
          returnBuf.append(params);
       }



       return returnBuf;
   }

   /**
    * Always writes the "tibcr@" form: named fields first, then every props key that has a row in
    * argNameList, under that row's parameter name. Keys without a row, such as
    * repoFactory.instanceFilter, are skipped. The props part follows the hash table's key order,
    * not the order of the input.
    */
   protected StringBuffer toStringRemoteRV()
   {
   
      StringBuffer returnBuf = new StringBuffer();
      returnBuf.append("tibcr@");

       if (null != instanceName)  returnBuf.append(instanceName);
        if (null != serverName)    returnBuf.append(":server=" + serverName);
        if (null != userName)      returnBuf.append(":userName=" + userName);
        if (null != password)      returnBuf.append(":password=" + password);

        // The default access 1 is left out, as the parser restores it.
        if ((-1 != intAccessType) && (intAccessType != 1)) {
           returnBuf.append(":typeAccess=" + accessTypeConvert(intAccessType));
        }
        
        if (null != operationRetry)   returnBuf.append(":operationRetry=" + operationRetry);
        if (null != operationTimeout) returnBuf.append(":timeout=" + (operationTimeout.intValue() / 1000));

       Enumeration names = props.propertyNames();
         while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            String nameString = toArgName(name);
            if (null != nameString) {
               // discoveryTime is stored in milliseconds and divided back here, so "5000" prints
               // as discoveryTime=5.
               if (nameString.equals("discoveryTime") || nameString.equals("timeout")) {
                  returnBuf.append(":" + nameString + '=' +
                     (Integer.parseInt(props.getProperty(name)) / 1000));
               } else {
                  returnBuf.append(":" + nameString + '=' + props.getProperty(name));
               }
            }
         }
      return returnBuf;
   }

   /**
    * Inverse of the typeAccess parsing: 1 to 5 map to the five CLIENT_USAGE names, and anything
    * else, including -1, gives null.
    */
   public static String accessTypeConvert(int accessType)
   {
      String returnString;
      //
      // Convert typeAccess to a string
      //
      switch (accessType) {
       case 1:
           returnString = "CLIENT_USAGE_DONT_CARE"; // Default
           break;
       case 2:
         returnString = "CLIENT_USAGE_READ_ONLY";
         break;
       case 3:
         returnString = "CLIENT_USAGE_READ_WRITE";
         break;
       case 4:
         returnString = "CLIENT_USAGE_REACQUIRE_INSTANCE_LOCK";
         break;
       case 5:
         returnString = "CLIENT_USAGE_FORCE_INSTANCE_LOCK";
         break;
       default:
          returnString = null;
          break;
      }
      return returnString;
   }

   /**
    * Writes "localrepo@", the stored directory with a '/', then the instance without ".dat". So
    * "c:\repo\inst\myInst.dat:userName=fred" comes back as
    * "localrepo@c:/repo/inst/myInst:userName=fred", which parses to the same values because ".dat"
    * is optional. Only userName and a non-default typeAccess follow.
    */
   protected StringBuffer toStringLocalRepo()
   {
      StringBuffer returnBuf = new StringBuffer();
      returnBuf.append("localrepo@");

      String dirString = props.getProperty("repoFactory.localInstanceDir");
      if (null != dirString  && !dirString.equals(""))  {
         returnBuf.append(dirString);
         returnBuf.append('/');
      }
      returnBuf.append(instanceName);

      if (null != userName)      returnBuf.append(":userName=" + userName);
      if ((-1 != intAccessType) && (intAccessType != 1)) {
         String accessTypeString = accessTypeConvert(intAccessType);
            if (null != accessTypeString) {
             returnBuf.append(":typeAccess=");
             returnBuf.append(accessTypeString);
            }
      }
      return returnBuf;
   }


   /**
    * Reverse lookup from a property key to its parameter name. The match is exact and the first
    * matching row wins; a null key, or a key with no row, gives null.
    */
   private String toArgName(String passedArgName)
   {
      if (null == passedArgName) return null;
      for (int i=0; i<argNameList.length; i++) {
        if (passedArgName.equals(argNameList[i][1])) {
           return argNameList[i][0];
        }
     }
     return null;
   }
}
