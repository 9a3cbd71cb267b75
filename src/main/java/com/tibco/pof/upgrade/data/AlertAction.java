/*
 * Turns an alert action into an alert configuration on a monitor event. loadPof adds the
 * configuration, maps the textual level to a numeric one and turns on alert generation for the
 * event, while toXML renders the action together with the superclass fields.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.pof.admindomain.monitor.build.MutableAlertConfiguration;
import com.tibco.pof.admindomain.monitor.build.MutableEvent;

public class AlertAction extends MonitorAction
{

   /**
    * Class Constructor:
    */
   public AlertAction(String name, String message, String level,
                      String performPolicy, String machine)
   {
      super(name, machine, performPolicy);
      this.message = message;
      this.level = level;
   }

   protected AlertAction(String name)
   {
      super(name, null, null);
      message = null;
   }
   
   @Override
   public String toXML()
   {
      StringBuffer sb = new StringBuffer();
      sb.append("<alertaction name=\"" + name + "\">\n");
      sb.append(super.getXML());
      sb.append("<level>" + level + "</level>\n");
      sb.append("<message>" + message + "</message>\n");
      sb.append("</alertaction>\n");
      return sb.toString();
   }


   @Override
   void loadPof(MutableEvent ev)
   {
      MutableAlertConfiguration con = ev.addAlertConfiguration();
      // Only the exact, case-sensitive policy "Once" restricts the alert to the first event.
      con.setPerformForFirstEventOnly( performPolicy.equals("Once"));
      // Levels are matched case-insensitively: null, Ok and Low give 0, Medium gives 1, and High,
      // Dead or any other text gives 2, so "medium" yields 1.
      if( null==level) {
         con.setLevel(0);
      } else if( level.equalsIgnoreCase("Ok")) {
         con.setLevel(0);
      } else if( level.equalsIgnoreCase("Low")) {
         con.setLevel(0);
      } else if (level.equalsIgnoreCase("Medium")) {
         con.setLevel(1);
      } else if (level.equalsIgnoreCase("High")) {
         con.setLevel(2);
      } else if( level.equalsIgnoreCase("Dead")) {
         con.setLevel(2);
      } else {
         con.setLevel(2);
      }
      con.setMessage(message);
      ev.setGenerateAlerts(true);
   }

   public String getLevel()
   { return level; }

   public String getMessage()
   { return message; }

   /**
    * Defaults to High, but the public constructor overwrites it with its argument, so only the
    * name-only constructor keeps this default.
    */
   String level = "High";
   String message;
}
