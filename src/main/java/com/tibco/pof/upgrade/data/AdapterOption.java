package com.tibco.pof.upgrade.data;

import com.tibco.infra.repository.Assoc;

public class AdapterOption
{

   /**
    * Each field is cast from the assoc entry with the same key, so a non-String value throws
    * ClassCastException; a null assoc leaves every field null.
    */
   AdapterOption (Assoc assoc) {
      if( null!=assoc) {
         description = (String) assoc.get("description");
         max = (String) assoc.get("max");
         min = (String) assoc.get("min");
         name = (String) assoc.get("name");
         obfuscate = (String) assoc.get("obfuscate");
         option = (String) assoc.get("option");
         type = (String) assoc.get("type");
         value = (String) assoc.get("value");
      } else {
         description =
         max =
         min =
         name =
         obfuscate =
         option =
         type =
         value = null;
      }
   }

   /**
    * The parameter order differs from the field order, with value second and description fourth,
    * so callers must follow this signature rather than the order of the XML output.
    */
   public AdapterOption(String name_, String value_, String type_,
			String desc_, String max_, String min_, String obf_,  String option_)
   {
      description = desc_;
      max = max_;
      min = min_;
      name = name_;
      obfuscate = obf_;
      option = option_;
      type  = type_;
      value = value_;
   }

   /**
    * Sets every attribute except name to null.
    */
   protected AdapterOption(String name_)
   {
      name = name_;
      description =
      max =
      min =
      obfuscate =
      option =
      type =
      value = null;
   }
   
   @Override
   public String toString()
   {
      // Every element is written even when its field is null, in which case the literal text
      // "null" appears inside it.
      StringBuffer sb =  new StringBuffer();
      sb.append("<adapterOption name=\"" + name + "\">\n");
      sb.append("  <description>" + description + "</description>\n");
      sb.append("  <max>" + max + "</max>\n");
      sb.append("  <min>" + min + "</min>\n");
      sb.append("  <obfuscate>" + obfuscate + "</obfuscate>\n");
      sb.append("  <option>" + option + "</option>\n");
      sb.append("  <type>" + type + "</type>\n");
      sb.append("  <value>" + value + "</value>\n");
      sb.append("</adapterOption>\n");
      return sb.toString();
   }

   public String getDescription() {
      return description;
   }

   public String getMax() {
      return max;
   }
   
   public String getMin() {
      return min;
   }
   
   public String getName() {
      return name;
   }
   
   public String getObfuscate() {
      return obfuscate;
   }

   public String getOption() {
      return option;
   }
   
   public String getType() {
      return type;
   }
   
   public String getValue() {
      return value;
   }


   String description;
   String max;
   String min;
   String name;
   String obfuscate;
   String option;
   String type;
   String value;

}
