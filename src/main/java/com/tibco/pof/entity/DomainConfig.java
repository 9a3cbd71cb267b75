package com.tibco.pof.entity;

import com.tibco.pof.entity.build.MutableEntity;

import java.util.Properties;

/**
 * Configuration entity of a domain, holding its configuration properties
 * and its initialization state.
 */
 public interface DomainConfig extends MutableEntity, KeyByName
{

   /**
    * The name identifying the domain this configuration belongs to.
    */
   public String getDomainName();

   /**
    * Return the configuration parameters of this DomainConfig
    */
   public Properties getConfigProps();

   /**
    * Use this method to put entire properties to a DomainConfig
    * 
    * @param configProps
    *           Property list.
    * 
    * @throws IllegalArgumentException
    */
   public void setConfigProps(Properties configProps) throws IllegalArgumentException;

   /**
    * Changes the Property in the DomainConfig.
    * 
    * @param key
    *           Property name
    * @param value
    *           Property value
    * @throws IllegalArgumentException
    */
   public void setProperty(String key, String value) throws IllegalArgumentException;

   /**
    * set the flag of our domain's initialization in this configuration
    */
   public void markInitialized();
   
   /**
    * see if this configuration is initialized
    */
   public boolean isInitialized();
   
}
