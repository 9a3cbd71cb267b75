package com.tibco.pof.upgrade;

import com.tibco.pof.admindomain.impl.AdminDomainImpl;
import com.tibco.pof.entity.EntityExporter;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.util.SystemEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

/**
 * The <code>ExportDomain</code> leverages the Entity Exporter to
 * support migrating a domain into a different versioned AuthZ
 * store.
 */

public class ExportDomain {
  /**
   * export an entity store to a file.
   *
   * @param args <DomainName> [<exportedDomainFile>]
   */
  public static void main(String[] args) throws Exception {
    String domain_name, export_domain_file_name = null;
    if( args.length < 1 || args.length > 2) {
      System.out.println("Usage: ExportDomain <DomainName> [<exportedDomainFile>]");
      return;
    }

    domain_name = args[0];

    if (args.length == 2) {
      export_domain_file_name = args[1];
    } else {
      export_domain_file_name = getExportDomainFileName(domain_name);
    }

    EntityStore entity_store = getEntityStore(domain_name);

    EntityExporter exp = EntityStoreManager.getReadOnlyEntityDomain(getRelativePath(domain_name), entity_store.getDefaultAuthenticationContext(), AdminDomainImpl.class).getEntityExporter();
    System.out.println("Writing to file " + export_domain_file_name);
    File f = new File(export_domain_file_name);

    Writer fw = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");

    exp.write(fw);

    fw.close();

    entity_store.destroy();
  }

  /**
   * Calculate the relative path from the tibco-home to the a domain
   * properties file for a given domain
   */
  public static String getRelativePath(String domain_name) {
    // "prod" gives "prod.properties", which is resolved by EntityStoreManager.
    return domain_name + ".properties";
  }

  /**
   * Connect to and return the currently configured entity store
   */

  public static EntityStore getEntityStore(String domain_name) throws IOException {
    final String propFile = getRelativePath(domain_name);
    EntityStore entity_store;
    Properties pdesc = EntityStoreManager.getEntityStoreProperties(propFile);

    entity_store = EntityStoreManager.getEntityStore(pdesc, EntityStoreManager.getAuthenticationContext(pdesc));

    return entity_store ;
  }

  /**
   * Helper to figure out where the export file lives
   */
  public static String
  getExportDomainFileName(String domainName) throws IOException {
    return SystemEnvironment.getTRAHome() + "/" + domainName + ".exp";
  }

}
