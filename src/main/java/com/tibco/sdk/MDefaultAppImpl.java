package com.tibco.sdk;

import com.tibco.infra.repository.RepoClient;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.events.MSubscriberEventSource;
import com.tibco.sdk.events.MTimer;
import com.tibco.sdk.hawk.MHawkMicroAgent;
import com.tibco.sdk.hawk.MHawkRegistry;
import com.tibco.sdk.internal.SessionConfig;
import com.tibco.sdk.jms.MJmsSession;
import com.tibco.sdk.rpc.MRpcServer;
import com.tibco.sdk.tools.MGUID;
import com.tibco.sdk.tools.MGUIDGenerator;
import com.tibco.sdk.tools.MSink;
import com.tibco.sdk.tools.MTrace;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvQueueGroup;

import java.util.Enumeration;
import java.util.Vector;

// Class    : MDefaultAppImpl
// Description  : Default implementation of MApp.
class MDefaultAppImpl extends AdapterBase
{
   private Vector                  autoConfirmSources = new Vector();
   private MGUIDGenerator          uuidGenerator;
   private Vector                  rvSessions = new Vector();
   private Vector                  jmsSessions = new Vector();


   MDefaultAppImpl(MApp app, MAppProperties parms)
   {
      super(app, parms);
      state = STATE_CREATED;
   }

   /**
    * Runs only from state 1 (set by the constructor) or 7; any other state returns at once without
    * error. A full run ends in state 3, while an early return from startAdapter() leaves the state
    * unchanged.
    */
   public synchronized void start(boolean wrap) throws MException
   {
      // this code refuse to start an already started adapter
      if (state!=STATE_TERMINATED && state!=STATE_CREATED)
         return;

      // JMS reconnect count and delay from the application properties are passed on as a system property
      String jmsReconnectCount = appProperties.get("tibco.jmsReconnectCount");
      String jmsReconnectDelay = appProperties.get("tibco.jmsReconnectDelay");
      // When only one of the two reconnect values is given, the other takes its default. For
      // example, count "10" with no delay gives "10,500". The system property is JVM-wide.
      if ((jmsReconnectCount!=null && !jmsReconnectCount.equals("")) ||
          (jmsReconnectDelay!=null && !jmsReconnectDelay.equals("")))
      {
         if (jmsReconnectCount==null || jmsReconnectCount.equals(""))
            jmsReconnectCount = "4";
         if (jmsReconnectDelay==null || jmsReconnectDelay.equals(""))
            jmsReconnectDelay = "500";

         System.setProperty("com.tibco.tibjms.reconnect.attempts",
                            jmsReconnectCount+","+jmsReconnectDelay);
      }

      // A fresh registry is made on every start, so components from an earlier run are not carried
      // over.
      componentRegistry = new MComponentRegistry();
      componentRegistry.setApp(app);

      useDispatcher = wrap;
      uuidGenerator = new MGUIDGenerator(app);

      if (appProperties.isPerfMonitoring())
         componentRegistry.monitorPerformance();

      resolveConfigPath();
      deriveInstanceId();
      initTrace();

      initProperties((RepoClient) null);
      initClassRegistry(propertiesRegistry);
      // If the queue group cannot be created, the error is printed and start stops.
      try {
         queueGroup = new TibrvQueueGroup();
      } catch(TibrvException e) {
         e.printStackTrace();
         return;
      }
      initAdvisory();

      adapterConfig = new SessionConfig(appProperties.getAppName());
      hawkRegistry = new MHawkRegistry(app);
      processConfiguration(propertiesRegistry);

      // start the micro agents only when no service unit name is set
      String isActiveSName = appProperties.get("serviceUnitName");
      // A service unit name made only of blanks counts as unset.
      if ((isActiveSName==null || isActiveSName.trim().length()==0) &&
          (adapterConfig.isEnabled() || adapterConfig.isActive()))
         startHawk(hawkRegistry);

      // Activate all core components, then print banner.
      activateCoreComponents();
      if (adapterConfig.isDebug())
         printBanner();

      // If adapter couldn't start, drop out.
      if (!startAdapter())
         return;

      // Initialize our plugin components.
      initializePlugins();

      // The dispatcher is created before the remaining components are activated.
      createDispatcher();

      // Activate all remaining components.
      activateComponents(null);

      state = STATE_RUNNING;
   }

   /**
    * Returns null before start() and after cleanup().
    */
   public MGUID newGUID()
   {
      if (uuidGenerator==null)
         return null;

      return uuidGenerator.newGUID();
   }

   /**
    * Auto-confirm sources stay active here. They are suspended in releaseSourcesAndJmsSessions(),
    * after the other components have been deactivated.
    */
   protected void preOnTermination() throws MException
   {
      // Terminate plugins before anything else.
      terminatePlugins();

      // Suspend the event sources; auto-confirm sources are kept for later
      Enumeration e = componentRegistry.getComponents();
      while (e.hasMoreElements())
      {
         MComponent rv = (MComponent) e.nextElement();
         if (rv instanceof MSubscriberEventSource)
         {
            MSubscriberEventSource es = (MSubscriberEventSource) rv;
            if (es.isAutoConfirm())
               autoConfirmSources.add(es);
            else
               // Suspend listening.
               es.suspend();
         }
      }
   }

   /**
    * Expects start() to have created the generator and registries. Any Throwable is traced and
    * swallowed, and the steps after it, including super.cleanup(), are then skipped.
    */
   protected void cleanup()
   {
      try {
         // Deactivate all activated components.
         deactivateComponents();

         uuidGenerator.dispose();
         uuidGenerator = null;
         if (hawkRegistry != null)
            hawkRegistry.destroy();

         // Remove references to any component.
         componentRegistry.destroy();
         propertiesRegistry.close();
         queueGroup.destroy();

         // Release the RV sessions collected during deactivation.
         closeRvSessions();

         // Suspend the auto-confirm sources and destroy the JMS sessions.
         releaseSourcesAndJmsSessions();
         super.cleanup();
      }
      catch (Throwable t)
      {
         MTrace.getDefaultTrace().sdkMsgTrace("Occurred in " + getClass());
         MTrace.getDefaultTrace().stackTrace(t);
      }
   }

   /**
    * Sinks, then plugins, then RV sessions are activated before all other components.
    */
   private void activateCoreComponents() throws MException
   {
      // Activate core components first.
      activateComponents(MSink.class);
      activateComponents(MPlugin.class);
      activateComponents(MRvSession.class);
   }

   /**
    * A null class means every registered component. Hawk micro agents are activated first when the
    * class is null or MHawkMicroAgent and Hawk is enabled or embedded.
    */
   private void activateComponents(Class theClass) throws MException
   {
      Enumeration e = null;

      // if embedded mode, activate all the micro agents first
      if ((theClass == null || theClass.equals(MHawkMicroAgent.class)) &&
          (adapterConfig.isEnabled() || adapterConfig.isActive()))
      {
         Enumeration hawkMas = hawkRegistry.getHawkMicroAgents();
         while (hawkMas.hasMoreElements())
            activateComponent((MComponent) hawkMas.nextElement());
      }
      Enumeration components = componentRegistry.getComponents();
      while (components.hasMoreElements()) {
         MComponent comp = (MComponent)components.nextElement();
         if (theClass != null && !theClass.isInstance(comp))
            continue;

         activateComponent(comp);
      }
   }

   /**
    * Micro agents are stopped before they are deactivated. RV and JMS sessions are deactivated
    * here but collected, so that they are released only after the registry is destroyed.
    */
   private void deactivateComponents() throws MException
   {
      // if embedded mode, stop and deactivate all the micro agents first
      if (adapterConfig.isEnabled() || adapterConfig.isActive())
      {
         Enumeration hawkMas = hawkRegistry.getHawkMicroAgents();
         while (hawkMas.hasMoreElements()) {
            MHawkMicroAgent ma = (MHawkMicroAgent) hawkMas.nextElement();
            ma.stopMicroAgent();
            ma.deactivate();
         }
      }

      Enumeration components = componentRegistry.getComponents();
      while (components.hasMoreElements())
      {
         MComponent comp = (MComponent)components.nextElement();
         // Subscribers are dealt with in preOnTermination().
         if (comp instanceof MSubscriberEventSource)
            continue;

         comp.deactivate();

         // Keep the RV session; it is released in closeRvSessions().
         if (comp instanceof MRvSession)
            rvSessions.add(comp);

         // Keep the JMS session; it is destroyed in releaseSourcesAndJmsSessions().
         if (comp instanceof MJmsSession)
            jmsSessions.add(comp);
      }
   }

   /**
    * Returns false without activating when the component is not active in the configuration, or
    * when it is a subscriber (RPC servers exempt) or timer with no listener. A plugin's class is
    * loaded only while the plugin is not yet activated.
    */
   private boolean activateComponent(MComponent component) throws MException
   {
      if (!adapterConfig.isStatusActive(component.getName()))
         return false;

      if (component instanceof MSubscriber &&
               !(component instanceof MRpcServer)) {
         if (!((MSubscriber)component).hasListeners()) {
            app.getTrace().sdkTrace(
               "Subscriber " + component.getName() +
               " not activated - has no listener");
            return false;
         }
      }
      else if (component instanceof MTimer) {
         if (!((MTimer)component).hasListeners()) {
            app.getTrace().sdkTrace(
               "Timer " + component.getName() +
               " not activated - has no listener");
            return false;
         }
      }
      else if (component instanceof MPlugin) {
         if (!component.isActivated())
            ((MPlugin) component).loadPluginClass();
      }
      component.activate();

      // The result reflects the component's own state after activate(), not just that the call
      // returned.
      return component.isActivated();
   }

   private void closeRvSessions() throws Throwable
   {
      // Sessions are released in reverse order of collection.
      for (int i=rvSessions.size()-1; i>-1; i--)
         ((MRvSession)rvSessions.get(i)).disposeTransport();

      rvSessions.clear();
   }

   private void releaseSourcesAndJmsSessions() throws Throwable
   {
      // Auto-confirm sources are suspended before the JMS sessions are destroyed; both lists are
      // walked in reverse.
      for (int i=autoConfirmSources.size()-1; i>-1; i--)
         ((MSubscriberEventSource)autoConfirmSources.get(i)).suspend();

      autoConfirmSources.clear();

      for (int i=jmsSessions.size()-1; i>-1; i--)
         ((MJmsSession)jmsSessions.get(i)).destroy();

      jmsSessions.clear();
   }
}
