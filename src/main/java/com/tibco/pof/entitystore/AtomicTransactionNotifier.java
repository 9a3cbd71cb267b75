package com.tibco.pof.entitystore;

import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.notification.TransactionNotification;

/**
 * Handle notification of transactions.
 * 
 * When a transaction execution is requested, it may wait for notification
 * that the transaction has committed. This allows a client to know that the 
 * changes have been made to the store.
 * 
 * When a transaction is sent for propagation, it must be remembered (as some 
 * details within the transaction such as UIDs and membership may be required 
 * for notification).
 * 
 * When a notification is received, the original transaction request is looked 
 * up and if it was waiting, it is notified. Notification may also arrive
 * without a transaction request being sent.
 * 
 *
 */
public interface AtomicTransactionNotifier
	extends OutgoingTransactionNotifier
{
	
    /**
     * The constant's value differs from its name; match on the value, not the name.
     */
    public static final String INSTRUMENT_NOTIFICATION = "INTERVAL_NOTIFICATION";

    /**
     * Pass the EntityStore to the notifier and initialise any resources
     */
    public void init(EntityStore entityStore);

    /**
     * Free any resources
     */
    public void finalize();
    
    /**
     * Notify with a transaction
     * @param txn notified transaction
     */
    public void onTransactionNotification(TransactionNotification txn);

    /**
     * 
     * Wait until notification has arrived
     * @param localCommitNumber the commit number expected
     * @param timeout maximum wait time for notification in ms
     * @return true when notification has been received, false if timeout is exceeded
     */
    public boolean waitForNotificationOfCommit(int localCommitNumber, int timeout, EntityDomain domain);

}
