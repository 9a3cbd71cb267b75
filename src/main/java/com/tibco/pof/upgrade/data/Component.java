/*
 * Describes one deployable component (its type, version, source location and the machine bindings
 * that place it) and turns it into admin-domain objects. The constructor and setType give the name
 * a suffix picked by type: .par for bwengine, and .aar for any other type or none. loadPof fills
 * the service archive with descriptors and creates one service configuration. For each binding it
 * finds the machine, picks the newest matching container software with getSW, creates a container
 * configuration and hands it to the binding's own loadPof.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.archive.build.MutableServiceArchive;
import com.tibco.archive.helpers.ComponentSoftwareReference;
import com.tibco.archive.helpers.NameValuePairs;
import com.tibco.archive.helpers.StartAsOneOf;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.ContainerSoftware;
import com.tibco.pof.admindomain.Feature;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.Product;
import com.tibco.pof.admindomain.build.MutableContainerConfiguration;
import com.tibco.pof.admindomain.build.MutableContainerSoftware;
import com.tibco.pof.admindomain.build.MutableDeploymentConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceConfiguration;
import com.tibco.pof.admindomain.impl.ServiceConfigurationImpl;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.util.VersionNumber;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Component
{
  public Component(String name)
  {
    this.name = name;
  }

  /**
   * The suffix is added only when missing. "orders" becomes "orders.par" with type bwengine and
   * "orders.aar" with type adapter or null, while "orders.par" with type adapter becomes
   * "orders.par.aar".
   */
  public Component(String name, String description, String type, String url, String urlPath, String version, boolean isJava)
  {
    this.description = description;
    this.isJava = isJava;
    this.name = name;
    this.type = type;
    this.url = url;
    this.urlPath = urlPath;
    this.version = version;
    if (!"bwengine".equals(this.type)) {
      if ((null != name) && (!name.endsWith(".aar"))) {
        this.name = (name + ".aar");
      }
    } else if ((null != name) && (!name.endsWith(".par")))
      this.name = (name + ".par");
  }

  /**
   * Also points the binding's component field back at this component; a binding added twice
   * appears twice in bindings and in toXML.
   */
  public void addBinding(MachineBinding binding)
  {
    this.bindings.add(binding);
    binding.component = this;
  }

  public String getDescription()
  {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public ArrayList getBindings()
  {
    return this.bindings;
  }

  public String getName()
  {
    return this.name;
  }

  public String getType()
  {
    return this.type;
  }

  public String getUrl()
  {
    return this.url;
  }

  public String getUrlPath()
  {
    return this.urlPath;
  }

  public String getVersion()
  {
    return this.version;
  }

  public boolean isJava()
  {
    return this.isJava;
  }

  public void setJava(boolean isJava)
  {
    this.isJava = isJava;
  }

  public void setName(String name)
  {
    // With no type yet the name is stored unchanged. When it already ends with the right suffix,
    // it is stored as given.
    if (null != this.type) {
      this.name = name;
      if (!"bwengine".equals(this.type)) {
        if ((null != name) && (!name.endsWith(".aar")))
          this.name = (name + ".aar");
      }
      else if ((null != name) && (!name.endsWith(".par")))
        this.name = (name + ".par");
    }
    else {
      this.name = name;
    }
  }

  /**
   * Re-applies the suffix to the current name without removing an old one, so changing "x.aar" to
   * type bwengine gives "x.aar.par".
   */
  public void setType(String type)
  {
    this.type = type;
    if (!"bwengine".equals(this.type)) {
      if ((null != this.name) && (!this.name.endsWith(".aar")))
        this.name = (this.name + ".aar");
    }
    else if ((null != this.name) && (!this.name.endsWith(".par")))
      this.name = (this.name + ".par");
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  public void setUrlPath(String urlPath)
  {
    this.urlPath = urlPath;
  }

  public void setVersion(String version)
  {
    this.version = version;
  }

  /**
   * Optional string fields are written only when non-null; isJava and each binding's own XML are
   * always written.
   */
  public String toXML()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<component name=\"" + this.name + "\">\n");
    if (null != this.description) {
      buffer.append("  <description>" + this.description + "</description>\n");
    }
    if (null != this.url) {
      buffer.append("  <url>" + this.url + "</url>\n");
    }
    if (null != this.urlPath) {
      buffer.append("  <urlPath>" + this.urlPath + "</urlPath>\n");
    }
    if (null != this.version) {
      buffer.append("  <version>" + this.version + "</version>\n");
    }
    if (null != this.type) {
      buffer.append("  <type>" + this.type + "</type>\n");
    }
    buffer.append("  <isJava>" + this.isJava + "</isJava>\n");
    for (MachineBinding binding : (ArrayList<MachineBinding>) bindings){
      	buffer.append(binding.toXML());
    }
      buffer.append("</component>\n");
    return buffer.toString();
  }

  /**
   * Each binding is processed on its own. Any exception, including the NotFoundExceptions thrown
   * below, is printed to standard error and the loop moves on, so the method returns normally even
   * when every binding fails.
   */
  public void loadPof(MutableServiceArchive archive, MutableDeploymentConfiguration deploymentConfiguration)
    throws EntityNotFoundException
  {
    archive.setDescription(this.description);
    archive.setVersion("1");
    NameValuePairs globalVariables = new NameValuePairs("GlobalVariables");
    archive.addDeploymentDescriptor(globalVariables);
    StartAsOneOf startAsOneOf = new StartAsOneOf();
    List containerTypes = null;
    // Only non-bwengine components restrict the software reference to the Adapter container type;
    // a bwengine reference carries null container types.
    if (!"bwengine".equals(this.type)) {
      containerTypes = new ArrayList();
      containerTypes.add("Adapter");
    }
    ComponentSoftwareReference softwareReference = new ComponentSoftwareReference(this.type, VersionNumber.getVersionNumber(this.version), containerTypes);

    if (null != softwareReference) {
      startAsOneOf.addComponentSoftwareReference(softwareReference);
      archive.addDeploymentDescriptor(startAsOneOf);
    }
    MutableServiceConfiguration serviceConfiguration = deploymentConfiguration.addServiceConfiguration();
    ((ServiceConfigurationImpl)serviceConfiguration).setDescription(this.description);
    serviceConfiguration.setName(this.name);
    serviceConfiguration.setType(this.type);
    serviceConfiguration.setIsFT(false);
    // Collects the container configurations whose binding has finished loadPof, so each binding
    // receives those of the bindings before it but not its own.
    ArrayList containerConfigurations = new ArrayList();
    for (MachineBinding binding: (ArrayList<MachineBinding>) bindings)
      try {
        Machine machine = ((AdminDomain)serviceConfiguration.getDomain()).getMachineByName(binding.getMachine());
        if (null == machine) {
          throw new NotFoundException("Machine " + binding.getMachine() + " is not installed in your domain");
        }
        MutableContainerSoftware software = getSW(machine, softwareReference);
        if (null != software) {
          MutableContainerConfiguration containerConfiguration = deploymentConfiguration.addContainerConfiguration(software);

          // A container configuration that came back without software is removed from the
          // deployment and the domain and marked for deletion before the error is thrown.
          if (null == containerConfiguration.getContainerSoftware()) {
            deploymentConfiguration.removeContainerConfiguration(containerConfiguration);
            containerConfiguration.getMutableDomain().removeChild(containerConfiguration);
            containerConfiguration.markForDeletion();
            throw new NotFoundException("Required Software " + softwareReference.toString() + " is not installed on machine " + binding.getMachine());
          }
          containerConfiguration.setName(binding.getName());
          serviceConfiguration.addServiceContainerBinding(containerConfiguration);
          binding.loadPof(containerConfiguration, serviceConfiguration, containerConfigurations, archive);
          containerConfigurations.add(containerConfiguration);
        }
        else {
          throw new NotFoundException("Required Software " + softwareReference.toString() + " is not installed on machine " + binding.getMachine());
        }
      }
      catch (Exception e)
      {
        System.err.println("Error processing binding " + binding.getName() + ": " + e.getMessage());
      }
  }

  /**
   * Scans only enabled products and collects every container software of every feature that
   * matches the reference. It returns the match with the highest version number; on a tie the
   * first one found is kept, and with no match the result is null.
   */
  public static MutableContainerSoftware getSW(Machine machine, ComponentSoftwareReference reference)
  {
    List products = machine.getProducts();
    List matches = new ArrayList();
    for (Iterator iterator = products.iterator(); iterator.hasNext(); ) {
      Product product = (Product)iterator.next();
      if (!product.isEnabled()) {
        continue;
      }
      List features = product.getFeatures();
      for (Iterator featureIterator = features.iterator(); featureIterator.hasNext(); ) {
        Feature feature = (Feature)featureIterator.next();
        List<ContainerSoftware> containerSoftwareList = feature.getContainerSoftware();
        for (ContainerSoftware containerSoftware : containerSoftwareList) {
          if (containerSoftware.matches(reference)) {
            matches.add(containerSoftware);
          }
        }
      }
    }
    // pick the matching software with the highest version
    ContainerSoftware best = null;
    Iterator matchIterator = matches.iterator();
    while (matchIterator.hasNext()) {
      ContainerSoftware candidate = (ContainerSoftware)matchIterator.next();
      if (best == null) {
        best = candidate;
      }
      else if (candidate.getVersionNumber() > best.getVersionNumber()) {
        best = candidate;
      }
    }
    // The chosen ContainerSoftware is cast to MutableContainerSoftware, so a match of another
    // implementation type throws ClassCastException.
    return (MutableContainerSoftware)best;
  }

  String description = null;
  /**
   * Holds MachineBinding objects, added through addBinding and iterated by toXML and loadPof.
   */
  ArrayList bindings = new ArrayList();
  String name;
  String type;
  String url = null;
  String urlPath = null;

  boolean isJava = false;

  String version;

}
