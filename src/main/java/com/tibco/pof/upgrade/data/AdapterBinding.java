/*
 * Models an adapter deployment binding on top of MachineBinding, adding an adapter type, a Java
 * flag and application arguments. Instances come either from a repository Assoc through
 * createAdapterBinding, which constructs and then calls processAssoc, or from the full
 * constructor. loadPof first lets the superclass fill the container configuration, then writes the
 * application arguments onto its first service container binding. toXML nests the superclass XML
 * inside an adapterbinding element.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.archive.build.MutableServiceArchive;
import com.tibco.infra.repository.Assoc;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.mapper.MapperContext;
import com.tibco.pof.admindomain.build.MutableContainerConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceContainerBinding;
import com.tibco.security.AXSecurityException;

import java.util.List;

public class AdapterBinding extends MachineBinding
{

   /**
    * Reads the binding name from the assoc's "name" key before construction, then fills the
    * remaining fields through processAssoc.
    */
   public static MachineBinding createAdapterBinding(Assoc assoc, MapperContext context, String deploymentName, Component component)
   {
      String name = (String) assoc.get("name");
      AdapterBinding ab = new AdapterBinding(name, deploymentName, component);
      ab.processAssoc(assoc, context);
      return ab;
   }

   @Override
   public void processAssoc(Assoc assoc, MapperContext context)
   {
      super.processAssoc(assoc, context);
      adapterType = (String) assoc.get("type");
      // Only a value equal to the string "true" sets the flag; a missing key, a Boolean value or
      // "TRUE" all give false.
      isJava= "true".equals(assoc.get("javaAdapter"));
      appArgs = (String) assoc.get("appargs");
   }

   public AdapterBinding(String name, String deploymentName, Component component)
   {
      super(name, deploymentName, component);
   }

   public AdapterBinding(String name, String deploymentName, Component component,
                         String adapterType, String appArgs, boolean isJava) {
      super( name, deploymentName, component);
      this.adapterType = adapterType;
      this.appArgs = appArgs;
      this.isJava = isJava;
   }

   /**
    * The single argument becomes the binding name, and the deployment name and component are left
    * null.
    */
   protected AdapterBinding(String uri)
   {
      super(uri, null, null);
   }

   @Override
   public void loadPof(MutableContainerConfiguration containerConfig,
		       MutableServiceConfiguration serviceConfig, 
		       List ingressEndpointBindings,
		       MutableServiceArchive sa)
      throws AXSecurityException, NotFoundException
   {
      // Must run first, because the container bindings read below come from the configuration as
      // the superclass leaves it.
      super.loadPof(containerConfig, serviceConfig, ingressEndpointBindings, sa);
      List bindings = containerConfig.getServiceContainerBindings();
      if( null==bindings || bindings.isEmpty()) {
	 return;
      }
      // Only the first binding receives the arguments; when there are no bindings the method has
      // already returned and appArgs is not applied.
      MutableServiceContainerBinding binding = (MutableServiceContainerBinding) bindings.get(0);
      binding.setProcessArguments(appArgs);
   }


   public String getAdapterType()
   {
      return adapterType;
   }

   public void setAdapterType(String type)
   {
      adapterType = type;
   }

   public boolean isJava()
   {
      return isJava;
   }

   public void setJava(boolean java)
   {
      isJava = java;
   }

   public String getAppArgs()
   {
      return appArgs;
   }

   public void setAppArgs(String args)
   {
      appArgs = args;
   }

   @Override
   public String toXML() {
      StringBuffer sb = new StringBuffer();
      sb.append("<adapterbinding name=\""+ name + "\">\n");
      sb.append(super.getXML());
      // isJava is always written, while the appArgs and adapterType elements are left out when
      // their fields are null.
      sb.append("  <isJava>" + isJava + "</isJava>\n");
      if( null!=appArgs) {
         sb.append("  <appArgs>" + appArgs +"</appArgs>\n");
      }
      if( null!=adapterType) {
         sb.append("  <adapterType>" + adapterType +"</adapterType>\n");
      }
      sb.append("</adapterbinding>\n");
      return sb.toString();
   }
   
   boolean isJava;
   String appArgs;
   String adapterType;

}
