package com.tibco.sdk.hawk;

import java.util.Vector;

/** <p>This class represents a real (Double) parameter of a Hawk Method.</p>
  */
public class MHawkRealParameter extends MHawkParameter {

  ///////////////////////////////////////////////////////////////////
  //  Constructor
  ///////////////////////////////////////////////////////////////////

    /**
     * Constructs an input Hawk parameter with a name, help, value choices and legal value choices.
     */
  public MHawkRealParameter(String name, String help, Vector vChoices,
			    Vector lChoices)
    throws MHawkException {
    // Tag 2 maps to Double in getJavaClass, so every choice must be a Double.
    super(name, help, 2, vChoices, lChoices); // 2 = real
  }

    /**
     * Constructs an output Hawk parameter with a name, help and a sample value.
     */
  public MHawkRealParameter(String name, String help, Double sample)
    throws MHawkException {
    super(name, help, 2, null, null, sample); // 2 = real
  }

  /////////////////////////////////////////////////////////////////////
  //  Internal applications with package scope.
  /////////////////////////////////////////////////////////////////////

  static final Double defVal = new Double(0);
  /**
   * One shared 0.0 is used in place of a missing argument or result value.
   */
  @Override
  Object getDefaultValue() {return defVal;}
}
