package com.tibco.sdk.hawk;

import com.tibco.sdk.tools.MTrace;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

import java.util.Vector;

/** <p>This class represents input parameters and output parameters of the Hawk methods associated with the Monitored Objects.</p>
 * A <b>Parameter</b> object may throw MHawkException during initialization,
 * for example when a value choice, legal choice or sample is not of the parameter's type.
 * The MHawkParameter object is a container for Hawk parameter attributes:
 * name, help, value choices, legal choices and sample value.
  */

public abstract class MHawkParameter {
  /**
   * Indexed by type tag 0..4 and kept in the same order as getJavaClass.
   */
  private static String[] typeNames = {
      "boolean", "integer", "real", "string", "long"};
  String name;
  String help;
  Vector vChoices;
  Vector lChoices;
  Object sample;
  /**
   * Java class against which the parameter is validated.
   */
  Class javaClass = null;
  /**
   * type tag of the parameter.
   */
  int typeTag;
  TibrvMsg selfDescription;

  ///////////////////////////////////////////////////////////////////
  //  Constructor
  ///////////////////////////////////////////////////////////////////
  /**
     * <P>Constructs a Hawk method parameter object with the parameter name, parameter help, type, valueChoices and legalChoices.</P>.
   */
  MHawkParameter(String name, String help, int typeTag,
                 Vector vChoices, Vector lChoices) throws MHawkException {
    this.typeTag = typeTag;
    // typeTag must be set before this call because getJavaClass reads it.
    Class cls = getJavaClass();
    int val = isInstance(vChoices, cls);
    if (val >= 0) {
      // Reports the index of the first element whose class does not match; for example a String at
      // position 2 in an integer parameter gives "value choice #2".
      throw new MHawkException("AESDKJ-0468", "value choice #"+val, cls.getName());
    }
    val = isInstance(lChoices, cls);
    if (val >= 0) {
      throw new MHawkException("AESDKJ-0468", "legal choice #"+val, cls.getName());
    }
    this.name = name;
    this.help = help;
    this.vChoices = vChoices;
    this.lChoices = lChoices;
  }

  MHawkParameter(String name, String help, int typeTag, Vector vChoices,
                 Vector lChoices, Object sample) throws MHawkException {
    // Choices are checked first, then the sample, which may be null.
    this(name, help, typeTag, vChoices, lChoices);
    Class cls = getJavaClass();
    if (sample != null && !cls.isInstance(sample)) {
      throw new MHawkException("AESDKJ-0468", "sample", cls.getName());
    }
    this.sample = sample;
  }

  /**
   * <p>Retrieves the name of this Hawk <b> parameter</b> instance.
     * </P>.
   */
  public String getParameterName() {
    return name;
  }

  /**
   * <p>Retrieves the help string of this Hawk <b> parameter</b> instance. The help string describes what
     * the parameter is intended to do.
     * </P>.
   */
  public String getHelpString() {
    return help;
  }

  /**
   * <P>Retrieves the "value choices" as specified at construction time.</P>.
   */
  public Vector getValueChoices() {
    return vChoices;
  }

  /**
   * <p>Retrieves the "legal value choices" as specified at construction time.</P>.
   */
  public Vector getLegalChoices() {
    return lChoices;
  }
  /**
   * <P>Retrieves the default value of this parameter when the underlying value is null.</P>.
   */
  abstract Object getDefaultValue();

  /**
   *  Returns the sample value of this parameter.
   */
  public Object getSample() {
    return sample;
  }

  /**
   * <P>Returns the type tag of this parameter: 0 boolean, 1 integer, 2 real, 3 string, 4 long.</P>
     */
  public int getType() {
    return typeTag;
  }

  Class getJavaClass() {
    if (javaClass == null) {
      int type = getType();
      // An unknown tag gives null, and then the isInstance calls in the constructor throw
      // NullPointerException on any non-empty choice vector.
      javaClass = type == 0 ? Boolean.class :
          type == 1 ? Integer.class :
          type == 2 ? Double.class :
          type == 3 ?  String.class :
          type == 4 ? Long.class :
          null;
    }
    return javaClass;
  }

  // returns the index of the first element not of the given class, or -1
  int isInstance(Vector v, Class cls) {
    int count = v == null ? 0 : v.size();
    for (int i = 0; i < count; i++) {
      if (!cls.isInstance(v.elementAt(i))) {
        return i;
      }
    }
    return -1;
  }

  TibrvMsg selfDescribe(boolean input) {
    if (selfDescription == null) {
      try {
        TibrvMsg msg = new TibrvMsg();
        msg.add("NAME", getParameterName());
        String help = getHelpString();
        if (help != null)
          msg.add("HELP", help);
        Object sval = getSample();
        // When no sample is given, a placeholder value of the parameter's type is sent instead.
        msg.add("SAMPLE_VALUE", sval != null ? sval :
                this instanceof MHawkIntegerParameter ? new Integer(0) :
                this instanceof MHawkStringParameter ? "A string" :
                this instanceof MHawkRealParameter ? new Double(0) :
                this instanceof MHawkBooleanParameter ? new Boolean(true) :
                this instanceof MHawkLongParameter ? new Long(0) :
                "Bad type - impossible");
        if (input) {
          Vector lChoices = getLegalChoices();
          int count = lChoices == null ? 0 : lChoices.size();
          // Legal choices take precedence; value choices are described only when there are no
          // legal choices.
          boolean hasLChoices = count > 0;
          if (hasLChoices) {
            TibrvMsg vMsg = new TibrvMsg();
            for (int i = 0; i < count; i++) {
              vMsg.add("c"+i, lChoices.elementAt(i));
            }
            msg.add("LEGAL_VALUE_CHOICES", vMsg);
          }
          if (!hasLChoices) {
            Vector vChoices = getValueChoices();
            count = vChoices == null ? 0 : vChoices.size();
            if (count > 0) {
              TibrvMsg vMsg = new TibrvMsg();
              for (int i = 0; i < count; i++) {
                vMsg.add("c"+i, vChoices.elementAt(i));
              }
              msg.add("VALUE_CHOICES", vMsg);
            }
          }
        }
        selfDescription = msg;
      }
      catch (TibrvException e) {
        MTrace.getDefaultTrace().stackTrace(e);
        MTrace.getDefaultTrace().sdkTrace("Exception caught when describing itself in MHawkParameter: "+e.getMessage());
      }
    }
    // Cached after the first call, so the input flag of that first call decides whether choices
    // are included afterwards.
    return selfDescription;
  }
}
