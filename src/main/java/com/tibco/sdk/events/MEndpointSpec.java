package com.tibco.sdk.events;

/**
 * The MEndpointSpec class is an abstract holder of publication and
 * subscription constraints based on a concrete mechanism of data
 * distribution, such as RV or JMS. Publishing and Subscribing
 * components should support their respective endpoint spec classes,
 * such as MSubscriber and MSubscriberSpec.
 * <p>
 * <b>Note:</b>The MEndpointSpec and derived classes' are NOT peers to
 * the corresponding Publisher/Subscriber objects.
 */

public
abstract
class MEndpointSpec implements com.tibco.sdk.EndpointMode
{
	/**
	 * Delivery flags form a bitmap in deliveryMode, so RELIABLE and PERSIST combine as 1 | 2 = 3.
	 */
	public static final int	DELIVERY_RELIABLE = 1;
	public static final int	DELIVERY_PERSIST = 2;
	/**
	 * Transaction levels for transactionLevel; TX_NONE is the default of every new spec.
	 */
	public static final int TX_NONE = 0;
	public static final int TX_SIMPLE = 1;

	/**
	 * The transaction level. If transactions are supported by the
	 * underlying transport, this will either the external id of
	 * the transaction when the endpoint is part of an external
	 * transaction context or be MTransaction::TX_SIMPLE for a 
	 * stand-alone transaction context.
	 */
	public int transactionLevel = TX_NONE;

	//  subject name or queue name
	public String destinationName;

	//  timeout, for publisher it is inverse
	// interest timeout, for subscribers it is data timeout
	public long timeout;

	// used for session locating, collaboration
	public String sessionName;

	/**
	 * bitmap for delivery requirements: RELIABLE, PERSISTENT
	 * use constants starting with 'DELIVERY_'
	 */
	public int deliveryMode;

	/**
	 * Protected method to copy the class's data fields to the other
	 * instance. It is to be invoked only by the derived clone()
	 * implementations.
	 * 
	 * @param destination
	 */
	protected void copyFieldsTo ( MEndpointSpec destination )
	{
		// Every field is copied by reference, so a clone shares the same String objects; this is
		// harmless only because Strings are immutable.
		destination.transactionLevel	= this.transactionLevel;
		destination.destinationName		= this.destinationName;
		destination.timeout				= this.timeout;
		destination.sessionName			= this.sessionName;
		destination.deliveryMode		= this.deliveryMode;
	}

	/**
	 * Creates a deep copy of this object. Derived classes' clone()
	 * methods should make use of this or other copy methods available
	 * in this class to minimize the recoding of this task.
	 * 
	 * @return A deep copy if this object.
	 */
	@Override
	abstract public Object	clone();
}
