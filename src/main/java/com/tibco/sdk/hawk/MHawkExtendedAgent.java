package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.events.transport.BaseTransport;

/**
 * This is a microagent that can have Hawk methods added dynamically
 * rather than be fully initialized at constructor time.
 */

public class MHawkExtendedAgent extends MHawkMicroAgent
{
  /**
   * Constructor taking a transport session.
   */
  public MHawkExtendedAgent
    ( final MApp         app,
      final String       agentName,
      final String       agentDescription,
      final BaseTransport session
    )
  {
    // Unlike the standard agent, no methods are added here; callers add them afterwards.
    super( app, agentName, agentDescription, session );
  }

  /**
   * Constructor taking a service string.
   */
  public MHawkExtendedAgent
    ( final MApp         app,
      final String       agentName,
      final String       agentDescription,
      final String       service )
  {
    super( app, agentName, agentDescription, service );
  }

  /**
   * Add the given Hawk method to the extended agent.
   */
  @Override
  public void addMethod
    ( final MHawkMethod method
    )
  {
    // This exposes the internal add method publicly, which is what makes this agent extendable.
    internalAddMethod( method );
  }

  /**
   * Create an info microagent method with the given name and description
   * and add that method to the microagent.
   *
   * @param methodName MUST be a legal Java identifier.
   *                   <i>methodName</i> is used as the name of the Java method.
   * @param methodDescription Description of the Java method;
   *                          Hawk Display method description.
   * @param methodHelp Help text for the Java method;
   *                   Hawk Display popup text
   *                   for the method; may be null.
   */
  public MHawkMethod addInfoMethod
    ( final String methodName,
      final String methodDescription,
      final String methodHelp
    )
  {
    MHawkMethod method = new MHawkInfoMethod
      ( methodName,
        methodDescription,
        methodHelp
      );
    // The method starts with no parameters; callers add them through the returned reference before
    // Hawk describes the agent.
    addMethod( method );
    return( method );
  }

  /**
   * Create an action microagent method with the given name and description
   * and add that method to the microagent.
   *
   * @param methodName MUST be a legal Java identifier.
   *                   <i>methodName</i> is used as the name of the Java method.
   * @param methodDescription Description of the Java method;
   *                          Hawk Display method description.
   */
  public MHawkMethod addActionMethod
    ( final String methodName,
      final String methodDescription
    )
  {
    MHawkMethod method = new MHawkActionMethod
      ( methodName,
        methodDescription
      );
    addMethod( method );
    return( method );
  }

  /**
   * Create an action/info microagent method with the given name and description
   * and add that method to the microagent.
   *
   * @param methodName MUST be a legal Java identifier.
   *                   <i>methodName</i> is used as the name of the Java method.
   * @param methodDescription Description of the Java method;
   *                          Hawk Display method description.
   * @param methodHelp Help text for the Java method;
   *                   Hawk Display popup text
   *                   for the method; may be null.
   */
  public MHawkMethod addActionInfoMethod
    ( final String methodName,
      final String methodDescription,
      final String methodHelp
    )
  {
    MHawkMethod method = new MHawkActionInfoMethod
      ( methodName,
        methodDescription,
        methodHelp
      );
    addMethod( method );
    return( method );
  }

  /**
   * Check whether the given Hawk method belongs to the microagent.
   */
  public boolean hasMethod
    ( final MHawkMethod method
    )
  {
    // Membership is by name only, so a different method object with the same name also counts.
    return( hasMethod( method.getMethodName() ) );
  }

  /**
   * Check whether a Hawk method with the given name belongs to the microagent.
   */
  public boolean hasMethod
    ( final String methodName
    )
  {
    // This assumes the methods map is keyed by method name.
    return( methods.get( methodName ) != null );
  }

  /**
   * Remove the given Hawk method from the microagent.
   */
  public MHawkMethod removeMethod
    ( final MHawkMethod  method
    )
  {
    return( internalRemoveMethod( method ) );
  }

  /**
   * Remove the Hawk method with the given name from the microagent.
   */
  public MHawkMethod removeMethod
    ( final String methodName
    )
  {
    // An unknown name returns null instead of throwing.
    MHawkMethod  method = getMethod( methodName );
    if ( method == null ) {
      return( null );
    }
    return( removeMethod( method ) );
  }
}
