package com.tibco.repo.uddi;

import com.tibco.infra.repository.OperationFailedException;

import java.util.Properties;

/**
 * Holds the names of the configuration keys for the UDDI connection together with their defaults.
 * Default values are kept as strings, so DEFAULT_TIMEOUT_INTERVAL is "5000" and must be parsed
 * before use as a number.
 */
public class Configurator
{
	
	/**
	Boolean flag whether or not logging enabled.
	*/	
	public static final String LOG_ENABLED = "logEnabled";

	/**
	Configures what type of transport will be used for all SOAP invocations in UDDI4J.
	By default it is com.tibco.xml.soap.impl.uddi4j.WssdkTransport; 
	*/	
	public static final String TRANSPORT_CLASS_NAME = "TransportClassName";

	/**
	Valid only if LOG_ENABLED has true value.
	Handler prints SOAP messages (both requests and responses) to log stream.
	*/	
	public static final String HANDLER_PACKAGE_NAME = "handlerPackageName";

	/**
	Configures what type of authorization will be used for all SOAP invocations in UDDI4j.
	*/		
	public static final String SECURITY_CLASS_NAME = "securityClassName";

	/**
	Corresponding SOAP invocation will be made against
	Business with this name.
	By default it is DEFAULT_BUSINESS_NAME.
	See also DEFAULT_BUSINESS_NAME.
	*/	
	public static final String BUSINESS_NAME = "businessName";

	/**
	Corresponding SOAP invocation will be made against  
	default business in UDDI Registry. 
	*/	
	public static final String DEFAULT_BUSINESS_NAME = "Tibco";

	/**
	Corresponding SOAP invocation will be made against  
	default service associated with specific business in UDDI Registry. 
	*/	
	public static final String DEFAULT_SERVICE_NAME = "com.tibco.repo";

	/**
	When a repository server registers an endpoint in UDDI registry,
	it must provide a tModel name. This is an arbitrary name which
	gets serialized into UDDI registry.
	This property specifies which tModel name will be used over all
	other servers when no specific tModel name is registered.  
	*/		
	public static final String DEFAULT_TMODEL_NAME = "Tibco repository specification";

	/**
	Must be provided when establishing connection to UDDI Registry for inquiry requests.
	Should be replaced by actual URL to be used.
	By default it is DEFAULT_INQUIRY_URL.
	See also DEFAULT_INQUIRY_URL.
	*/	
	public static final String INQUIRY_URL = "inquiryURL";
	
	/**
	Must be provided when establishing connection to UDDI Registry for publish requests.
	Should be replaced by actual URL to be used.
	By default it is DEFAULT_PUBLISHER_URL.
	See also DEFAULT_PUBLISHER_URL.
	*/	
	public static final String PUBLISHER_URL = "publishURL";

	/**
	Must be provided when establishing connection to UDDI Registry for publish requests
	so that user is authenticated.
	Should be replaced by actual user name to be used.
	*/	
	public static final String USER_ID = "userid";

	/**
	Must be provided when establishing connection to UDDI Registry for publish requests
	so that password is authenticated.
	Should be replaced by actual password to be used.
	*/	
	public static final String PASSWORD = "password";

	/**
	Default UDDI inquiry URL, registered for IBM UDDI service.
	By default it is http://uddi.ibm.com/testregistry/inquiryapi.
	*/	
	public static final String DEFAULT_INQUIRY_URL = "http://uddi.ibm.com/testregistry/inquiryapi";

	/**
	Default UDDI publish URL, registered for IBM UDDI service.
	By default it is https://uddi.ibm.com/testregistry/publishapi.
	*/	
	public static final String DEFAULT_PUBLISHER_URL = "https://uddi.ibm.com/testregistry/publishapi";
	
	/**
	Default transport class, name of which can be loaded and instantiated by UDDI4J.
	Should replaced by actual class name to be used
	By default it is com.tibco.xml.soap.impl.uddi4j.WssdkTransport.
	*/	
	public static final String DEFAULT_TRANSPORT_CLASS_NAME = "com.tibco.xml.soap.impl.uddi4j.WssdkTransport";

	/**
	Specifies time out interval  when registration request from client is waiting satisfaction for this time limit.
	By default it is DEFAULT_TIMEOUT_INTERVAL.
	See also DEFAULT_TIMEOUT_INTERVAL.
	*/	
	public static final String TIMEOUT_INTERVAL = "timeoutInterval";
	
	/**
	Default time out interval limit when registration request from client is waiting for automatic rejection.
	Should replaced by actual time out limit to be used.
	By default it is 5000.
	*/	
	public static final String DEFAULT_TIMEOUT_INTERVAL = "5000";

	/**
	 * Every constant above is a property key or a default value for one; load returns a Properties
	 * object built from the given location. In this body it always returns null, so callers must
	 * fall back to the DEFAULT_ values.
	 */
	public static Properties load(String propertiesUrl)
		throws OperationFailedException
	{
		return null;
	}
	
}	// class Configurator
