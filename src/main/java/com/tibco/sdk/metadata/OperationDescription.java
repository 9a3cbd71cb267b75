/*
 * Describes one operation of a declaring class: its name, return class, one-way flag, parameters,
 * exceptions and the implementations registered for it under ids. Parameters and exceptions are
 * each kept twice, in a name-keyed Hashtable for lookup and in a Vector that keeps registration
 * order, and the register methods reject a repeated name before touching either. On demand it
 * builds two derived class descriptions in the declaring class's registry: a request class holding
 * parameters of direction 0 or 2, and a reply class holding the return value, exception fields and
 * parameters of direction 1 or 2. Their names are fixed at construction. isOK checks the return
 * class, every parameter and exception, and then both derived classes, so validating can create
 * and register those classes as a side effect.
 */
package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.AETypedData.DataTypes;
import com.tibco.sdk.FormattedException;
import com.tibco.sdk.MImplementationException;
import com.tibco.sdk.MException;
import com.tibco.sdk.internal.KeyComparator;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.sdk.rpc.MOperationImpl;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * OperationDescription represents the operation type.
 **/
public class OperationDescription extends MetaBase implements MOperationDescription, KeyComparator.Keyed, MessageFieldKeys
{
    // class names for the request and response of the RPC call
    private String requestClassName;
    private String replyClassName;

    private MClassDescription declaringClassDescription;

    private String operationName;
    private String returnClassName;
    /**
     * Maps implementation id to MOperationImpl; every read and write below happens inside
     * synchronized (implementationsLock).
     */
    private HashMap implementations = new HashMap(10);
    /**
     * A lock object separate from this, so implementation lookups do not wait on the synchronized
     * isOK methods.
     */
    private Object implementationsLock = new Object();
    /**
     * Null after the name-based constructor until getReturnClassDescription finds the class in the
     * registry.
     */
    private MClassDescription returnClassDescription;

    private boolean oneway;

    private Hashtable parametersByName;
    private Vector parameters;
    private Class[] parameterClasses;

    private Hashtable exceptionsByName;
    private Vector exceptions;

    /**
     * Incremented by registerParameter for each parameter of direction 0 or 2 and returned by
     * getInputParameterSize.
     */
    private int inputParameterCount = 0;

    /**
     * Takes an already resolved return class, which must be non-null because its full name is read
     * at once; declaringClass must be non-null because initClassNames reads its registry and
     * names.
     */
    OperationDescription(String name, MClassDescription declaringClass, MClassDescription returnClassDescription, boolean oneway)
    {
        this.oneway = oneway;

        this.parametersByName = new Hashtable (7);
        this.parameters = new Vector ();

        this.exceptionsByName = new Hashtable (3);
        this.exceptions = new Vector ();

        this.returnClassDescription = returnClassDescription;
        this.returnClassName = returnClassDescription.getFullName ();

        this.declaringClassDescription = declaringClass;
        this.operationName = name;
        // Runs last because it reads declaringClassDescription and operationName, which must
        // already be set.
        initClassNames();
    }

    /**
     * Takes only the return class name; the description is looked up lazily by
     * getReturnClassDescription.
     */
    OperationDescription(String name, MClassDescription declaringClass, String returnClassName, boolean oneway)
    {
        this.oneway = oneway;

        this.parametersByName = new Hashtable (7);
        this.parameters = new Vector ();

        this.exceptionsByName = new Hashtable (3);
        this.exceptions = new Vector ();

        this.returnClassName = returnClassName;

        this.declaringClassDescription = declaringClass;
        this.operationName = name;
        initClassNames();
    }

    /**
     * Builds the request and reply class names from the part of the declaring class's full name
     * that SdkUtil.beforeLastSeparator returns, the class's short name and the operation name. For
     * example, with that part "/app/pkg", short name "Svc" and operation "get", the request name
     * is "/app/pkg/^request^Svc^get" and the reply name is "/app/pkg/^reply^Svc^get".
     */
    private void initClassNames()
    {
        MClassRegistry mangledClassRegistry = getDeclaringClassDescription().getClassRegistry();
        String packageName = SdkUtil.beforeLastSeparator(getDeclaringClassDescription().getFullName());
        requestClassName = packageName + '/' + "^request^" + 
                getDeclaringClassDescription().getShortName() + "^" + getOperationName();
        replyClassName = packageName + '/' + "^reply^" + 
                getDeclaringClassDescription().getShortName() + "^" + getOperationName();
    }

    /**
     * Rejects a name already present with FormattedException before changing anything, so the
     * table and the vector stay in step. A null name makes Hashtable.get throw
     * NullPointerException.
     */
    public void registerException (MOperationExceptionDescription exception) throws MException
    {
        String name = exception.getExceptionName ();

        if (exceptionsByName.get (name) != null)
            throw new FormattedException("AESDKJ-0435", name + "(MOperationExceptionDescription)");

        exceptionsByName.put (name, exception);
        exceptions.addElement (exception);
    }

    /**
     * Each addException overload builds an OperationExceptionDef and registers it; on a duplicate
     * name the new object is dropped and the exception propagates. This one passes the GlobalName
     * as its string form.
     */
    public MOperationExceptionDescription addException (String exceptionName, GlobalName className) throws MException
    {
        OperationExceptionDef exception = new OperationExceptionDef (exceptionName, this, className.toString ());
        registerException (exception);
        return exception;
    }

    public MOperationExceptionDescription addException (String exceptionName, String className) throws MException
    {
        OperationExceptionDef exception = new OperationExceptionDef (exceptionName, this, className);
        registerException (exception);
        return exception;
    }

    public MOperationExceptionDescription addException (String exceptionName, MClassDescription classDescription) throws MException
    {
        OperationExceptionDef exception = new OperationExceptionDef (exceptionName, this, classDescription);
        registerException (exception);
        return exception;
    }

    /**
     * Same duplicate rule as registerException; the direction is read only after the parameter is
     * stored, and values 0 and 2 raise the input count.
     */
    public void registerParameter (MOperationParameterDescription parameter) throws MException
    {
        String name = parameter.getParameterName ();

        if (parametersByName.get (name) != null)
            throw new FormattedException("AESDKJ-0435", name + "(MOperationParameterDescription)");

        parametersByName.put (name, parameter);
        parameters.addElement (parameter);
        int direction = parameter.getDirection();
        // in or inout
        if (direction == 0 || 
            direction == 2)
            inputParameterCount++;
    }

    /**
     * Each addParameter overload wraps its arguments in a DefaultOperationParameterDescription and
     * registers it, so duplicates fail the same way.
     */
    public MOperationParameterDescription addParameter (String name, GlobalName className, String defaultValue, int direction) throws MException
    {
        MOperationParameterDescription parameter = new DefaultOperationParameterDescription (name, this, className.toString (), defaultValue, direction);
        registerParameter (parameter);
        return parameter;
    }

    public MOperationParameterDescription addParameter (String name, String className, String defaultValue, int direction) throws MException
    {
        MOperationParameterDescription parameter = new DefaultOperationParameterDescription (name, this, className, defaultValue, direction);
        registerParameter (parameter);
        return parameter;
    }

    public MOperationParameterDescription addParameter (String name, MClassDescription classDescription, Object defaultValue, int direction)
        throws MException
    {
        MOperationParameterDescription parameter = new DefaultOperationParameterDescription (name, this, classDescription, defaultValue, direction);
        registerParameter (parameter);
        return parameter;
    }

    public MClassDescription getDeclaringClassDescription()
    {
        return declaringClassDescription;
    }

    public MOperationExceptionDescription getException (String name)
    {
        return (MOperationExceptionDescription) exceptionsByName.get (name);
    }

    public Enumeration getExceptions()
    {
        return exceptions.elements ();
    }

    public String getKey ()
    {
        return getOperationName ();
    }

    public String getOperationName ()
    {
        return operationName;
    }

    public MOperationParameterDescription getParameter (String name)
    {
        return (MOperationParameterDescription) parametersByName.get (name);
    }

    public Enumeration getParameters ()
    {
        return parameters.elements ();
    }

    /**
     * If only the name is known, looks it up in the declaring class's registry on each call until
     * the lookup gives a non-null result, which is then kept. This is not synchronized.
     */
    public MClassDescription getReturnClassDescription ()
    {
        if (returnClassDescription == null && returnClassName != null)
        {
            returnClassDescription = getDeclaringClassDescription().getClassRegistry().getClassDescription(returnClassName);
        }

        return returnClassDescription;
    }

    public boolean isOneway()
    {
        return oneway;
    }

    /**
     * The check and the put run under one lock, so two threads cannot both register the same id; a
     * repeated id throws and leaves the first implementation in place.
     */
    public void addImplementation(String implID, MOperationImpl impl) throws MImplementationException
    {
        synchronized (implementationsLock)
        {
            if (implementations.get (implID) != null)
                throw new MImplementationException("AESDKJ-0435", implID + "(Operation implementation id");

            implementations.put (implID, impl);
        }
    }

    /**
     * Returns null when no implementation is registered under the id.
     */
    public MOperationImpl getOperationImpl(Object implID)
    {
        MOperationImpl operationImpl = null;
        synchronized (implementationsLock)
        {
            operationImpl = (MOperationImpl) implementations.get (implID);
        }
        return operationImpl;
    }

    /**
     * One-way operations show no return class. Parameters and exceptions are listed in the order
     * KeyComparator.sortedVector returns, each in its own brackets, and an empty list is left out
     * entirely.
     */
    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("name=");
        buffer.append( getOperationName());
        if (isOneway())
        {
            buffer.append(", is-one-way=true");
        }
        else
        {
            buffer.append(", return-class=");
            buffer.append(returnClassName);
        }
        // operation params
        Vector keyedParms = com.tibco.sdk.internal.KeyComparator.sortedVector( getParameters());
        int numParms = keyedParms.size();
        if (numParms > 0)
        {
            buffer.append(", parameters=[");
            for (int k=0; k<numParms; k++)
            {
                if (k > 0)
                    buffer.append(", ");
                buffer.append("[");
                buffer.append(keyedParms.elementAt(k).toString());
                buffer.append("]");
            }
            buffer.append("]");
        }
        // Exceptions
        Vector exceptions = com.tibco.sdk.internal.KeyComparator.sortedVector( getExceptions());
        int numExceps = exceptions.size();
        if (numExceps > 0)
        {
            buffer.append(", exceptions=[");
            for (int k=0; k<numExceps; k++)
            {
                if (k > 0)
                    buffer.append(", ");
                buffer.append("[");
                buffer.append(exceptions.elementAt(k).toString());
                buffer.append("]");
            }
            buffer.append("]");
        }
        return buffer.toString();
    }

    public void removeImplementation(Object implID)
    {
        synchronized (implementationsLock)
        {
            implementations.remove (implID);
        }
    }

    /**
     * Returns the request class from the registry if one is already registered under
     * requestClassName; otherwise builds it with the two closure attributes first, then one
     * attribute per parameter of direction 0 or 2 in registration order. An existing entry under
     * that name must be an MModeledClassDescription or the cast fails.
     */
    public MClassDescription getParametersClassDescription()
    {
        MClassRegistry mangledClassRegistry = getDeclaringClassDescription().getClassRegistry();
        MModeledClassDescription mangledDescription =
                (MModeledClassDescription) mangledClassRegistry.getClassDescription(requestClassName);
        if (mangledDescription != null)
            return mangledDescription;

        final String CLOSURE_TAG = "^closure^".intern();
        final String USER_CLOSURE_TAG = "^userClosure^".intern();

        try
        {
            mangledDescription = mangledClassRegistry.getClassFactory().newClassDescription(requestClassName, (MClassDescription) null);
            mangledDescription.addAttribute(CLOSURE_TAG, anyTypePath, null, false, false, false);
            mangledDescription.addAttribute(USER_CLOSURE_TAG, anyTypePath, null, false, false, false);
            Enumeration parameters = getParameters();
            while (parameters.hasMoreElements())
            {
                MOperationParameterDescription parameter = (MOperationParameterDescription) parameters.nextElement();

                // Look at whether the parameter is an inParameter, either in or inout
                MClassDescription mcd = parameter.getParameterClassDescription();
                int paramDir = parameter.getDirection();
                if (paramDir == 0
                    || paramDir == 2)
                {
                    // a parameter class that does not resolve leaves the class unbuilt
                    if (mcd == null)
                        throw new MException("AESDKJ-0420", parameter.getParameterName() + "(parameter class)");
                    mangledDescription.addAttribute(parameter.getParameterName(), mcd, parameter.getDefaultValue(), false, false, false);
                }
            }
        }
        catch(MException e)
        {
            // the class registered itself when created, so a partly built one is removed
            mangledClassRegistry.removeClassDescription(requestClassName);
            return null;
        }

        // Reached only when every attribute was added, so only a complete class is registered.
        mangledClassRegistry.addClassDescription(mangledDescription);
        return mangledDescription;
    }

    /**
     * Same caching and retry pattern as getParametersClassDescription, but for replyClassName.
     * Fixed attributes come first (hasException, exceptionName, exceptionData, returnValue typed
     * by the return class's full name, then the two closures), followed by parameters of direction
     * 1 or 2.
     */
    public MClassDescription getResultAndExceptionClassDescription()
    {
        MClassRegistry mangledClassRegistry = getDeclaringClassDescription().getClassRegistry();
        MModeledClassDescription mangledDescription =
                (MModeledClassDescription) mangledClassRegistry.getClassDescription(replyClassName);
        if (mangledDescription != null)
            return mangledDescription;

        final String CLOSURE_TAG = "^closure^".intern();
        final String HAS_EXCEPTION_TAG = "^hasException^".intern();
        final String EXCEPTION_NAME_TAG = "^exceptionName^".intern();
        final String EXCEPTION_DATA_TAG = "^exceptionData^".intern();
        final String RETURN_VALUE_TAG = "^returnValue^".intern();
        final String USER_CLOSURE_TAG = "^userClosure^".intern();

        try
        {
            mangledDescription = mangledClassRegistry.getClassFactory().newClassDescription(replyClassName, (MClassDescription) null);
            mangledDescription.addAttribute(HAS_EXCEPTION_TAG, booleanTypePath, null, false, false, false);
            mangledDescription.addAttribute(EXCEPTION_NAME_TAG, stringTypePath, null, false, false, false);
            mangledDescription.addAttribute(EXCEPTION_DATA_TAG, anyTypePath, null, false, false, false);
            mangledDescription.addAttribute(RETURN_VALUE_TAG, getReturnClassDescription().getFullName(), null, false, false, false);
            mangledDescription.addAttribute(CLOSURE_TAG, anyTypePath, null, false, false, false);
            mangledDescription.addAttribute(USER_CLOSURE_TAG, anyTypePath, null, false, false, false);
            Enumeration parameters = getParameters();
            while (parameters.hasMoreElements())
            {
                MOperationParameterDescription parameter = (MOperationParameterDescription) parameters.nextElement();

                // Look at whether the parameter is an outParameter, either out or inout
                MClassDescription mcd = parameter.getParameterClassDescription();
                int paramDir = parameter.getDirection();
                if (paramDir == 1
                    || paramDir == 2)
                {
                    // a parameter class that does not resolve leaves the class unbuilt
                    if (mcd == null)
                        throw new MException("AESDKJ-0420", parameter.getParameterName() + "(parameter class)");
                    mangledDescription.addAttribute(parameter.getParameterName(), mcd, parameter.getDefaultValue(), false, false, false);
                }
            }
        }
        catch(MException e)
        {
            // the class registered itself when created, so a partly built one is removed
            mangledClassRegistry.removeClassDescription(replyClassName);
            return null;
        }

        mangledClassRegistry.addClassDescription(mangledDescription);
        return mangledDescription;
    }

    /**
     * Checks the return class, all parameters and exceptions, and the
     * mangled request and reply class descriptions.
     *
     * @return true if all of them are valid.
     */
    @Override
    public synchronized boolean isOK()
    {
        // Cheap checks come first, so the derived classes are built only when the return class,
        // every parameter and every exception are valid.
        if (getReturnClassDescription() == null)
            return false;
        // loop through all its contained parameters to see if there is any one is not OK
        Enumeration parameters = getParameters();
        while (parameters.hasMoreElements())
    	{
            boolean isParameterOK = ((MOperationParameterDescription)parameters.nextElement()).isOK();
            if (isParameterOK == false)
            {
                return false;
            }
        }
        // loop through all its contained exceptions to see if there is any one is not OK
        Enumeration exceptions = getExceptions();
        while (exceptions.hasMoreElements())
        {
            boolean isExceptionOK = ((MOperationExceptionDescription) exceptions.nextElement()).isOK();
            if (isExceptionOK == false)
            {
                return false;
            }
        }
        // May create and register the request and reply classes; after a success later calls find
        // them in the registry.
        if (getParametersClassDescription() == null  )
            return false;
        if (getResultAndExceptionClassDescription() == null)
            return false;   
        return true;
    }

    /**
     * Same check as {@link #isOK()}, describing the errors found.
     *
     * @param buf buffer in which to put messages about errors.  Note that this
     * buffer is appended to, not cleared, in this method.
     *
     * @return true if this description is valid.
     */
    @Override
    public synchronized boolean isOK(StringBuffer buf)
    {
        // Runs the full check first and writes nothing to buf when it passes; the walk below
        // repeats it only to describe the failures.
        if (isOK() == true)
            return true;
        buf.append("\nError for MDefaultOperationDescription: " + getOperationName());
     
        // Reads the field rather than the getter, which is current because isOK has just attempted
        // the lookup through getReturnClassDescription.
        if (returnClassDescription == null)
        {
            buf.append("\nReturnClass is null, its string value is" + returnClassName);    
        }
        // loop through all its contained parameters to see if there is any one is not OK
        Enumeration parameters = getParameters();
        while (parameters.hasMoreElements())
    	{
            MOperationParameterDescription parameter = (MOperationParameterDescription)parameters.nextElement();
            boolean isParameterOK = parameter.isOK();
            // Only failing parameters write to buf, each through its own isOK(buf).
            if (isParameterOK == false)
            {   
                parameter.isOK(buf);
            }
        }
        // loop through all its contained exceptions to see if there is any one is not OK
        Enumeration exceptions = getExceptions();
        while (exceptions.hasMoreElements())
        {
            MOperationExceptionDescription exception = (MOperationExceptionDescription) exceptions.nextElement();
            boolean isExceptionOK = exception.isOK();
            if (isExceptionOK == false)
            {
                exception.isOK(buf);
            }
        }
        // Each failed build removed its partial class, so these calls attempt the build again
        // rather than reading a cached result.
        if (getParametersClassDescription() == null  )
            buf.append("\nCannot get the mangled class description for request");
        if (getResultAndExceptionClassDescription() == null)
            buf.append("\nCannot get the mangled class description for reply");  

        return false;
    }

    /**
     * @return Returns the requestClassName.
     */
    public String getRequestClassName() {
        return requestClassName;
    }

    /**
     * @return Returns the replyClassName.
     */
    public String getReplyClassName() {
        return replyClassName;
    }
    /**
     * Counts only parameters of direction 0 or 2, not every registered parameter.
     */
    public int getInputParameterSize()
    {
        return inputParameterCount;
    }
    
    /**
     * Registry paths of the scalar types used for the fixed request and reply attributes; the
     * string and boolean paths end in the DataTypes type names.
     */
    private static String anyTypePath = "/tibco/public/scalar/ae/any";
    private static String stringTypePath = "/tibco/public/scalar/ae/" + DataTypes.string_type.getName();
    private static String booleanTypePath = "/tibco/public/scalar/ae/" + DataTypes.boolean_type.getName();
}
