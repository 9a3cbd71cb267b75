/*
 * Implements the Hawk info method "getComponents", which lists the application's activated
 * publishers, subscribers, timers, RPC clients and RPC servers, one row each. getComponents either
 * walks every key in the component registry or takes the single named component. For each one,
 * serialize(registry, ...) applies the activation, class, type and transport filters, and returns
 * null for a component that is filtered out. serialize(component) builds the row. The two-argument
 * overload delegates with protocol "all", which turns the transport filter off. RPC clients are
 * reported with type "Publisher" and RPC servers with type "Subscriber", so the type filter groups
 * them the same way.
 */
package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MAppProperties;
import com.tibco.sdk.MComponent;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.events.MTimer;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.sdk.rpc.MRpcClient;
import com.tibco.sdk.rpc.MRpcServer;

import java.util.Enumeration;
import java.util.Vector;

/**
    standard info method.
    <p/>this class is for internal use.
*/
class MStdMethodGetComponents extends MHawkInfoMethod
{
    MApp    app;

    /*=======================================================================*\
    |  declarations
    \*=======================================================================*/
    private static final String ALL_TYPES = "all";
    /**
     * "none" fills the session and protocol columns where they do not apply, such as for timers or
     * a protocol of -1.
     */
    private static final String NONE_VALUE = "none";
    private static final String PUBLISHER_TYPE = "Publisher";
    private static final String SUBSCRIBER_TYPE = "Subscriber";
    private static final String TIMER_TYPE = "Timer";
    private static final String COMPONENT_TYPE_NAME = "Component Type";
    private static final String COMPONENT_NAME = "Component Name";
    private static final String INSTANCE_ID = "Instance ID";
    private static final String ADAPTER_NAME = "Adapter Name";
    private static final String SESSION_NAME = "Session Name";
    private static final String PROTOCOL_NAME = "Protocol";
    private static final String DESCRIPTION_NAME = "Description";

    /*=======================================================================*\
    |  constructors and overrides
    \*=======================================================================*/
    /** constructs a info method.
        (for internal use.)
    */
    public MStdMethodGetComponents(MApp app) throws MException
    {
        // The component name is given as the index column, which keys the returned rows.
        super("getComponents","Retrieve the list of active components",
              getInputParms(),getOutputParms(),
              COMPONENT_NAME);
        this.app = app;
        
        setMonitoredObject(this);  //used for monitoring method invocation
    }

    /** get list of input parameters.
        (for internal use.)
    */
    static Vector getInputParms() throws MException 
    {
        Vector parms = new Vector(3);

        // These four type values are passed in the examples position of the constructor, with no
        // choices and no description.
        Vector typeValues = new Vector(4);
        typeValues.addElement(ALL_TYPES);
        typeValues.addElement(PUBLISHER_TYPE);
        typeValues.addElement(SUBSCRIBER_TYPE);
        typeValues.addElement(TIMER_TYPE);

        parms.addElement(new MHawkStringParameter(COMPONENT_TYPE_NAME, null,
                            null, typeValues));

        parms.addElement(new MHawkStringParameter(COMPONENT_NAME, 
                        "Name of a specific component - default to all", 
                        null, null));

        return parms;
    }

    /** get list of output parameters.
        (for internal use.)
    */
    static Vector getOutputParms() throws MException 
    {
        // Seven columns, in the same order in which serialize(component) appends its values.
        Vector parms = new Vector(7); // seven parameters

        parms.addElement(new MHawkStringParameter(INSTANCE_ID, 
            "Name of the adapter instance", null));

        parms.addElement(new MHawkStringParameter(ADAPTER_NAME, 
           "Name of the adapter application", null));

        parms.addElement(new MHawkStringParameter(COMPONENT_NAME, 
           "Name of the component", null));

        parms.addElement(new MHawkStringParameter(COMPONENT_TYPE_NAME, 
            "Type of component", PUBLISHER_TYPE));

        parms.addElement(new MHawkStringParameter(SESSION_NAME, 
            "Name of the rv session", null));

        parms.addElement(new MHawkStringParameter(PROTOCOL_NAME, 
            "RV, RVCM or RVCMQ", "RVCMQ"));

        parms.addElement(new MHawkStringParameter(DESCRIPTION_NAME, 
              "Additional free-formed information on this component", 
              null));

        return parms;
    }

    /** components
        <p/>get the actively defined components, such as, publisher, subscriber
        and timer-based.
        (for internal use.)
        @param componentType, component type, default to all.
    */
    public MTree getComponents(String componentType, String componentName) 
        throws MException
    {
        // "all" matches none of the transport strings in serialize, so the transport value stays
        // -1 and no delivery-mode filter is applied.
        return getComponents(componentType, "all", componentName);
    }

    /** components
        <p/>get the actively defined components, such as, publisher, subscriber
        and timer-based.
        (for internal use.)
        @param componentType, component type, default to all.
        @param protocol, component protocol, default to all.
    */
    public MTree getComponents(String componentType, String protocol, 
                                   String componentName)
        throws MException
    {
        MTree  tree = new MTree( null );
        MComponentRegistry componentRegistry= app.getComponentRegistry();
        
        // A null or empty name selects every registered component; the name is not trimmed, so a
        // name of only spaces is looked up as given.
        if ( null == componentName || componentName.length() == 0)
        {
            for( Enumeration componentKeys = componentRegistry.getComponentKeys();
                componentKeys.hasMoreElements(); )
            {           
                // serialize returns null for components that are missing, inactive or filtered
                // out; those rows are skipped.
                MTree compTree = serialize(componentRegistry, 
                        (String) componentKeys.nextElement(), 
                        componentType, protocol);
                try{
                    if ( compTree != null)
                        tree.append(compTree);
                }
                catch(MException e){}
            }
        }
        else
        {
       
            // Only the named component is serialized, under the same type and transport filters as
            // in the loop above.
            tree.append(serialize(componentRegistry,componentName, 
                        componentType, protocol));
        }
 
        return tree;
    }

    /** MComponent -> MTree
        <p/>convert a component to a tree.
        (for internal use.)
        @param component component.
    */
    MTree serialize(MComponent component) {
        MTree   tree = new MTree( null );
        // The instance ID and adapter name come from the application properties and are repeated
        // in every row.
        MAppProperties   ip = app.getAppParameters(); 
        try
        {
            tree.append( INSTANCE_ID, ip.getAppInstanceId());
            tree.append( ADAPTER_NAME, ip.getAppName());
            tree.append( COMPONENT_NAME, component.getName());

            // These are the defaults: type and description stay null, and session and protocol
            // stay "none" unless a branch below sets them.
            String componentStringType =  null;
            String protocolString = NONE_VALUE;
            String sessionName = NONE_VALUE;
            String description = null;
            
            if( component instanceof MPublisher) 
            {
              MPublisher  publisher = (MPublisher)component;
              componentStringType = PUBLISHER_TYPE;
              sessionName = publisher.getSession().getName();

              // With no RV session, the JMS mode name of the delivery mode is used; with one, the
              // protocol is named, and -1 maps to "none".
              MRvSession rvsessn = publisher.getMRvSession();

              if ( null == rvsessn )
                 protocolString = SdkUtil.jmsModeName(
                                      publisher.getDeliveryMode());
              else
              {
                  int p = publisher.getProtocol();
                  if(p == -1)
                     protocolString = NONE_VALUE;
                  else
                    protocolString = SdkUtil.protocolName(p);
              }

              description = "Subject:" + publisher.getDestinationName();
            }
            else if( component instanceof MRpcClient) 
            {
              MRpcClient client = (MRpcClient)component;
              // RPC clients are labelled "Publisher", matching the "Publisher" type filter in
              // serialize, which also accepts MRpcClient.
              componentStringType = PUBLISHER_TYPE;
              sessionName = client.getSession().getName();
              // RPC clients and servers always report the JMS mode name of their delivery mode,
              // whatever their session type.
              protocolString = SdkUtil.jmsModeName(client.getDeliveryMode()); 
              description = "Subject:" + client.getDestinationName();
            }
            else if( component instanceof MSubscriber ) 
            {
              MSubscriber subscriber = (MSubscriber)component;
              componentStringType = SUBSCRIBER_TYPE; 
              sessionName = subscriber.getSession().getName();

              MRvSession rvsessn = subscriber.getMRvSession();

              if ( null == rvsessn )
                 protocolString = SdkUtil.jmsModeName(
                                      subscriber.getDeliveryMode());
              else
              {
                  int p = subscriber.getProtocol();
                  if(p == -1)
                     protocolString = NONE_VALUE;
                  else
                    protocolString = SdkUtil.protocolName(p);
              }
              description = "Subject:" + subscriber.getDestinationName();
            }
            else if( component instanceof MRpcServer) 
            {
              MRpcServer server = (MRpcServer)component;
              // RPC servers are labelled "Subscriber", matching the "Subscriber" type filter,
              // which also accepts MRpcServer.
              componentStringType = SUBSCRIBER_TYPE; 
              sessionName = server.getSession().getName();
              protocolString = SdkUtil.jmsModeName(server.getDeliveryMode()); 
              description = "Subject:" + server.getDestinationName();
            }
            else if( component instanceof MTimer) 
            {
              MTimer timer = (MTimer)component;
              componentStringType = TIMER_TYPE;
              // Timers report their interval as the description; their session and protocol stay
              // "none".
              description = "Interval:" + timer.getInterval();
            }  

            tree.append( COMPONENT_TYPE_NAME, componentStringType);
            tree.append( SESSION_NAME, sessionName);
            tree.append( PROTOCOL_NAME, protocolString);
            tree.append( DESCRIPTION_NAME, description);
        } catch( MException e ) {}
        
        // If an append throws, the exception is discarded and the tree is returned with only the
        // columns added before it.
        return tree;
    }

    /** serialize
        <p/>serialize a named component
        <p/>note: Rpc subscribers are a special type of Rpc components.
        (for internal use.)
        @param componentname, component name.
        @param type, component type.
        @param transport, type of transport.
    */
    MTree serialize(MComponentRegistry registry, String componentname, 
                    String type, String transport) 
    {
        // An unknown or inactive component yields null, and the loop in getComponents skips it.
        MComponent comp = registry.getComponent(componentname);
        if ( comp == null || !comp.isActivated() )
        {
            return null;
        }

        // Only these five component classes can appear in the result.
        if(  !(comp instanceof MPublisher) && !(comp instanceof MSubscriber) &&
             !(comp instanceof MTimer)     && !(comp instanceof MRpcClient) &&
             !(comp instanceof MRpcServer))
            return null;

        // The transport text maps to a delivery-mode number. For example, "RVCM" gives 2, so only
        // publishers and subscribers whose delivery mode is 2 are kept. "all", or any text not
        // listed, leaves -1, which means no filter.
        int trans = -1;
        if ( transport.equals("RV") )
            trans = 1;
        else if ( transport.equals("RVCM") )
            trans = 2;
        else if ( transport.equals("RVCMQ") )
            trans = 3;
        else if ( transport.equals("RVA") )
            trans = 0;
        else if ( transport.equals("JMS RELIABLE") )
            trans = 1;
        else if ( transport.equals("JMS PERSIST") )
            trans = 2;

        // The type comparison is exact and case-sensitive; "all", or any other value, lets every
        // class through.
        if ( type.equals("Publisher") ) {
           if(   !(comp instanceof MPublisher) && 
                 !(comp instanceof MRpcClient) )
                return null;
        }
        else if ( type.equals("Subscriber"))
        { 
            if( !(comp instanceof MSubscriber) &&
                !(comp instanceof MRpcServer))
                return null;
            
        }
        else if ( type.equals("Timer") )
        {
            if ( !(comp instanceof MTimer) )
                return null;
        }
        
        // The delivery-mode filter applies only to MPublisher and MSubscriber; RPC clients, RPC
        // servers and timers pass it whatever their mode.
        if(trans != -1)
        {
            if ( comp instanceof MPublisher )
            {
                MPublisher  pub = (MPublisher)comp;
                if( pub.getDeliveryMode() != trans )
                    return null;
            }
            else if ( comp instanceof MSubscriber )
            {
                MSubscriber  sub = (MSubscriber)comp;
                if( sub.getDeliveryMode() != trans )
                    return null;
            }
        }
        
        return serialize(comp);
    }

}
