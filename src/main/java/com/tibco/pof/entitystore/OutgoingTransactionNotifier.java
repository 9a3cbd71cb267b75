package com.tibco.pof.entitystore;

import com.tibco.pof.notification.TransactionNotification;

/**
 * Records and sends transaction details to related listeners 
 * during a create, update, delete or rename operation.
 */
public interface OutgoingTransactionNotifier {
    /**
     * remembers the details of the given transaction.
     */
    void rememberTransactionDetails(TransactionNotification transaction);

    /**
     * waits for the notification of a transaction identified 
     * by the given <code>parentTransaction</code>.
     */
    TransactionNotification waitForTransactionNotification(TransactionNotification parentTransaction);

    /**
     * cleans up the remembered details of the given transaction.
     */
    void cleanupTransaction(TransactionNotification details);
}
