/*
 * Callback that receives the full set of notifications of each committed transaction in one call.
 */
package com.tibco.pof.notification;

/**
 * Receives the notifications of committed transactions.
 */
public interface TransactionNotificationListener {
    public void onTransactionNotification(TransactionNotification transactionNotification);
}
