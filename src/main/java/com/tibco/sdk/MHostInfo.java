package com.tibco.sdk;

import com.tibco.sdk.tools.MNameValuePair;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements operations to modify the Hawk agent information.
 */
public class MHostInfo
{
   /**
    * Constructs a <code>MHostInfo</code> object.
    */
   public MHostInfo(MApp app)
   {
      // Every setter throws MRuntimeException "AESDKJ-0515" with the argument name when given
      // null.
      if (app == null)
         throw new MRuntimeException("AESDKJ-0515", "app");

      this.app = app;
      // Position rule: index 0 holds the name and index 1 the instance. The state, once set, is at
      // index 2. The setters rely on these indexes.
      attributes.addElement(new MNameValuePair(applicationNameKey, this.app.getAppParameters().getAppName()));
      attributes.addElement(new MNameValuePair(applicationInstanceKey, this.app.getAppParameters().getAppInstanceId()));
   }

   /**
    * Sets the application name.
    *
    * @param appName The new application name.
    */
   public void setAppName(String appName)
   {
      if (appName == null)
         throw new MRuntimeException("AESDKJ-0515", "appName");

      ((MNameValuePair) attributes.firstElement()).setValue(appName);
   }

   /**
    * Sets the application instance.
    *
    * @param appInstance The new application instance.
    */
   public void setAppInstance(String appInstance)
   {
      if (appInstance == null)
         throw new MRuntimeException("AESDKJ-0515", "appInstance");

      ((MNameValuePair) attributes.elementAt(1)).setValue(appInstance);
   }

   /**
    * Set the application state.
    * @param state The new application state.
    */
   public void setAppState(MUserApplicationState state)
   {
      if (state == null)
         throw new MRuntimeException("AESDKJ-0515", "appState");

      // The state always goes to index 2. If extended info was added earlier, for example [name,
      // instance, X], the state is inserted to give [name, instance, state, X].
      if (attributes.size() <= 2)
         attributes.addElement(new MNameValuePair(applicationStateKey, state.toString()));
      else {
         MNameValuePair tmp = (MNameValuePair) attributes.elementAt(2);
         if (tmp.getName().equals(applicationStateKey))
            tmp.setValue(state.toString());
         else
            attributes.insertElementAt(new MNameValuePair(applicationStateKey, state.toString()), 2);
      }

      // Set the Hawk microagent status value to a corresponding value
      if (state != null)
         MServiceState.set(state.getCode());
   }

   /**
    * Sets an agent's extended information property.
    * <P>
    * @param extendedName The extended information name.
    * @param extendedValue The extended information value.
    */
   public void setExtendedInfo(String extendedName, String extendedValue)
   {
      if (extendedName == null)
         throw new MRuntimeException("AESDKJ-0515", "extendedName");

      if (extendedValue == null)
         throw new MRuntimeException("AESDKJ-0515", "extendedValue");

      boolean found = false;

      // Matches by name from the end. An extended name equal to one of the fixed keys, such as
      // "Application Name", overwrites that entry.
      for (int i=attributes.size()-1; i>-1; i--) {
         MNameValuePair tmp = (MNameValuePair) attributes.elementAt(i);
         if (tmp.getName().equals(extendedName)) {
            tmp.setValue(extendedValue);
            found = true;
            break;
         }
      }

      if (!found)
         attributes.addElement(new MNameValuePair(extendedName, extendedValue));
   }

   /**
    * Enumerates the live vector, so later setter calls show through.
    */
   public Enumeration getAttributes()
   {
      return attributes.elements();
   }

   private  Vector attributes = new Vector(4);
   private  MApp app;
   static private String applicationNameKey = "Application Name";
   static private String applicationStateKey = "Application State";
   static private String applicationInstanceKey = "Application Instance";
}
