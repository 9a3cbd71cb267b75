/*
 * Implements the Hawk info method "getAdapterServiceInformation", which returns a table of one row
 * per service and schema pair. Each row describes the service's endpoint: its type, quality of
 * service, destination subject, schema and message count. getAdapterServiceInformation walks
 * either every service or only the named one, and passes each schema to insertServiceInfo.
 * insertServiceInfo resolves the endpoint in the component registry and derives the column values.
 * insertRow then builds the row. A running row number, idx, is threaded through all three methods
 * and returned from each call, so rows are numbered consecutively across services.
 */
package com.tibco.sdk.hawk;

import com.tibco.sdk.MAdapterServiceInfo;
import com.tibco.sdk.MApp;
import com.tibco.sdk.MComponent;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.sdk.rpc.MRpcClient;
import com.tibco.sdk.rpc.MRpcServer;

import java.util.Enumeration;
import java.util.Vector;

/**
    standard info method.
    <p/>this class is for internal use.
*/
final class MStdMethodGetAdapterServiceInformation extends MHawkInfoMethod
{
    MApp m_app;
   
    /*=======================================================================*\
    |  declarations
    \*=======================================================================*/
    static final String M_HAWK_METHOD_NAME = "getAdapterServiceInformation";
    static final String M_HAWK_HELP_STRING = "get adapter service information";

    /**
     * "Line" names both the row-number output column and the index parameter passed to the
     * superclass, so the two must stay equal.
     */
    static final String M_HAWK_PARAMETER_INDEX = "Line";
    static final String M_HAWK_PARAMETER_ADAPTER_SERVICE_NAME = "Service Name";
    static final String M_HAWK_PARAMETER_ENDPOINT = "Endpoint Name";
    static final String M_HAWK_PARAMETER_TYPE = "Type";
    static final String M_HAWK_PARAMETER_QOS = "Quality of Service";
    static final String M_HAWK_PARAMETER_SUBJECT = "Subject";
    static final String M_HAWK_PARAMETER_CLASS = "Class";
    static final String M_HAWK_PARAMETER_MSGS_PROCESSED = "Number of Messages";

    static final String M_PUBLISHER = "Publisher";
    static final String M_SUBSCRIBER = "Subscriber";
    static final String M_CLIENT = "Client";
    static final String M_SERVER = "Server";


    /*=======================================================================*\
    |  constructors and overrides
    \*=======================================================================*/
    /** constructs a info method.
        (for internal use.)
    */
    public MStdMethodGetAdapterServiceInformation(MApp app) throws MException
    {
        // getInputParms and getOutputParms are static so they can build the parameter lists in the
        // argument list, before the instance exists.
        super(M_HAWK_METHOD_NAME,M_HAWK_HELP_STRING,
              getInputParms(),getOutputParms(),
              M_HAWK_PARAMETER_INDEX);

        m_app = app;
        setMonitoredObject(this);  //used for monitoring method invocation
    }

    /** get list of input parameters.
        (for internal use.)
    */
    static Vector getInputParms() throws MException 
    {
        // A single optional input; a null or blank value selects all services.
        Vector parms = new Vector(1);    //one parameter
        parms.addElement(new MHawkStringParameter(
                            M_HAWK_PARAMETER_ADAPTER_SERVICE_NAME,
                            "Service name (default is all)",
                            null));

        return parms;
    }

    /** get list of output parameters.
        (for internal use.)
    */
    static Vector getOutputParms() throws MException 
    {
        // Eight columns are added, in the same order in which insertRow appends the row values.
        Vector parms = new Vector(6);

        parms.addElement(
              new MHawkIntegerParameter(M_HAWK_PARAMETER_INDEX,"row number",null));

        parms.addElement(
              new MHawkStringParameter(M_HAWK_PARAMETER_ADAPTER_SERVICE_NAME, "name of the service", null));

        parms.addElement(
              new MHawkStringParameter(M_HAWK_PARAMETER_ENDPOINT,
                                       "name of the endpoint", null));
 
        parms.addElement(
              new MHawkStringParameter(M_HAWK_PARAMETER_TYPE, 
                                       "type of endpoint eg. Publisher, Subscriber", null));

        parms.addElement(
              new MHawkStringParameter(M_HAWK_PARAMETER_QOS,
                                       "quality of service of the endpoint eg. RV, RVCM ", null));
        parms.addElement(
              new MHawkStringParameter(M_HAWK_PARAMETER_SUBJECT,
                                       "subject to which the endpoint is configured", null));

        parms.addElement(
              new MHawkStringParameter(M_HAWK_PARAMETER_CLASS, "schema for this endpoint", null));


        // The message count is declared as a string column; insertRow converts the long count to
        // its decimal text to match.
        parms.addElement(
              new MHawkStringParameter(M_HAWK_PARAMETER_MSGS_PROCESSED, "number of rv messages published/received", null));

        return parms;
    }

 
    /** serviceinfo
        <p/>service info for the adapter.
        (for internal use.)
        @param servicename service name, default is all.
    */
    public MTree getAdapterServiceInformation(String servicename) throws MException
    {
        MTree  servicesTree= null;
        int idx = 0;
        // The result tree starts empty and is returned as-is when there is no adapter service
        // info.
        servicesTree = new MTree(null);


        MAdapterServiceInfo adapterinfo = m_app.getAdapterServiceInfo();
        if ( adapterinfo == null )
            return servicesTree;


        Object currElm = null;
        Object prevElm = null;

        // match the specified service name
        if ( servicename == null || servicename.trim().length() == 0)
        {
            // produce output upon all the services
            Enumeration servicenames = adapterinfo.getServicesNames();

            String service_name = null;
            String endpointName = null;

            // Each service yields one row per schema, or one row with an empty class when it has
            // no schemas.
            while(servicenames.hasMoreElements()){

                service_name = (String) servicenames.nextElement();
                // The endpoint name may be null; insertServiceInfo then adds no row and returns
                // idx unchanged.
                endpointName = adapterinfo.getEndpointName(service_name);  
                String schemaName;
                Enumeration schemas = adapterinfo.getSchemas(service_name);
                if (schemas.hasMoreElements() )
                {
                    while(schemas.hasMoreElements())
                    {
                        schemaName = (String)schemas.nextElement();
                        // idx carries over between services. For example, service A with schemas
                        // s1 and s2, followed by service B with none, gives rows 1, 2 and 3.
                        idx = insertServiceInfo(service_name,endpointName, 
                                                schemaName, idx, servicesTree);
                    }
                }
                else
                    idx = insertServiceInfo(service_name,endpointName, "", 
                                            idx, servicesTree);
            }
        }
        else
        {
            //produce output upon the specified service 
            String endpointName = adapterinfo.getEndpointName(servicename);  
            String schemaName;
            // In this branch the service name is used as given, while the test above trimmed it
            // only to decide whether it was blank.
            Enumeration schemas = adapterinfo.getSchemas(servicename);
            if (schemas.hasMoreElements() )
            {
                while(schemas.hasMoreElements())
                {
                    schemaName = (String)schemas.nextElement();
                    idx = insertServiceInfo(servicename,endpointName, 
                                            schemaName, idx, servicesTree);
                }
            }
            else
                idx = insertServiceInfo(servicename,endpointName, "", 
                                        idx, servicesTree);
        }

        return servicesTree;
    }

    private int insertServiceInfo(String servicename,String endpoint, 
                              String schemaname, int idx, MTree servicesTree ) 
    {
        // Skipped endpoints return idx unchanged, so they leave no gap in the row numbers.
        if (endpoint == null)
            return idx;
        
        String type = null;
        String qos = null;
        String subject = null;
        long	numMsgs = 0;
        MComponentRegistry registry = m_app.getComponentRegistry();

        // The endpoint name is resolved in the component registry; if no component has that name,
        // no row is produced.
        MComponent comp = registry.getComponent(endpoint);

        if ( comp == null )
        {
            return idx;
        }
        if ( comp instanceof MPublisher )
        {
            MPublisher pub = (MPublisher)comp;

            type = M_PUBLISHER ;

            // A protocol of -1 selects the JMS mode name; otherwise protocolName is applied. Both
            // are given the delivery mode, not the protocol value.
            if ( pub.getProtocol() == -1)
                qos =   SdkUtil.jmsModeName(pub.getDeliveryMode());
            else
                qos =   SdkUtil.protocolName(pub.getDeliveryMode());

            subject = pub.getDestinationName();
            numMsgs = pub.getNumMessagesPublished();
        }
        else if ( comp instanceof MSubscriber )
        {
            MSubscriber sub = (MSubscriber)comp;
            sub.getName();

            type = M_SUBSCRIBER;

            if ( sub.getProtocol() == -1)
                qos =   SdkUtil.jmsModeName(sub.getDeliveryMode());
            else
                qos =   SdkUtil.protocolName(sub.getDeliveryMode());

            subject = sub.getDestinationName();
            numMsgs = sub.getNumMessagesReceived();
            // put in the subscriber
        }
        else if ( comp instanceof MRpcClient) 
        {
            MRpcClient client = (MRpcClient)comp;
            type = M_CLIENT;
            // For clients the test is reversed from the publisher case: transport type 0 selects
            // protocolName, and any other value selects jmsModeName.
            int int_qos = client.getTransportType();
            if (0 == int_qos)
                qos = SdkUtil.protocolName(client.getDeliveryMode());
            else
                qos = SdkUtil.jmsModeName(client.getDeliveryMode());

            subject     = client.getDestinationName(); 
            numMsgs     = client.getNumMessagesRequested();
        }
        else if ( comp instanceof MRpcServer) {
            MRpcServer server = (MRpcServer)comp;
            type = M_SERVER; 
            // For servers, the session's class decides: an MRvSession gives the protocol name, and
            // any other session gives the JMS mode name.
            if( server.getSession() instanceof MRvSession )
                qos = SdkUtil.protocolName(server.getDeliveryMode());
            else
                qos = SdkUtil.jmsModeName(server.getDeliveryMode());

            subject     = server.getDestinationName(); 
            numMsgs     = server.getNumMessagesReceived();
        }
        else
        {
            // Components that are none of the four endpoint kinds produce no row.
            return idx;
        }
 
        // insertRow returns the incremented index, which becomes the caller's new idx.
        return insertRow(idx,servicename,endpoint, type,qos,subject,schemaname,numMsgs,servicesTree);
    }

    private int insertRow(int idx,String service, String endpoint, 
                  String type, String qos,String subject,
                  String schema, long nummsgs, MTree servicesTree) 
    {
          

          idx++;

          // build trees
          Integer anIdx                          = 0;
          MTree mserviceTree = null; 

          mserviceTree = new MTree(null);

          try 
          {
             anIdx = new Integer(idx);
             mserviceTree.append(M_HAWK_PARAMETER_INDEX, anIdx);
             mserviceTree.append(M_HAWK_PARAMETER_ADAPTER_SERVICE_NAME, service);
             mserviceTree.append(M_HAWK_PARAMETER_ENDPOINT,endpoint);
             mserviceTree.append(M_HAWK_PARAMETER_TYPE, type);
             mserviceTree.append(M_HAWK_PARAMETER_QOS,qos);
             mserviceTree.append(M_HAWK_PARAMETER_SUBJECT,subject);
             mserviceTree.append(M_HAWK_PARAMETER_CLASS,schema);
             // The long count becomes text, for example 42 becomes "42", to match the string type
             // declared for this column.
             mserviceTree.append(M_HAWK_PARAMETER_MSGS_PROCESSED,new Long(nummsgs).toString());


             // Each row is appended to the result as a child tree.
             servicesTree.append(mserviceTree);
          }
          catch(Exception e){}
          
          // If any append above threw, the exception is discarded and no row is added, but the
          // incremented number is still returned.
          return idx;
    }
    
}
