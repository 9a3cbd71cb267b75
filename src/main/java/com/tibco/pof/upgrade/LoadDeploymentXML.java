/*
 * Loads an application description from a deployment XML file into the administration domain and
 * commits it. An optional second argument is set as the TIBCO_DOMAIN_NAME system property before
 * the domain is opened. Exit codes: -1 for no arguments, -2 for a missing file, -3 when storing or
 * committing fails, and 0 on success.
 */
package com.tibco.pof.upgrade;

import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.upgrade.data.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class LoadDeploymentXML {
  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      usage();
      System.exit(-1);
    }
    File source = new File(args[0]);
    if (!source.exists()) {
      System.err.println("Source file does not exist");
      System.exit(-2);
    }
    if (args.length > 1) {
      // This is set before getMutableDomain is called, so it is in place when the domain is
      // opened.
      System.setProperty("TIBCO_DOMAIN_NAME", args[1]);
    }
    
    System.out.println("This utility is being deprecated, please use AppManage utility");
      
    MutableAdminDomain admin_domain = AdministrationDomain.getMutableDomain();
    // The input stream is closed as soon as loading finishes; errors from loading are not caught
    // here and leave main directly.
    InputStream utlInput = new FileInputStream(source);
    Application app = Application.load(utlInput);
    utlInput.close();
    
    int rc = 0;
    try {
      // Any failure while storing or committing gives exit code -3; in that case destroy is not
      // reached.
      app.storeInPOF(admin_domain);
      admin_domain.commit();
      admin_domain.destroy();
      System.out.println("Successfully loaded application " + app.getmName());
    } catch (Exception e) {
      System.out.println("Failed to load application");
      System.out.println(e);
      rc = -3;
    }
    System.exit(rc);
  }

  public static void usage() {
    System.out.println("This utility is being deprecated, please use AppManage utility");
    System.out.println("Usage:  prepareDeployment <deployment xml file> <domain>\n");
    System.out.println("    deployment xml file         File produced by BW convert process");
    System.out.println("    domain                      Domain to load into");
    System.out.println("");
    System.out.println("Example: ");
    System.out.println("  prepareDeployment c:\\tibco\\tra\\5.1\\bin\\bw2proj.Deployment.xml BW5Domain");
  }
}
