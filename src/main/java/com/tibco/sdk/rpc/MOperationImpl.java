package com.tibco.sdk.rpc;

import com.tibco.sdk.AETypedData.DataType;
import com.tibco.sdk.MApp;
import com.tibco.sdk.MComponent;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.MRestrictedMethodException;
import com.tibco.sdk.events.MDataEvent;
import com.tibco.sdk.metadata.MClassDescription;
import com.tibco.sdk.metadata.MInstance;
import com.tibco.sdk.metadata.MModeledClassDescription;
import com.tibco.sdk.metadata.MOperationDescription;
import com.tibco.sdk.metadata.MOperationParameterDescription;
import com.tibco.sdk.metadata.MPrimitiveClassDescription;
import com.tibco.sdk.metadata.MSequence;
import com.tibco.sdk.metadata.MSequenceDescription;
import com.tibco.sdk.metadata.MUnion;
import com.tibco.sdk.metadata.MUnionDescription;
import com.tibco.sdk.tools.MTrace;

import java.lang.reflect.Method;
import java.util.Enumeration;

/**
 * The MOperationImpl class represents an operation implementation involved in the
 * delegated RPC model.  The MOperationImpl class defines the common methods shared by
 * all operation implementations, such as the handling of one-way requests (onOnewayInvoke)
 * and two-way requests (onInvoke).
 *
 * An implementation registers itself with the MRpcServer named at construction.
 */
public abstract class MOperationImpl extends MOperation {
	// the MRpcServer object that this OperationImpl instance is registered with.
	protected MRpcServer m_rpcServer;

	/**
	 * Set once noAutoConfirm() has been called.
	 */ 

	protected boolean m_doesExplicitConfirmation = false;

	/**
	 * Set once in init from the server's transport type: 0 gives 2, 10 gives 5, anything else
	 * gives 3. It is handed to EventReplySender for every reflective reply.
	 */
	protected int m_messageFormat;

	protected MOperationImpl(MApp theApp, String operationClassName, String operationName, String rpcServerName) 
			throws MException {
		super(theApp, operationClassName, operationName);
		// init registers this object with the server during construction. A subclass's own
		// constructor body therefore runs after the instance is already reachable through the
		// operation description.
		init(rpcServerName);
	}

	
	protected MOperationImpl(MApp theApp, MModeledClassDescription classDescr,
			MOperationDescription operationDescr, String rpcServerName)
			throws MException {
		super(theApp, classDescr, operationDescr);
		init(rpcServerName);
	}

	/**
	 * Override this method to provide application-specific processing for a one-way
	 * MServerRequest. The default implementation throws MRestrictedMethodException.
	 */
	public void onOnewayInvoke(MServerRequest request) {
		throw new MRestrictedMethodException("AESDKJ-0477",
			                            "onOnewayInvoke()");
	}

	/**
	 * Override this method to provide application-specific processing for an MServerRequest
	 * that is answered through the given MServerReply. The default implementation throws
	 * MRestrictedMethodException.
	 */
	public  void onInvoke(MServerRequest request, MServerReply reply) {
		throw new MRestrictedMethodException("AESDKJ-0477",
			                            "onInvoke()");
	}


	/**
	 * Disables automatic confirmation on the MRpcServer this implementation
	 * is registered with.
	 */
	public void noAutoConfirm() throws MException {
		// The server is switched first. If that throws, the flag stays false.
		m_rpcServer.noAutoConfirm();
		m_doesExplicitConfirmation = true;
	}

	/**
	 * Returns true once noAutoConfirm has been called.
	 */
	public boolean doesExplicitConfirmation() {
		return m_doesExplicitConfirmation;
	}

		MApp getApp() {
		return m_app;
	}

	boolean onReflectionInvoke(MServerRequest request, MDataEvent event) throws MException {
		//	lazy-init input parameter classes
		if (m_inputParameterClasses == null) {
			// The parameter types and names are built on first use and then reused for every
			// request.
			initInputParameters();
		}

		//	see if a method with a matching signature has been implemented for this operation
		Method method = null;
		try {
			// Only methods declared on the concrete class itself are found, matching the operation
			// name and the exact input types in declaration order. Any lookup failure is traced
			// and treated as "no method".
			method = getClass().getDeclaredMethod(request.getOperationName(), m_inputParameterClasses);
		} catch (Exception e) {
			MTrace.getDefaultTrace().sdkTrace("Attempted to find reflection method for " +
					request.getOperationName());
			MTrace.getDefaultTrace().stackTrace(e);
		}

		// Returning false tells the caller no reflective handling took place, so no reply was
		// sent.
		if(method == null) {
			//method implementation not found or applicable
			return false;
		} else {
			//	invoke the method by grabing parameter args from the input instance
			//	and building an array to pass into the invoke
			Object[] parms = getParameterArgs(request.getOperationInstance());
			Object retVal = null;
			try {
				// An exception thrown by the method arrives wrapped in InvocationTargetException.
				// It is traced, false is returned, and no reply is sent.
				retVal = method.invoke(this, parms);
			} catch (Exception e) {
				MTrace.getDefaultTrace().sdkTrace("Attempted to invoke reflection method for " +
						request.getOperationName());
				MTrace.getDefaultTrace().stackTrace(e);

				return false;
			}


			MServerReply reply = null;
			// The method may build its own MServerReply. Any other return value, including null,
			// becomes the return value of a new reply.
			if(retVal instanceof MServerReply) {
				reply = (MServerReply) retVal;
			} else {
				//	wrap a plain return value in a new reply
				reply = new MServerReply(m_app, request.getOperationClassName(), request.getOperationName());
				reply.setReturnValue(retVal);
			}
			
			// carry the request's closure over to the reply
			reply.setClosure(request.getClosure());
			
			//make sure the same event is used for the reply
			reply.setReplyHandler(new EventReplySender(event, m_messageFormat));
			reply.reply();

		}
		return true;
	}
	
	private void initInputParameters() throws MException {
		Enumeration params = m_operationDescription.getParameters();
		
		int i = 0;
		MClassDescription paramDescr = null;
		Class paramClass = null;
		
		// The arrays are sized by getInputParameterSize, while every parameter whose direction is
		// not DIRECTION_OUT fills a slot in order. The two counts must agree, or the loop overruns the arrays
		// or leaves null slots.
		int numInputParams = m_operationDescription.getInputParameterSize();
		m_inputParameterClasses = new Class[numInputParams];
		m_inputParameterNames = new String[numInputParams];
		
		while (params.hasMoreElements()) {
			MOperationParameterDescription param = (MOperationParameterDescription) params.nextElement();
			if(param.getDirection() == MOperationParameterDescription.DIRECTION_OUT) {
				//ignore output parameters
				continue;
			}
			paramDescr = param.getParameterClassDescription();
			paramClass = getDataClass(paramDescr);
			m_inputParameterClasses[i] = paramClass;
			m_inputParameterNames[i] = param.getParameterName();
			i++;
		}
	}
	
	private Class getDataClass(MClassDescription descr) {
		Class dataClass = null;
		
		// Sequence and union are tested before primitive and modeled, so a description matching
		// several types maps to the first match. An unrecognised description yields null.
		if(descr instanceof MSequenceDescription) {
			//bring back an MSequence
			dataClass = MSequence.class;
		} else if(descr instanceof MUnionDescription) {
			dataClass = MUnion.class;
		} else if(descr instanceof MPrimitiveClassDescription) {
			dataClass = getPrimitiveClass(descr);
		} else if(descr instanceof MModeledClassDescription) {
			dataClass = MInstance.class;
		}
		
		return dataClass;
	}
	
	private Class getPrimitiveClass(MClassDescription descr) {
		DataType dataType = null;
		
		dataType = descr.getDataType();
		// A null data type means an opaque type. Its Java class is taken from a constructed sample
		// value, and the result is null when construction returns null or throws.
		if( dataType == null) {
			//opaque type
			try {
				Object obj = descr.construct();
				if(obj == null) { 
					return null;
				} else {
					return obj.getClass();
				}
			} catch (Exception e) {
				MTrace.getDefaultTrace().stackTrace(e);
			}
			return null;
		}
		return dataType.getJavaClass();
	}

	
	/**
	 * Values are read by the names recorded in initInputParameters, so the arguments line up with
	 * m_inputParameterClasses. This must run after that initialisation.
	 */
	Object[] getParameterArgs(MInstance operationInstance) throws MException {
		Object[] args = new Object[m_inputParameterNames.length];
		int argsSize = args.length;
		
		for(int i=0; i < argsSize; i++) {
			//gets the IN and INOUT elements
			args[i] = operationInstance.get(m_inputParameterNames[i]);
		}
		
		return args;
	}
	
	private void init(String rpcServerName) throws MException {
		MComponent component = m_app.getComponentRegistry().getComponent(rpcServerName);
		// A missing component and one of the wrong type share an error code; only the message text
		// differs.
		if (component == null) {
			throw new MInvalidInputException("AESDKJ-0418", rpcServerName+'('+getClass()+')', "MOperationImpl");
		}
		if (!(component instanceof MRpcServer)) {
			throw new MInvalidInputException("AESDKJ-0418", rpcServerName+'('+getClass()+')', "MOperationImp");
		}
		m_rpcServer = (MRpcServer) component;
		// The destination name is the key for addImplementation. MClientRequest.createInvoker
		// looks up by the client's destination name, so a client on the same destination runs this
		// implementation locally.
		String destName = m_rpcServer.getDestinationName();

		// build the parameter and result class descriptions up front
		m_operationDescription.getParametersClassDescription();
		// Both class descriptions are built before the implementation is registered; the return
		// values are not needed.
		m_operationDescription.getResultAndExceptionClassDescription();

		m_operationDescription.addImplementation(destName, this);
		
		// pick the message format from the server's transport type
		if (m_rpcServer.getTransportType()==0)
			m_messageFormat = 2;
		else if(m_rpcServer.getTransportType() ==10)
			m_messageFormat = 5;
		else
			m_messageFormat = 3;
		
		
		//  if no listener has been registered with the MRpcServer yet,
		//  register a new one
		ServerRequestListener listener = (ServerRequestListener) m_rpcServer.getListener();
		// Only the first implementation on a server registers a listener; later ones reuse it. A
		// listener of another type fails at the cast above.
		if (listener == null) {
			//create a listener and register it with the mrpcserver
			listener = new ServerRequestListener(m_app);
			m_rpcServer.registerListener(listener);
		}
	}
	
	private Class[] m_inputParameterClasses;
	private String[] m_inputParameterNames;
}
