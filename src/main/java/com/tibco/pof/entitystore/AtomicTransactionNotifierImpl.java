package com.tibco.pof.entitystore;

import com.tibco.pof.log.Logger;
import com.tibco.pof.notification.TransactionNotification;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implementation of atomic notification of transactions.
 * 
 *
 */

public abstract class AtomicTransactionNotifierImpl
  implements AtomicTransactionNotifier
{

    // ======================================================================
    // Protected members
    // ======================================================================
    // remember Transaction against TID until commit
    protected Hashtable mTidToTxn = new Hashtable();
    // keep track of waiting threads based on TID' status awaiting notification
    // If present, the transaction is completed and the waiting thread can progress.
    // Keep TransactionNotification in case of timeout later.
    private Hashtable notificationFlags = new Hashtable();
    protected EntityStore mEntityStore = null;
    public static final String CATEGORY_NOTIFIER = "AtomicTransactionNotifier";
    //
    // Maximum time to wait for a notification, in milliseconds.
    //
    public static final int WAIT_TIMEOUT = 30000;
    
    
    // ======================================================================
    // Public interface
    // ======================================================================

    public AtomicTransactionNotifierImpl()
    {
        // empty
    }

    /**
     * Same effect as calling init later: the store must be set before any notification method
     * runs, since all of them use it.
     */
    public AtomicTransactionNotifierImpl(EntityStore entityStore)
    {
        mEntityStore = entityStore;
    }

    @Override
    public void init(EntityStore entityStore) 
    {
        mEntityStore = entityStore;
    }
    
    /**
     * Passes the transaction to the caches and releases any thread waiting for it.
     */
    @Override
    public void onTransactionNotification(TransactionNotification txn) {

        if (mEntityStore.getLogger().isRoleActive("debugRole"))
        {
            if (txn.isLocal())
            {
                mEntityStore.getLogger().debug(
                        "debugRole",
                        CATEGORY_NOTIFIER,
                        "Found matching local transaction: (" + txn + ")", 
                        null);
            }
            else
            {
                mEntityStore.getLogger().debug(
                        "debugRole",
                        CATEGORY_NOTIFIER,
                        "Notified with remote transaction: (" + txn + ")", 
                        null);
            }
        }

        // Caches are updated before the waiting thread is released, so a released caller sees the
        // committed changes.
        mEntityStore.callCaches(txn);

        mEntityStore.callApplicationCaches(txn);
        releaseWaitingThread(txn); // release any thread blocked waiting for a notification to commit
    }


    /**
     *  find the matching thread waiting for notification and release it.
     */
    protected void releaseWaitingThread(TransactionNotification txn) {
        if (txn==null)
            return;
        // Only transactions registered by rememberTransactionDetails can release a waiter; remote
        // ones without an entry are ignored here.
        TransactionNotification thisTxn = getTransactionNotification(txn.getTransactionID());
        if (thisTxn!=null) {
            //a thread is waiting on this TID (txn)
            synchronized(thisTxn) {           
                // this is needed also for the case where the local transaction 
                // completes before we even reach waitForTransactionNotification
                // else the thread in waitForTransactionNotification may wait till 
                // the end of timout...
                setNotificationFlagValue(thisTxn.getTransactionID(),thisTxn);

                if (mEntityStore.getLogger().isRoleActive("debugRole"))
                {
                   mEntityStore.getLogger().debug(
                        "debugRole",
                        CATEGORY_NOTIFIER,
                        "Releasing transaction: (" + thisTxn.getTransactionID() + ") for commitNum " + thisTxn.getCommitNumber(),
                        null);
                }
                

                // Locks and notifies the remembered object; a waiter is released only if it waits
                // on that same instance.
                thisTxn.notify();  // release it
            }
        }
    }

    /**
     * Stores the details of the transaction details so we can unlock user threads during notification
     */
    @Override
    public void rememberTransactionDetails(TransactionNotification txn) { 
        // Must run before the transaction is sent, or a notification that arrives quickly finds no
        // entry and the waiter sleeps until the timeout.
        if (mEntityStore.getLogger().isRoleActive("debugRole"))
        {
            mEntityStore.getLogger().debug("debugRole", this.mEntityStore.getLogCategory(), "Registering transactionID " + txn.getTransactionID() + " for user " + 
                    txn.getAuthenticationContext().getUserName(), null);
        }
        // remember txn details so we can unlock user threads during notification
        mTidToTxn.put(txn.getTransactionID(), txn);
        // Instrument 
        mEntityStore.getLogger().debug("debugRole", this.mEntityStore.getLogCategory(), "After rememberTransactionDetails: " + this, null);
    }
    
    /**
     * Wait till the transaction is committed. 
     * It will return only after the transaction notification has been received or after a time out has expired.
     */
    @Override
    public TransactionNotification waitForTransactionNotification(TransactionNotification txn) 
    {
        TransactionNotification thisTxn = null;
        String transactionID = txn.getTransactionID();
        synchronized(txn) {
            if (mEntityStore.getLogger().isRoleActive("debugRole"))
            {
                mEntityStore.getLogger().debug(
                      "debugRole",
                      CATEGORY_NOTIFIER,
                      "Waiting for completion of transaction: (" + txn.getTransactionID() + ") for commitNum " + txn.getCommitNumber(),
                      null);
            }
            

            // May be we already got the notification..
            while (!getNotificationFlagValue(transactionID))
            {
                // retry the wait if interrupted
                try
                {
                    // Waits at most WAIT_TIMEOUT (30 s) per attempt; an interrupt starts a fresh
                    // full wait.
                    txn.wait(WAIT_TIMEOUT);
                } catch (InterruptedException ex)
                {
                    continue;
                }
                // Any return from wait, whether a notify, a spurious wakeup or a timeout, ends the
                // loop; the flag is checked again only for logging.
                break;
            }
            if (mEntityStore.getLogger().isRoleActive("debugRole"))
            {
                if (getNotificationFlagValue(transactionID))
                {
                    mEntityStore.getLogger().debug(
                          "debugRole",
                          CATEGORY_NOTIFIER,
                          "Released commitNum " + txn.getCommitNumber() + " by COMPLETION of transaction: (" + txn.getTransactionID() + ")", 
                          null);                         
                } else
                {
                    mEntityStore.getLogger().debug(
                        "errorRole",
                      CATEGORY_NOTIFIER,
                      Logger.getExceptionStackTrace(new Exception("Released commitNum " + txn.getCommitNumber() + " by TIMEOUT (" + WAIT_TIMEOUT + " ms ) of transaction: (" + txn.getTransactionID() + ")") ), 
                      null   );                         

                }
            }
            // May be null if cleanup already happened or the transaction was never remembered.
            thisTxn = getTransactionNotification(transactionID);
        } 

        // Removes the TID from both tables whether it completed or timed out, so the entries do
        // not build up.
        cleanupTransaction(txn);
        return thisTxn;
    }
    
    // Gets the value of the notificationFlag 
  protected boolean getNotificationFlagValue( String transactionID)
  {
      // The flag is set simply by the key being present; the stored value is kept only for later
      // use.
      if (notificationFlags.containsKey(transactionID)) {
          return true;
      }
      return false;
  }
  
  // Gets the remembered transaction for the transactionID
  protected TransactionNotification getTransactionNotification( String transactionID) {
      return (TransactionNotification)mTidToTxn.get(transactionID);
  }
  
      // Sets the value of the notificationFlag 
  private void setNotificationFlagValue(String transactionID, TransactionNotification thisTxn) {
      notificationFlags.put(transactionID, thisTxn);
      // Instrument 
      if (mEntityStore.getLogger().isRoleActive("debugRole"))
      {
          mEntityStore.getLogger().debug("debugRole", this.mEntityStore.getLogCategory(), "After setNotificationFlagValue: " + this, null);
      }
  }
    
    /**
     * Clean up.
     */
    @Override
    public void cleanupTransaction(TransactionNotification txn){
      //Remove the tid from image of tids stored and relevant structures
      if (!mTidToTxn.isEmpty()) {
          mTidToTxn.remove(txn.getTransactionID());
      }
      if (!notificationFlags.isEmpty()) {
          notificationFlags.remove(txn.getTransactionID());
      }
      // Instrument 
      if (mEntityStore.getLogger().isRoleActive("debugRole"))
      {
          mEntityStore.getLogger().debug("debugRole", this.mEntityStore.getLogCategory(), "After cleanupTransaction: " + this, null);
      }
    }

    @Override
    public void finalize() {
        // empty
    }

    /**
     * Send a transaction notification; does nothing here.
     **/
    public void sendTransactionNotification(TransactionNotification txn) throws Throwable {
        // EMPTY
    }
    
    @Override 
    public String toString() {
        // Lists only the remembered TIDs, for instrumentation logs.
        StringBuffer strBuff = new StringBuffer();
        strBuff.append("hashcode " + this.hashCode());
        ArrayList tids = new ArrayList();
        Enumeration tidKeys = mTidToTxn.keys();
        while (tidKeys.hasMoreElements()) {
            tids.add(tidKeys.nextElement());
        }
        strBuff.append(" mTidToTxn keys:" + tids);
        return strBuff.toString();
    }

}
