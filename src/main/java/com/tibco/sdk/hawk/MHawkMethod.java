package com.tibco.sdk.hawk;

import com.tibco.sdk.MTree;
import com.tibco.sdk.tools.MTrace;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

/** <p>This class represents the Hawk method associated with the Monitored Object.</p>
 * <p>A Hawk method may be invoked <b>remotely</b> through Hawk; the call is dispatched
 * by reflection to the method of the same name on the monitored object.
 * Hawk methods are defined by a set of input parameters, and optionally a set of output
 * parameters, each described by a Hawk Parameter object.</p>
 */
public abstract class MHawkMethod implements MHawkSystemMethodNames {
    /**
     * Specifies the <b>Method type</b>.
     */
    public interface MethodType {
        /**
         * A method used to retrieve information.
         */
        final static int INFO = 0;
        /**
         * A method used to initiate some action.
         */
        final static int ACTION = 1;
        /**
         * An action method that also returns information.
         */
        final static int ACTION_INFO = 2;
    }

    /**
     * Indexed by MethodType value, so the order must match INFO=0, ACTION=1, ACTION_INFO=2; any
     * other methType makes selfDescribe throw ArrayIndexOutOfBoundsException.
     */
    private static String[] methodTypeNames = {"INFO", "ACTION", "ACTION_INFO"};

    ///////////////////////////////////////////////////////////////////
    //  Instance fields
    ///////////////////////////////////////////////////////////////////
    String name;
    String help;
    /**
     * Left null until the first parameter is added; every reader treats null as zero parameters.
     */
    Vector input = null;
    Vector output = null;
    String key; // Hawk index

    int methType;
    Object monitoredObj;
    /**
     * Resolved lazily by getJavaMethod and cleared whenever the monitored object changes.
     */
    Method javaMethod;
    /**
     * Only meaningful after getJavaMethod has resolved a method; true means the target takes a
     * single MTree instead of typed arguments.
     */
    boolean mTreeInput;
    /**
     * Micro agents this method is registered with, held without duplicates.
     */
    Vector microAgents = new Vector();
    /**
     * Retrieves the method type - INFO, ACTION or ACTION_INFO
     */
    public int getMethodType() {
        return methType;
    }

    /** <P>Constructs a Hawk Method object without parameters.</P>
     */
    MHawkMethod(String name, String help, String key) {
        // Both parameter vectors start as null and are created on the first add call.
        this(name, help, null, null, key);
    }

    /** <P>Constructs a Hawk Method object with the input and output parameters.</P>
      */
    MHawkMethod(String name, String help, Vector input, Vector output, String key) {
        this.name = name;
        this.help = help;
        this.key = key;
        this.input = input;
        this.output = output;
    }

    /**
     * <P>Adds a <b>Java boolean</b> parameter into the Vector of input parameters.</P>.
      */
    public MHawkParameter addInputBooleanParameter(String name, String help,
                                            Vector vChoices, Vector lChoices)
                                            throws MHawkException {
        MHawkBooleanParameter p = new MHawkBooleanParameter(name, help,
                                                            vChoices, lChoices);
        addInputParm(p);
        return p;
    }

    /**
     * <P>Adds a <b>Java boolean</b> parameter into the Vector of output parameters.</P>.
      */
    public MHawkParameter addOutputBooleanParameter(String name, String help,
                                             Boolean sample)
                                             throws MHawkException {
        MHawkBooleanParameter p = new MHawkBooleanParameter(name, help, sample);
        addOutputParm(p);
        return p;
    }

    /**
     * <P>Adds a <b>Java Integer</b> parameter into the vector of input parameters.</P>.
      */
    public MHawkParameter addInputIntegerParameter(String name, String help,
                                            Vector vChoices, Vector lChoices)
                                            throws MHawkException {
        MHawkIntegerParameter p = new MHawkIntegerParameter(name, help,
                                                            vChoices, lChoices);
        addInputParm(p);
        return p;
    }

    /**
     * <P>Adds a <b>Java Integer</b> parameter into the Vector of output parameters.</P>.
      */
    public MHawkParameter addOutputIntegerParameter(String name, String help,
                                             Integer sample)
                                             throws MHawkException {
        MHawkIntegerParameter p = new MHawkIntegerParameter(name, help, sample);
        addOutputParm(p);
        return p;
    }

    /**
     * <P>Adds a <b>Double</b> parameter into the vector of input parameters.</P>.
      */
    public MHawkParameter addInputRealParameter(String name, String help,
                                            Vector vChoices, Vector lChoices)
                                            throws MHawkException {
        MHawkRealParameter p = new MHawkRealParameter(name, help,
                                                            vChoices, lChoices);
        addInputParm(p);
        return p;
    }

    /**
     * <P>Adds a <b>Double</b> parameter into the Vector of output parameters.</P>.
      */
    public MHawkParameter addOutputRealParameter(String name, String help,
                                             Double sample)
                                             throws MHawkException {
        MHawkRealParameter p = new MHawkRealParameter(name, help, sample);
        addOutputParm(p);
        return p;
    }
    /**
     * <P>Adds a <b>Java String</b> parameter into the vector of input parameters.</P>.
      */
    public MHawkParameter addInputStringParameter(String name, String help,
                                            Vector vChoices, Vector lChoices)
                                            throws MHawkException {
        MHawkStringParameter p = new MHawkStringParameter(name, help,
                                                            vChoices, lChoices);
        addInputParm(p);
        return p;
    }

    /**
     * <P>Adds a <b>Java String</b> parameter into the Vector of output parameters.</P>.
      */
    public MHawkParameter addOutputStringParameter(String name, String help,
                                             String sample)
                                             throws MHawkException {
        MHawkStringParameter p = new MHawkStringParameter(name, help, sample);
        addOutputParm(p);
        return p;
    }

    /**
     * Creates the output vector on first use so a method without outputs keeps a null vector.
     */
    void addOutputParm(MHawkParameter p) {
        if (output == null) {
            output = new Vector();
        }
        output.addElement(p);
    }

    void addInputParm(MHawkParameter p) {
        if (input == null) {
            input = new Vector();
        }
        input.addElement(p);
    }

    /**   <P>Associates the monitored object with the Hawk method, i.e. the object
          * on which the method is invoked. The cached reflective method is reset.</P>.
          */
    public void setMonitoredObject(Object o) {
        monitoredObj = o;
        // The cached Method belongs to the old object's class, so it is dropped and looked up
        // again on the next invocation.
        javaMethod = null;
    }
    Object getMonitoredObject() {
        return monitoredObj;
    }

     /**
      * Retrieves the associated method name.
      * */
    public String getMethodName() {
        return name;
    }

    /**
     * <p>Retrieves the help string associated with this Hawk method. The help string describes what
      * the method is intended to do.</p>
      */
    public String getHelpString() {
        return help;
    }

    /**
     * <p>Retrieves the String representation of the Index associated with this Hawk method.</p>
      */
    public String getIndex() {
        return key;
    }

    /**
     * Retrieves the Name associated with this Hawk method
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the Vector of input parameters.
      *
      */   public Vector getInputParameters(){
        return input;
    }

    /**
     * Returns the Vector of output parameters.
      * @see #getInputParameters()
      *
      */
    public Vector getOutputParameters() {
        return output;
    }

    /////////////////////////////////////////////////////////////////////
    //  Internal applications with package scope.
    /////////////////////////////////////////////////////////////////////
    void addMicroAgent(MHawkMicroAgent hma) {
        // Keeps the list free of duplicates when the same agent adds this method more than once.
        if (microAgents.indexOf(hma) < 0) {
            microAgents.addElement(hma);
        }
    }

    void removeMicroAgent(MHawkMicroAgent hma) {
        microAgents.removeElement(hma);
    }

    /**
     * Returns null when no monitored object is set or when neither signature exists on its class
     * or any superclass.
     */
    Method getJavaMethod() throws Exception {
        if (javaMethod == null) {
            if (monitoredObj != null) {
                Class cls = monitoredObj.getClass();

                // look for the typed signature first, else fall back to a single MTree argument
                Method mth = getMethod(cls, getMethodName(), getInputParamClasses());
                // A typed match wins; the MTree signature is only tried when no method matches the
                // declared parameter classes.
                mTreeInput = mth == null;
                if (mTreeInput) {
                    Class inputParams[] = {
                        MTree.class};
                    // If this lookup also fails, mth stays null and the next call searches again.
                    mth = getMethod(cls, getMethodName(), inputParams);
                }
                javaMethod = mth;
            }
        }
        return javaMethod;
    }

    boolean inputIsMTree() {
        return mTreeInput;
    }

    /**
     * Cached on first use, so parameters added after the first lookup are not reflected in the
     * signature.
     */
    Class[] inputParamClasses = null;
    Class[] getInputParamClasses() {
        if (inputParamClasses == null) {
            inputParamClasses = getParamClasses(getInputParameters());
        }
        return inputParamClasses;
    }

    /**
     * Walks up the superclass chain because getDeclaredMethod only sees methods declared on that
     * exact class, including non-public ones; it returns null once Object's superclass (null) is
     * reached.
     */
    static Method getMethod(Class cls, String name, Class[] inputParamClasses) {
        if (cls == null) {
            return null;
        }
        try {
            return cls.getDeclaredMethod(name, inputParamClasses);
        }
        catch (Exception e) {
        }
        // Lookup failure on this class, usually NoSuchMethodException, is swallowed so the search
        // continues in the superclass.
        return getMethod(cls.getSuperclass(), name, inputParamClasses);
    }

    static Class[] getParamClasses(Vector params) {
        // A null parameter vector yields an empty array, which matches a no-argument method.
        int len = params == null ? 0 : params.size();
        Class[] ret = new Class[len];
        for (int i = 0; i < len; i++) {
            ret[i] = ((MHawkParameter)params.elementAt(i)).getJavaClass();
        }
        return ret;
    }

    TibrvMsg selfDescription;
    /**
     * The description is built once and cached, so a later timeout value or later parameter
     * changes are not picked up.
     */
    TibrvMsg selfDescribe(int timeout) {
        try {
            if (selfDescription == null) {
                TibrvMsg msg = new TibrvMsg();

                msg.add("NAME", getMethodName());
                String help = getHelpString();
                if (help != null)
                    msg.add("HELP", help);
                // Throws ArrayIndexOutOfBoundsException rather than TibrvException if methType is
                // outside 0..2.
                msg.add("TYPE", methodTypeNames[getMethodType()]);
                msg.add("TIMEOUT", timeout);

                // Next, add the input parameter definitions
                Vector inParams = getInputParameters();
                int count = inParams == null ? 0 : inParams.size();
                if (count > 0) {
                    TibrvMsg inMsg = new TibrvMsg();
                    for (int i = 0; i < count; i++) {
                        MHawkParameter p = (MHawkParameter)inParams.elementAt(i);
                        TibrvMsg pMsg = p.selfDescribe(true);
                        // Field names are positional, for example i0, i1, i2 for three inputs, so
                        // parameter order is part of the description.
                        inMsg.add("i"+i, pMsg);
                    }
                    msg.add("ARGUMENTS", inMsg);
                }

                // Next, add the output parameter definitions
                Vector outParams = getOutputParameters();
                count = outParams == null ? 0 : outParams.size();
                if (count > 0) {
                    TibrvMsg outMsg = new TibrvMsg();
                    for (int i = 0; i < count; i++) {
                        MHawkParameter p = (MHawkParameter)outParams.elementAt(i);
                        TibrvMsg pMsg = p.selfDescribe(false);
                        outMsg.add("o"+i, pMsg);
                    }
                    msg.add("RETURNS", outMsg);
                }

                String key = getIndex();
                // A blank or whitespace-only index is left out of the message entirely.
                if (key != null && key.trim().length() > 0) {
                    msg.add("INDEX", key);
                }
                selfDescription = msg;
            }
            return selfDescription;
        }
        catch (TibrvException e) {
            MTrace.getDefaultTrace().stackTrace(e);
            MTrace.getDefaultTrace().sdkTrace("TibrvException caught when doing selfDescribe: "+e.getMessage());
            // Returns null on failure and leaves the cache empty, so the next call retries.
            return null;
        }
    }

    /**
     * Turns an MHawkException into a reply with ERROR set to true and ERROR_MSG carrying the
     * exception text.
     */
    TibrvMsg invoke(TibrvMsg inMsg) {
        try {
            return internalInvoke(inMsg);
        }
        catch (MHawkException e) {
            TibrvMsg msg = new TibrvMsg();
            try {
                msg.add("ERROR", true);
                msg.add("ERROR_MSG", e.getMessage());
            }
            catch (TibrvException ex) {
                MTrace.getDefaultTrace().stackTrace(ex);
                MTrace.getDefaultTrace().sdkTrace("TibrvException caught when invoking hawk method: "+ex.getMessage());
            }
            // If adding the fields failed, the returned message may be missing ERROR or ERROR_MSG.
            return msg;
        }

    }

    /**
     * Returns null when no reply is needed: for action methods, for methods with no outputs, or
     * after a TibrvException.
     */
    TibrvMsg internalInvoke(TibrvMsg inMsg) throws MHawkException {
        try {
            Object mo = getMonitoredObject();
            if (mo == null) {
                throw new MHawkException("AESDKJ-0425", "null (Monitored Object)");
            }
            Method mth = null;
            try {
                // Reflection errors are swallowed here and reported below as a null method.
                mth = getJavaMethod();
            }
            catch (Exception e) {
            }
            if (mth == null) {
                throw new MHawkException("AESDKJ-0455");
            }

            Vector inParams = getInputParameters();
            Vector invocVals = null;
            int count = inParams == null ? 0 : inParams.size();

            Object[] invocationParamValues;
            if (inputIsMTree()) {
                // The whole incoming message is wrapped as one tree named "args"; the declared
                // parameters are not consulted.
                MTree mtree = new MTree("args", inMsg);
                Object oa[] = {mtree};
                invocationParamValues = oa;
            }
            else {
                invocVals = new Vector(count);
                for (int i = 0; i < count; i++) {
                    MHawkParameter p = (MHawkParameter)inParams.elementAt(i);
                    // Arguments are looked up by parameter name and passed in declaration order; a
                    // missing field or a null message falls back to the parameter default.
                    Object val = inMsg == null ? null : inMsg.get(p.getParameterName());
                    if (val == null)
                        val = p.getDefaultValue();
                    invocVals.addElement(val);
                }
                invocationParamValues = new Object[count];
                invocVals.copyInto(invocationParamValues);
            }

            Object result = null;
            try {
                result = mth.invoke(mo, invocationParamValues);
            }
            catch (InvocationTargetException e) {
                // The error passed back carries the message of the exception thrown by the target
                // method itself.
                throw new MHawkException("AESDKJ-0410", e.getTargetException().getMessage()); // displays client exceptions message
            }
            catch (Exception e) { // any other reflection failure, display generic
                throw new MHawkException("AESDKJ-0455");
            }
            // Now see the results of the call.
            if (this instanceof MHawkActionMethod) { // no reply to be sent
                return null;
            }
            Vector outParams = getOutputParameters();
            count = outParams == null ? 0 : outParams.size();
            if (count < 1) {
                return null;
            }
            if (result instanceof MTree) {
                MTree rtree = (MTree)result;
                Enumeration nodes = rtree.getNodes();
                Object next = null;
                // Only the first node decides the result shape: a child tree means one row per
                // node, anything else means one flat row.
                if (nodes.hasMoreElements())
                    next = nodes.nextElement();

                TibrvMsg retMsg = new TibrvMsg();
                retMsg.add("ERROR", false);
                // first time around, next should be the "multi" nodes, if any.
                if (next != null) {
                    if (next instanceof MTree) {
                        // Each node is assumed to be an MTree; a non-tree node after the first one
                        // causes a ClassCastException.
                        do {
                            TibrvMsg msg = serializeResult((MTree)next, outParams);
                            // RETURNS is added once per row, so multi-row results carry repeated
                            // RETURNS fields.
                            retMsg.add("RETURNS", msg);
                            if (!nodes.hasMoreElements())
                                break;
                            next = nodes.nextElement();
                        } while (true);
                    }
                    else {
                        // a single flat MTree was returned
                        TibrvMsg msg = serializeResult(rtree,outParams);
                        retMsg.add("RETURNS", msg);
                    }
                }
                // An MTree with no nodes still produces a reply with ERROR set to false and no
                // RETURNS.
                return retMsg;
            }
            else {
                // A plain return value can only fill a single declared output.
                if (count != 1) {
                    throw new MHawkException("AESDKJ-0472"); // can only return MTree or a single value
                }
                MHawkParameter p = (MHawkParameter)outParams.elementAt(0);
                Class cls = p.getJavaClass();
                if (result == null) { // return default value if null.
                    // A null result is replaced by the parameter default before the type check, so
                    // it never fails that check.
                    result = p.getDefaultValue();
                }
                if (!cls.isInstance(result)) {
                    throw new MHawkException("AESDKJ-0424", cls.toString(), result.toString()); // returned value is not of the declared type.
                }
                else {
                    TibrvMsg retMsg = new TibrvMsg();
                    retMsg.add("ERROR", false);
                    TibrvMsg vm = new TibrvMsg();
                    vm.add(p.getParameterName(), result);
                    // The value is added directly under the parameter name rather than through
                    // serializeResult.
                    retMsg.add("RETURNS", vm); // don't serialize result
                    return retMsg;
                }
            }
        }
        catch (TibrvException e) {
            MTrace.getDefaultTrace().stackTrace(e);
            MTrace.getDefaultTrace().sdkTrace("TibrvException caught when invoking hawk method: "+e.getMessage());
            return null;
        }
    }

    /**
     * Writes one field per declared output, looked up by parameter name; absent values are
     * replaced with the parameter default.
     */
    TibrvMsg serializeResult(MTree rtree, Vector outParams) {
        TibrvMsg retMsg = new TibrvMsg();
        try {
            int len = outParams.size();
            for (int i = 0; i < len; i++) {
                MHawkParameter p = (MHawkParameter)outParams.elementAt(i);
                String name = p.getParameterName();
                Object val = rtree.getValue(name);
                if (val == null)
                    val = p.getDefaultValue();
                retMsg.add(name, val);
            }
        }
        catch (TibrvException e) {
            MTrace.getDefaultTrace().stackTrace(e);
            MTrace.getDefaultTrace().sdkTrace("TibrvException caught when serializing result: "+e.getMessage());
        }
        // After a TibrvException the message may be partly filled and is still returned.
        return retMsg;
    }


    ///////////////////////////////////////////////////////////////////
    //  Validation methods
    ///////////////////////////////////////////////////////////////////
    /** <p>Validates Parameter settings. Should throw an exception if a problem occurs.</p>. */
    public void validateParameters() throws MHawkException {
    }

}
