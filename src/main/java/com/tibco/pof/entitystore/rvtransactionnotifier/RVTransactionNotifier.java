/*
 * rememberTransactionDetails records a commit in the superclass and broadcasts it. The dispatcher
 * thread started by init delivers received messages to onMsg, which reuses the remembered
 * notification for a known transaction id or rebuilds one from the changes text, then hands it to
 * onTransactionNotification. mLastCommitNumber, guarded by this object's monitor, is raised in
 * releaseWaitingThread and awaited in waitForNotificationOfCommit. Clearing mRvInitialized in
 * finalize stops both the dispatch loop and transport recreation.
 */
package com.tibco.pof.entitystore.rvtransactionnotifier;

import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entitystore.AtomicTransactionNotifierImpl;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.entitystore.db.DBEntityStore;
import com.tibco.pof.log.Logger;
import com.tibco.pof.notification.EntityNotification;
import com.tibco.pof.notification.Notification;
import com.tibco.pof.notification.RenameNotification;
import com.tibco.pof.notification.TransactionNotification;
import com.tibco.pof.notification.impl.CreateEntityNotificationImpl;
import com.tibco.pof.notification.impl.DeleteEntityNotificationImpl;
import com.tibco.pof.notification.impl.RenameNotificationImpl;
import com.tibco.pof.notification.impl.TransactionNotificationImpl;
import com.tibco.pof.notification.impl.UpdateEntityNotificationImpl;
import com.tibco.pof.template.escape.RVSubjectElementEscapeHandler;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.util.List;
import java.util.Properties;

/**
 * A transaction notifier that broadcasts every committed transaction (its id, commit number and
 * changed entity URIs) on the subject "com.tibco.pof.&lt;Domain&gt;.commit.notify" of the
 * message bus, and turns the messages it receives, its own included, into transaction
 * notifications for the caches. A committing thread waits until its own message comes back.
 * The bus is reached through the notifier.rv.service, notifier.rv.network and
 * notifier.rv.daemon properties of the store.
 */
public class RVTransactionNotifier extends AtomicTransactionNotifierImpl
	implements TibrvMsgCallback, Runnable
{
	public static final String LOG_CATEGORY = "RVTransactionNotifier";

	protected TibrvTransport mTransport = null;
	protected TibrvListener mListener = null;
	protected Thread mDispatcher = null;
	protected String mSubject = null;
	protected boolean mRvInitialized = false;
	/**
	 * Highest commit number seen; it only grows.
	 */
	protected int mLastCommitNumber = 0;

	public void init(EntityStore entityStore)
	{
		initEntityStore(entityStore);
		try {
			Tibrv.open();
			// Set as soon as the library is open, so finalize closes the library even if a later
			// step fails.
			mRvInitialized = true;
			mTransport = createTransport();
			String domain = mEntityStore.getProperties().getProperty("Domain");
			// The store's Domain property, escaped as a subject element, gives all stores of one
			// domain the same subject.
			mSubject = "com.tibco.pof." + new RVSubjectElementEscapeHandler().escape(domain) + ".commit.notify";
			mListener = new TibrvListener(Tibrv.defaultQueue(), this, mTransport, getSubject(), null);

			mDispatcher = new Thread(this);
			// A daemon thread, so the dispatcher does not keep the process alive.
			mDispatcher.setDaemon(true);
			mDispatcher.setName(mDispatcher.getName() + "(" + domain + ")");
			mDispatcher.start();
		} catch (TibrvException e) {
			mEntityStore.getLogger().debug("errorRole", mEntityStore.getLogCategory(),
					Logger.getExceptionStackTrace(e), null);
		}
	}

	/**
	 * The part of the set-up shared with the subclasses: the store, and the last commit number
	 * it has recorded.
	 */
	protected void initEntityStore(EntityStore entityStore)
	{
		super.init(entityStore);
		// Starting from a database store's recorded count lets waits for commits it already holds
		// return at once.
		if (entityStore instanceof DBEntityStore) {
			mLastCommitNumber = ((DBEntityStore) entityStore).getLastCommitNumber();
		}
	}

	protected TibrvTransport createTransport() throws TibrvException
	{
		Properties props = mEntityStore.getProperties();
		// Each property falls back to the default shown when unset.
		return new TibrvRvdTransport(props.getProperty("notifier.rv.service", "7500"),
				props.getProperty("notifier.rv.network", ""),
				props.getProperty("notifier.rv.daemon", "tcp:7500"),
				getEmbeddedTicket());
	}

	public String getSubject()
	{
		return mSubject;
	}

	public String getEmbeddedTicket()
	{
		return getEmbedded(0);
	}

	/**
	 * The embedded ticket handed to the transport.
	 */
	protected String getEmbedded(int indx)
	{
		return "EMBEDDED_TICKET_PLACEHOLDER";
	}

	/**
	 * Remembers the transaction, then broadcasts it; the waiting thread is released when the
	 * message comes back.
	 */
	public void rememberTransactionDetails(TransactionNotification txn)
	{
		// Recorded first, so when this process's own message arrives, onMsg finds the transaction
		// by its id.
		super.rememberTransactionDetails(txn);
		try {
			sendTransactionNotification(txn);
		} catch (Throwable t) {
			mEntityStore.getLogger().debug("errorRole", mEntityStore.getLogCategory(),
					Logger.getExceptionStackTrace(t), null);
		}
	}

	/**
	 * One line per entity change: the operation, a tab and the relative URI (a rename adds a tab
	 * and the old URI).
	 */
	public void sendTransactionNotification(TransactionNotification txn) throws Throwable
	{
		if (mTransport == null) {
			return;
		}
		StringBuffer changes = new StringBuffer();
		List notifications = txn.getNotifications();
		for (int i = 0; i < notifications.size(); i++) {
			Notification n = (Notification) notifications.get(i);
			// Renames are tested first so they always get the three-field form; other notification
			// kinds are not sent.
			if (n instanceof RenameNotification) {
				changes.append("RENAME\t").append(n.getRelativeURI()).append('\t')
					.append(((RenameNotification) n).getOldRelativeURI()).append('\n');
			} else if (n instanceof EntityNotification) {
				changes.append(n.getOperation()).append('\t').append(n.getRelativeURI()).append('\n');
			}
		}
		TibrvMsg msg = new TibrvMsg();
		msg.setSendSubject(getSubject());
		msg.add("tid", txn.getTransactionID());
		msg.add("user", String.valueOf(txn.getAuthenticationContext().getUserName()));
		msg.add("commitNumber", txn.getCommitNumber());
		msg.add("changes", changes.toString());
		mTransport.send(msg);
	}

	public void onMsg(TibrvListener listener, TibrvMsg msg)
	{
		try {
			String tid = (String) msg.get("tid");
			int commitNumber = ((Number) msg.get("commitNumber")).intValue();
			TransactionNotification txn = getTransactionNotification(tid);
			// An unknown id is rebuilt against the read-only domain from the user and changes
			// fields.
			if (txn == null) {
				txn = new TransactionNotificationImpl(tid, new UserContext((String) msg.get("user")), false,
						EntityStoreManager.getReadOnlyEntityDomain(mEntityStore));
				String changes = (String) msg.get("changes");
				String[] lines = changes == null ? new String[0] : changes.split("\n");
				for (int i = 0; i < lines.length; i++) {
					String[] parts = lines[i].split("\t");
					// For example, DELETE, a tab and A/B gives a delete of A/B; a RENAME without
					// an old URI, or any unknown operation, counts as an update.
					if (parts.length < 2) {
						continue;
					}
					if (parts[0].equals("CREATE")) {
						txn.add(new CreateEntityNotificationImpl(mEntityStore, parts[1]));
					} else if (parts[0].equals("DELETE")) {
						txn.add(new DeleteEntityNotificationImpl(mEntityStore, parts[1]));
					} else if (parts[0].equals("RENAME") && parts.length > 2) {
						txn.add(new RenameNotificationImpl(parts[1], parts[2]));
					} else {
						txn.add(new UpdateEntityNotificationImpl(mEntityStore, parts[1]));
					}
				}
			}
			// Set on both paths, so even a remembered transaction takes the commit number from the
			// message.
			txn.setCommitNumber(commitNumber);
			onTransactionNotification(txn);
		} catch (Throwable t) {
			mEntityStore.getLogger().debug("errorRole", mEntityStore.getLogCategory(),
					Logger.getExceptionStackTrace(t), null);
		}
	}

	protected void releaseWaitingThread(TransactionNotification txn)
	{
		super.releaseWaitingThread(txn);
		if (txn != null) {
			synchronized (this) {
				// The number is only ever raised, so a late, older message cannot lower it;
				// notifyAll lets every waiter recheck its own target.
				if (txn.getCommitNumber() > mLastCommitNumber) {
					mLastCommitNumber = txn.getCommitNumber();
				}
				notifyAll();
			}
		}
	}

	/**
	 * Waits until a transaction with at least the given commit number has been received.
	 */
	public synchronized boolean waitForNotificationOfCommit(int localCommitNumber, int timeout, EntityDomain domain)
	{
		// timeout is in milliseconds, and the deadline is fixed once. For example, timeout 5000,
		// target 42 and last 40 waits until a commit number of 42 or more arrives or 5000 ms pass;
		// a timeout of 0 returns false at once.
		long end = System.currentTimeMillis() + timeout;
		while (mLastCommitNumber < localCommitNumber) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				// An interrupt ends the wait and reports whether the target was reached, leaving
				// the interrupt status cleared.
				return mLastCommitNumber >= localCommitNumber;
			}
		}
		return true;
	}

	/**
	 * Dispatches the bus messages until the notifier is finalized, recreating the transport when
	 * it becomes invalid.
	 */
	public void run()
	{
		while (mRvInitialized) {
			try {
				// Waits at most one second, so the loop sees a cleared mRvInitialized soon after
				// finalize.
				Tibrv.defaultQueue().timedDispatch(1.0);
				if (mTransport != null && !mTransport.isValid() && mRvInitialized) {
					recreateTransport();
				}
			} catch (InterruptedException e) {
				// finalize interrupts to stop the loop
			} catch (TibrvException e) {
				// Once finalize has cleared the flag, errors are neither logged nor answered with
				// a new transport.
				if (mRvInitialized) {
					mEntityStore.getLogger().debug("errorRole", mEntityStore.getLogCategory(),
							Logger.getExceptionStackTrace(e), null);
					recreateTransport();
				}
			}
		}
	}

	/**
	 * The listener is destroyed before the transport it uses, and both are rebuilt on the same
	 * subject; false means createTransport failed.
	 */
	protected boolean recreateTransport()
	{
		try {
			if (mListener != null) {
				mListener.destroy();
			}
			if (mTransport != null) {
				mTransport.destroy();
			}
			mTransport = createTransport();
			mListener = new TibrvListener(Tibrv.defaultQueue(), this, mTransport, getSubject(), null);
			return true;
		} catch (TibrvException e) {
			return false;
		}
	}

	protected void closeRV() throws TibrvException
	{
		Tibrv.close();
	}

	public void finalize()
	{
		if (!mRvInitialized) {
			return;
		}
		// Cleared first so the dispatcher stops recreating the transport during teardown, and so a
		// second call returns at once.
		mRvInitialized = false;
		if (mListener != null) {
			mListener.destroy();
			mListener = null;
		}
		if (mTransport != null) {
			mTransport.destroy();
			mTransport = null;
		}
		if (mDispatcher != null) {
			mDispatcher.interrupt();
		}
		try {
			closeRV();
		} catch (TibrvException e) {
			// A failed close is only logged as a warning.
			mEntityStore.getLogger().debug("warnRole", mEntityStore.getLogCategory(), e.toString(), null);
		}
	}
}
