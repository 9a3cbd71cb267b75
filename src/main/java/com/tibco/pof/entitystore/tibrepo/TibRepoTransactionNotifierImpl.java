/*
 * Turns the repository's commit events into entity-level notifications grouped into one
 * transaction notification per commit. The repository calls onCommitEvent on its own thread, which
 * only queues the event batch. A single CommitNotifyThread takes the batches off that queue in
 * arrival order and runs processCommitEvent on each. That method maps node names under the domain
 * directory to entity URIs and hands the result to the inherited onTransactionNotification. The
 * object's own monitor and lastCommitNumber connect releaseWaitingThread to
 * waitForNotificationOfCommit, and finalize clears alive to stop both the dispatch loop and any
 * waiting callers.
 */
package com.tibco.pof.entitystore.tibrepo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoCommitListener;
import com.tibco.infra.repository.RepoEvent;
import com.tibco.infra.repository.RepoNode;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.AtomicTransactionNotifierImpl;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.instrument.InstrumentCollectionFactory;
import com.tibco.pof.instrument.InstrumentContextFactory;
import com.tibco.pof.instrument.TimeInstrument;
import com.tibco.pof.instrument.TimeTracker;
import com.tibco.pof.log.Logger;
import com.tibco.pof.notification.TransactionNotification;
import com.tibco.pof.notification.impl.CreateEntityNotificationImpl;
import com.tibco.pof.notification.impl.DeleteEntityNotificationImpl;
import com.tibco.pof.notification.impl.NotificationImpl;
import com.tibco.pof.notification.impl.RenameNotificationImpl;
import com.tibco.pof.notification.impl.TransactionNotificationImpl;
import com.tibco.pof.notification.impl.UpdateEntityNotificationImpl;
import com.tibco.sdk.tools.MTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * This class is a notifier for TIBCO Object Repository Commit Events.
 */

public class TibRepoTransactionNotifierImpl
    extends
    AtomicTransactionNotifierImpl
    implements
    RepoCommitListener {

    /**
     * store the name of the TIB_REPO_ROOT property, which must be defined to
     * point to the top of the tree where all POF data is stored.
     */
    public static final String TIB_REPO_ROOT_PROPERTY_NAME = "TIB_REPO_ROOT";

    /**
     * store the transactions IDs in TRs.
     */

    public static final String PROPERTY_TRANSACTION_ID = "__transactionID";

    /**
     * Created in init and cleared in finalize. onCommitEvent dereferences it, so it must be set
     * before this object is registered as a commit listener.
     */
    private CommitNotifyThread commitNotifyThread;

    /*
     * the last commit number transmitted by Repo
     */
    private int lastCommitNumber = 0;

    /**
     * Read by the dispatch loop under the queue lock and by waitForNotificationOfCommit under this
     * object's lock. finalize sets it to false once, and there is no way back to true.
     */
    boolean alive = true;

    /**
     * Starts the dispatching thread and registers as commit listener.
     * 
     * @param entityStore
     *            The EntityStore
     */
    public void init(EntityStore entityStore) {
        // The superclass init must run first, because every later step reads the store through
        // mEntityStore.
        super.init(entityStore);

        // Seeded from the store so that a caller waiting for a commit the store has already seen
        // returns at once instead of waiting for a notification that has already passed.
        lastCommitNumber =
            entityStore.getLastCommitNumber();

        // The thread exists before addCommitListener below, so a commit event that arrives as soon
        // as registration completes finds a queue to go into.
        commitNotifyThread = new CommitNotifyThread();

        // The Domain property is put into the thread name so that threads of several domains can
        // be told apart in dumps and logs.
        String domain = mEntityStore.getProperties().getProperty(
            "Domain");
        commitNotifyThread.setName(commitNotifyThread.getName() + "(" + domain
            + ")");
        if (mEntityStore.getLogger().isRoleActive("debugRole")) {
            mEntityStore.getLogger().debug(
                "debugRole",
                mEntityStore.getLogCategory(),
                "Thread " + commitNotifyThread.getName()
                    + " with lastCommitNumber " + lastCommitNumber
                    + " listening on repo notification subject", null);
        }
        commitNotifyThread.start();

        try {
            // If there is no repository client, nothing is registered and no batch ever reaches
            // the queue. The thread still runs and blocks on the empty queue.
            if (((TibRepoEntityStore) mEntityStore).mRepoClient != null) {
                ((TibRepoEntityStore) mEntityStore).mRepoClient
                    .addCommitListener(this);
            }
        } catch (Exception e) {
            // e goes to throwTimeoutEntityStoreException first. If that call returns normally, e
            // is wrapped in a generic EntityStoreException.
            TibRepoEntityStore.throwTimeoutEntityStoreException(e);
            throw new EntityStoreException(mEntityStore.getLogCategory(), e);
        }
    }

    /**
     * Rollback events are ignored.
     * 
     * @param events
     *            Atomic collection of TIBCO Object Repository events sharing the same
     *            commit number
     */
    public void onRollbackEvent(RepoEvent[] events) {
    }

    /**
     * Closes service.
     */
    public void finalize() {
        if (mEntityStore.getLogger().isRoleActive("debugRole")) {
            mEntityStore.getLogger().debug(
                "debugRole",
                mEntityStore.getLogCategory(),
                "Starting to destroy repo event listener", null);
        }

        // Unregistering comes before stopping the thread, so that no new batch is queued while the
        // thread is shutting down.
        if (((TibRepoEntityStore) mEntityStore).mRepoClient != null) {
            ((TibRepoEntityStore) mEntityStore).mRepoClient
                .removeCommitListener(this);
        }

        if (null != commitNotifyThread) {
            // alive is changed and notify is sent while the queue lock is held. This way a
            // dispatch thread blocked in queue.wait wakes up, rechecks alive under the same lock
            // and leaves its loop.
            synchronized (commitNotifyThread.queue) {
                alive = false;
                commitNotifyThread.queue.notify();
            }
            try {
                // Waits at most 30 seconds. A batch still being processed after that keeps running
                // on its own while finalize goes on.
                if (commitNotifyThread.isAlive()) {
                    commitNotifyThread.join(30000L);
                }
            } catch (InterruptedException ie) {

            }
            commitNotifyThread = null;
        }

        // free any waiting threads here
        synchronized (this) {
            // Wakes callers blocked in waitForNotificationOfCommit. They now see alive as false,
            // leave their loop and return false.
            notifyAll();
        }

        if (mEntityStore.getLogger().isRoleActive("debugRole")) {
            mEntityStore.getLogger().debug(
                "debugRole",
                mEntityStore.getLogCategory(),
                "Destroyed repo event listener", null);
        }
        Thread.yield();
    }

    /**
     * Accessor for logger used by EntityStore
     * 
     * @return MTrace Created for EntityStore
     */
    public MTrace getLogger() {
        return mEntityStore.getLogger();
    }

    /**
     * Accessor for properties of EntityStore
     * 
     * @return Properties Properties of EntityStore
     */
    public Properties getProperties() {
        return mEntityStore.getProperties();
    }

    /**
     * Delegates to the store. processCommitEvent uses it to drop nodes that hold input-stream data
     * rather than entities.
     */
    public boolean isInputStreamNode(GlobalName nodeName) {
        return ((TibRepoEntityStore) mEntityStore)
            .isInputStreamNode(nodeName);
    }

    /**
     * Implements the notification method by queueing the events for the
     * dispatching thread.
     * 
     * @param events
     *            Atomic collection of TIBCO Object Repository events sharing the same
     *            commit number
     */
    public void onCommitEvent(RepoEvent[] events) {
    	// A null batch is ignored. A non-null batch is only queued, so the repository's callback
    	// thread is never held up by entity loading or notification work.
    	if(events != null) {

    		if (mEntityStore.getLogger().isRoleActive("debugRole")) {

    			mEntityStore.getLogger().debug("debugRole",
    					"AtomicTransactionNotifier",
    					"Adding repo event to queue " + events, null);
    		}
    		commitNotifyThread.add(events);
    	}

    }

    /**
     * overridden to release threads waiting in waitForNotificationOfCommit
     * when notifications are received.
     */
    protected void releaseWaitingThread(TransactionNotification tn) {
        // The superclass handles its own waiters first. This override then also updates the commit
        // number that waitForNotificationOfCommit checks.
        super.releaseWaitingThread(tn);
        if (tn != null) {
            synchronized (this) {
                // The update happens under this object's monitor, which is the lock waiters hold
                // while comparing lastCommitNumber. A waiter therefore cannot miss the change
                // between its check and its wait. The value is overwritten, not maxed, so it
                // follows the last notification seen.
                lastCommitNumber = tn.getCommitNumber();

                if (mEntityStore.getLogger().isRoleActive("debugRole")) {
                    mEntityStore.getLogger().debug(
                        "debugRole",
                        mEntityStore.getLogCategory(),
                        "POF notification of commit number " + lastCommitNumber,
                        null);
                }
                // notifyAll is used because several callers may be waiting for different commit
                // numbers. Each one rechecks its own target.
                notifyAll();
            }
        }
    }

    /**
     * Actual method processing an atomic collection of TIBCO Object Repository events.
     * 
     * @param events
     *            Atomic collection of TIBCO Object Repository events sharing the same
     *            commit number
     * 
     */
    public void processCommitEvent(RepoEvent[] events) {

        // The interval instrument is tagged with the domain name and stopped in the finally block,
        // so it also records batches that end in an exception.
        TimeTracker instrument = null;
        try {
            TimeInstrument ti =
                InstrumentCollectionFactory.getInstrumentCollection()
                    .getTimeInstrument(
                        "INTERVAL_NOTIFICATION");
            InstrumentContextFactory.set(mEntityStore
                .getDefaultAuthenticationContext().getUserName());
            instrument =
                ti.start(mEntityStore.getProperties().getProperty(
                    "Domain"));

            // Notifications are collected for the whole batch and attached to a single
            // TransactionNotification. One commit therefore produces one transaction notification,
            // even if some events in it are skipped.
            List notifications = new ArrayList();

            String transactionID = null;
            int commitNumber = 0;

            // The domain directory name is read once per batch and compared against each node
            // name. Only strict descendants of it can become notifications.
            GlobalName splabDomRoot =
                ((TibRepoEntityStore) mEntityStore).getDomainDirName();

            if (getLogger().isRoleActive("debugRole")) {
                getLogger().debug(
                    "debugRole",
                    mEntityStore.getLogCategory(),
                    "BEGIN onCommitEvent: " + events.length + " " + events,
                    null);
            }

            // Each event is filtered in turn. Events of an unhandled type, events with a null
            // name, input streams, nodes outside the root, nodes outside the domain and the domain
            // root itself are all skipped with continue before any notification is built.
            for (int i = 0; i < events.length; i++) {
                RepoEvent repoEvent = events[i];

                /* if missing transaction id take it from the commit event */
                if (transactionID == null) {
                    // The first event's actor is taken as the transaction ID for the whole batch.
                    // The same holds for the first non-zero commit number below. It is the
                    // committing client's ID ("admin-12"), which a local commit names relatively
                    // and a notification from the server absolutely ("/admin-12").
                    transactionID = repoEvent.getActor().toString();
                    if (transactionID.startsWith("/")) {
                        transactionID = transactionID.substring(1);
                    }
                }

                /*
                 * the commit number carried by all events of the same atomic transaction has the same value.
                 */

                if (commitNumber == 0) {
                    // For example, if the events of a batch carry commit numbers 0, 57, 57, the
                    // batch is reported as commit 57. If every event carries 0, the transaction
                    // notification goes out with commit number 0.
                    commitNumber = repoEvent.getCommitNumber();
                }

                // This is the fallback label for event types other than the four node events
                // below, which are named CREATE, UPDATE, RENAME and DELETE.
                String eventName = "Unknown" + repoEvent.getType();

                // This try covers one event only, so an exception in one node's processing drops
                // just that event. The rest of the batch and the transaction notification still go
                // ahead.
                try {
                    RepoNode repoNode = null;
                    GlobalName nodeName = null;

                    // For create, update and rename, the name comes from the node if the event
                    // carries one, otherwise from getMissingName.
                    if (repoEvent.getType() == RepoEvent.NODE_CREATED) {
                        eventName = "CREATE";
                        repoNode = repoEvent.getNode();
                        if (repoNode == null) {
                            nodeName = repoEvent.getMissingName();
                            getLogger().debug(
                                "debugRole",
                                mEntityStore.getLogCategory(),
                                "Null node associated with event " + eventName
                                    + " - got missing name " + nodeName, null);
                        } else {
                            nodeName = repoNode.getName();
                        }
                    }
                    else if (repoEvent.getType() == RepoEvent.NODE_UPDATED) {
                        eventName = "UPDATE";
                        repoNode = repoEvent.getNode();
                        if (repoNode == null) {
                            nodeName = repoEvent.getMissingName();
                            getLogger().debug(
                                "debugRole",
                                mEntityStore.getLogCategory(),
                                "Null node associated with event " + eventName
                                    + " - got missing name " + nodeName, null);
                        } else {
                            nodeName = repoNode.getName();
                        }
                    }
                    else if (repoEvent.getType() == RepoEvent.NODE_RENAMED){
                        eventName = "RENAME";
                        repoNode = repoEvent.getNode();
                        if (repoNode == null) {
                            nodeName = repoEvent.getMissingName();
                            getLogger().debug(
                                "debugRole",
                                mEntityStore.getLogCategory(),
                                "Null node associated with event " + eventName
                                    + " - got missing name " + nodeName, null);
                        } else {
                            nodeName = repoNode.getName();
                        }
                    }
                    else if (repoEvent.getType() == RepoEvent.NODE_DELETED) {
                        eventName = "DELETE";
                        // A delete event is named only from getDeletedName. No node object is
                        // looked up.
                        nodeName = repoEvent.getDeletedName();
                    } else {
                        // For any other event type, a name is resolved only so it can be logged.
                        // The continue below then skips the event.
                        repoNode = repoEvent.getNode();
                        if (repoNode == null) {
                            nodeName = repoEvent.getMissingName();
                            getLogger().debug(
                                "debugRole",
                                mEntityStore.getLogCategory(),
                                "Null node associated with unknown event - got missing name "
                                    + nodeName, null);
                        } else {
                            nodeName = repoNode.getName();
                        }

                        getLogger().debug(
                            "debugRole",
                            mEntityStore.getLogCategory(),
                            "Repo event " + repoEvent.getType()
                                + " not handled on node " + nodeName, null);
                        continue;
                    }

                    if (getLogger().isRoleActive("debugRole")) {
                        getLogger().debug(
                            "debugRole",
                            mEntityStore.getLogCategory(),
                            "onCommitEvent " + eventName + " " + i + ": "
                                + nodeName + "", null);
                    }

                    // Skipped before any string comparison on the name, so a nameless event never
                    // reaches the prefix tests below.
                    if (nodeName == null) {
                        getLogger()
                            .trace(
                                "POF-12061",
                                null,
                                new Object[] { "NODE_CREATED",
                                    "node with a null name" });
                        continue;
                    }

                    /* skip InputStreams and non-pof node creation events */
                    if (isInputStreamNode(nodeName)) {
                        if (getLogger().isRoleActive("debugRole")) {
                            getLogger().debug(
                                "debugRole",
                                mEntityStore.getLogCategory(),
                                "onCommitEvent " + eventName + " " + i
                                    + " ignoring InputStream "
                                    + " ("
                                    + nodeName
                                    + ")", null);
                        }
                        continue;
                    }

                    // Compares string prefixes of the full name against the TIB_REPO_ROOT
                    // property, so only nodes below the configured POF tree go on.
                    if (nodeName != null
                        && !nodeName.toString()
                            .startsWith(
                                getProperties().getProperty(
                                    TIB_REPO_ROOT_PROPERTY_NAME))) {
                        if (getLogger().isRoleActive("debugRole")) {
                            getLogger().debug(
                                "debugRole",
                                mEntityStore.getLogCategory(),
                                "onCommitEvent " + eventName + " " + i
                                    + " ignoring non-pof node " + " ("
                                    + nodeName + ")", null);
                        }
                        continue;
                    }

                    String objURI;
                    // Nodes under the repository root that lie outside this store's own domain
                    // directory are left to other stores.
                    if (!nodeName
                        .toString()
                        .startsWith(
                            ((TibRepoEntityStore) mEntityStore)
                                .getDomainDirName()
                                .toString())) {
                        if (getLogger().isRoleActive("debugRole")) {

                            getLogger()
                                .debug(
                                    "debugRole",
                                    mEntityStore.getLogCategory(),
                                    "Cannot get entity type from globalName "
                                        + nodeName
                                        + " - not in domain tree", null);
                        }
                        continue;

                    }
                    else if (nodeName.equals(splabDomRoot)) {
                        /*
                         * nothing to do with the splabDomRoot (no type directory..)
                         */
                        if (getLogger().isRoleActive("debugRole")) {

                            getLogger().debug(
                                "debugRole",
                                mEntityStore.getLogCategory(),
                                "Skipping domain root " + nodeName, null);
                        }
                        continue;
                    }

                    // Stays null for any type that no branch below handles. The check before the
                    // add then leaves such an event out of the batch.
                    NotificationImpl notification = null;

                    // For create and update, only entity content nodes (ending in __Reserved)
                    // produce notifications. Type directories and entity directories are filtered
                    // out first. For example, with domain directory /R/D, the name
                    // /R/D/Address/a1/__Reserved passes all three checks. /R/D/Address is a type
                    // directory and /R/D/Address/a1 is an entity directory.
                    if (repoEvent.getType() == RepoEvent.NODE_UPDATED
                    		|| repoEvent.getType() == RepoEvent.NODE_CREATED ) {

                        // isEntityTypeDirectory removes __Reserved before measuring depth. A
                        // content node like /R/D/Address/a1/__Reserved is measured as
                        // /R/D/Address/a1, two levels below the domain, which is even, so it is
                        // not taken for a type directory.
                        if (isEntityTypeDirectory(nodeName)) {
                            if (getLogger().isRoleActive("debugRole")) {
                                getLogger().debug(
                                    "debugRole",
                                    mEntityStore.getLogCategory(),
                                    "Skipping entity type directory "
                                        + nodeName, null);
                            }
                            continue;
                        }

                        // isEntityDirectory does not remove __Reserved. A content node is three
                        // levels below the domain, which is odd, so it passes this check, while a
                        // bare entity directory two levels down is skipped.
                        if (isEntityDirectory(nodeName)) {
                            if (getLogger().isRoleActive("debugRole")) {
                                getLogger().debug(
                                    "debugRole",
                                    mEntityStore.getLogCategory(),
                                    "Skipping entity directory " + nodeName,
                                    null);
                            }
                            continue;
                        }

                        if (!isEntityContent(nodeName)) {
                            if (getLogger().isRoleActive("debugRole")) {
                                getLogger().debug(
                                    "debugRole",
                                    mEntityStore.getLogCategory(),
                                    "Skipping unrecognized entity content node " + nodeName,
                                    null);
                            }
                            continue;
                        }

                        notification = null;

                        /*
                         * try to determine whether this is a known entity or not.
                         */
                        try {

                            /*
                             * only an authorization domain entity store should do this!...
                             */

                            if (((TibRepoEntityStore) mEntityStore).isEntityStoreForAuthorizationDomain()) {
                                // Only the authorization-domain store reads the entity back,
                                // through a read-only entity domain, so that the notification can
                                // carry the loaded entity and not just its URI.
                                EntityInputStream ins = null;
                                
                                Entity entity = null;
                                try {
                                    ins =
                                        mEntityStore.getEntityInputStreamByURI(
                                            getEntityURI(nodeName),
                                            EntityStoreManager
                                                .getReadOnlyEntityDomain(mEntityStore));
                                    if (ins != null) {
                                        entity = ins.getEntity();
                                    }
                                } finally {
                                    // The stream is destroyed in a finally block whether or not
                                    // getEntity succeeds. The Entity read from it is kept after
                                    // that.
                                    if (ins != null) {
                                        ins.destroy();
                                    }
                                }
                                // If the stream was null, no entity was read, so notification
                                // stays null and the URI-only fallback below is used.
                                if (entity != null) {
                                    if (repoEvent.getType() == RepoEvent.NODE_CREATED) {
                                        notification =
                                            new CreateEntityNotificationImpl(
                                                mEntityStore, entity);
                                    } else {
                                        notification =
                                            new UpdateEntityNotificationImpl(
                                                mEntityStore, entity);
                                    }
                                }
                            }
                        } catch (ClassNotFoundException cnfe) {
                            getLogger().debug(
                                "debugRole",
                                mEntityStore.getLogCategory(),
                                "Auth domain entity could not be loaded: "
                                    + cnfe.toString(),
                                null);
                        } catch (Throwable e) {
                            getLogger().debug(
                                "errorRole",
                                mEntityStore.getLogCategory(),
                                Logger.getExceptionStackTrace(e),
                                null);
                        }
                        // This fallback covers non-authorization stores, streams that return
                        // nothing, and load failures that the catches above swallowed. Every
                        // content create or update therefore still produces a notification
                        // carrying the URI.
                        if (notification == null) {
                            if (repoEvent.getType() == RepoEvent.NODE_CREATED) {
                                notification = new CreateEntityNotificationImpl(mEntityStore,
                                    getEntityURI(nodeName));

                            } else {
                                notification = new UpdateEntityNotificationImpl(mEntityStore,
                                    getEntityURI(nodeName));
                            }
                        }

                    }
                    else if (repoEvent.getType() == RepoEvent.NODE_DELETED) {
                        // Here the type-directory test sees the name as it is, since a deleted
                        // name is not expected to end in __Reserved. A deleted /R/D/Address, one
                        // level below the domain, is skipped.
                        if (isEntityTypeDirectory(nodeName)) {
                            if (getLogger().isRoleActive("debugRole")) {
                                getLogger().debug(
                                    "debugRole",
                                    mEntityStore.getLogCategory(),
                                    "Skipping entity type directory "
                                        + nodeName, null);
                            }
                            continue;
                        }

                        // Only entity directories, which are an even number of levels below the
                        // domain, produce a delete notification. The deletion of a content node
                        // inside one produces nothing.
                        if (!isEntityDirectory(nodeName)) {
                            continue;
                        }

                        // For example, a deleted /R/D/Address/a1 under domain /R/D is reported
                        // with the URI built from pof:/Address/a1.
                        objURI = getEntityURI(nodeName);
                        if (getLogger().isRoleActive("debugRole")) {
                            getLogger().debug(
                                "debugRole",
                                mEntityStore.getLogCategory(),
                                "Found uri " + objURI
                                    + " corresponding to deleted object name "
                                    + nodeName.toString(), null);
                        }
                        /*
                         * we do not remove non-entity objects
                         */
                        notification = new DeleteEntityNotificationImpl(mEntityStore,
                            objURI);
                    }
                    else if (repoEvent.getType() == RepoEvent.NODE_RENAMED) {
                        // A rename is not filtered by node kind. Both the new and the old name are
                        // turned into URIs, with __Reserved removed from each if present.
                        GlobalName oldName = repoEvent.getOldName();
                        notification =
                        	new RenameNotificationImpl(
                        		getEntityURI(nodeName),
                        		getEntityURI(oldName));                    	
                    }

                    if (notification != null) {

                        if (mEntityStore.getLogger().isRoleActive("debugRole")) {
                            mEntityStore.getLogger().debug(
                                "debugRole",
                                mEntityStore.getLogCategory(),
                                notification.toString(), null);
                        }

                        // Notifications are kept in the order of their events within the commit.
                        notifications.add(notification);
                    }
                } catch (Exception e) {
                    getLogger().debug(
                        "errorRole",
                        mEntityStore.getLogCategory(),
                        "On Commit Event discarding mini-event due to exception:"
                            + Logger.getExceptionStackTrace(e), null);

                }
            }

            // transactionID stays null only when the loop ran no iteration, which means the batch
            // was empty. In that case no transaction notification is sent.
            if (transactionID == null) {
                getLogger().debug(
                    "errorRole",
                    mEntityStore.getLogCategory(),
                    "Ignoring notification - Missing actor (transaction ID)",
                    null);
                return;
            }

            /*
             * we have a transaction ID and a user context, it's time to create the TNs
             */

            String userName =
                EntityLockedException.getDisplayName(transactionID);

            if (getLogger().isRoleActive("debugRole")) {
                getLogger().debug(
                    "debugRole",
                    mEntityStore.getLogCategory(),
                    "Found transactionID " + transactionID + " for user "
                        + userName + " for commitNum " + commitNumber, null);
            }

            // The user context is built from the display name derived from the transaction ID. The
            // boolean argument tells whether a transaction notification is already known for this
            // ID through getTransactionNotification.
            TransactionNotification tn =
                new TransactionNotificationImpl(
                    transactionID,
                    new UserContext(
                        userName),
                    getTransactionNotification(transactionID) != null,
                    EntityStoreManager
                        .getReadOnlyEntityDomain(mEntityStore));

            // The commit number is set before the notification is passed on, so that code reading
            // it, such as releaseWaitingThread, sees the batch's commit number.
            tn.setCommitNumber(commitNumber);
            tn.addAll(notifications);

            // The notification is dispatched on the CommitNotifyThread. Batches therefore reach
            // listeners one at a time, in the order the repository delivered them.
            onTransactionNotification(tn);
        } catch (Exception e) {
            // Any exception outside the per-event handling drops the whole batch after logging.
            // The dispatch thread keeps running and takes the next batch.
            getLogger().debug(
                "errorRole",
                mEntityStore.getLogCategory(),
                "On Commit Event got exception:"
                    + Logger.getExceptionStackTrace(e), null);

        } finally {
        	if( instrument != null ) {
        		instrument.stop();
        	}
            if (getLogger().isRoleActive("debugRole")) {
                getLogger().debug(
                    "debugRole",
                    mEntityStore.getLogCategory(),
                    "END onCommitEvent: " + events.length, null);
            }
        }

    }

    /**
     * check if this is a content node and therefore the indicator of an entity.
     * 
     * @param nodeName
     *            the name of the last node
     * @return whether or not this is an entity content node (__Reserved node)
     */
    public boolean isEntityContent(GlobalName nodeName) {
        // The code treats depth() as the number of entries returned by getPathArray(), so depth -
        // 1 indexes the last path entry.
        int nodeNameDepth = nodeName.depth();
        // A content node needs at least a type level and an entity level below the domain. For a
        // domain at depth 2, /R/D/Address/__Reserved has a difference of 2 and passes this check,
        // while /R/D/__Reserved, with a difference of 1, is rejected.
        if (nodeNameDepth - ((TibRepoEntityStore) mEntityStore)
            .getDomainDirName().depth() < 2)
            return false;
        String[] paths = nodeName.getPathArray();
        return paths[nodeNameDepth - 1].equals("__Reserved");
    }

    /**
     * check if this is an entity directory.
     * 
     * @param nodeName
     *            the name of the last node
     * @return whether or not this is an entity directory
     */
    public boolean isEntityDirectory(GlobalName nodeName) {

        // Only the parity of the depth below the domain directory is tested. Depths of 2, 4, 6 and
        // so on below it all count as entity directories, and so does the domain directory itself,
        // at 0.
        return ((nodeName.depth() - ((TibRepoEntityStore) mEntityStore)
            .getDomainDirName().depth()) % 2 == 0);
    }

    /**
     * check if this is a type directory global name, similar to pof:/Address/.
     * 
     * @param nodeName
     *            the name of the last node
     * @return whether or not this is an entity type directory
     */
    public boolean isEntityTypeDirectory(GlobalName nodeName) {
        // Without this step, a content node under a type directory would have the same parity as
        // the type directory and would be wrongly skipped as one.
        nodeName = stripReserved(nodeName);
        return ((nodeName.depth() - ((TibRepoEntityStore) mEntityStore)
            .getDomainDirName().depth()) % 2 == 1);
    }

    /**
     * Returns the name unchanged unless its last entry is __Reserved. In that case the name is
     * rebuilt from the remaining entries as an absolute path.
     */
    private GlobalName stripReserved(GlobalName nodeName) {
        int nodeNameDepth = nodeName.depth();
        String[] nodeNamePaths = nodeName.getPathArray();

        String cleanPathName;
        /* for an entity content node ending in /__Reserved */
        if (nodeNamePaths[nodeNameDepth - 1].equals("__Reserved")) {
            /*
             * get rid of __Reserved
             */
            StringBuffer sb = new StringBuffer();
            // The leading slash keeps the rebuilt name absolute. For example, entries R, D,
            // Address, a1, __Reserved give "/R/D/Address/a1".
            sb.append('/');
            for (int i = 0; i < nodeNameDepth - 1; i++) {
                sb.append(nodeNamePaths[i]);
                // A slash goes only between entries, so the result has no trailing slash. A
                // one-entry name such as /__Reserved becomes just "/".
                if (i + 1 < nodeNameDepth - 1) {
                    sb.append('/');
                }
            }
            cleanPathName = sb.toString();
            return new GlobalName(cleanPathName);
        }
        return nodeName;
    }

    /**
     * get the uri of the last node
     * 
     * @param nodeName
     *            the name of the last node
     * @return the uri
     */
    public String getEntityURI(GlobalName nodeName)
    {
        /*
         * let's strip the last entry /__Reserved.
         */
        nodeName = stripReserved(nodeName);
        // The domain directory string is removed from the front by length alone. The node name
        // must therefore begin with it, which processCommitEvent checks before calling this
        // method.
        String domainName =
            ((TibRepoEntityStore) mEntityStore).getDomainDirName()
                .toString();
        String nE = nodeName.toString();
        // For example, node /R/D/Address/a1/__Reserved in domain /R/D becomes "pof:/Address/a1"
        // before being passed to UriFactory.getShortRelativeURI.
        return UriFactory.getShortRelativeURI("pof:"
            + nE.substring(domainName.length()));
    }

    /**
     * It implements the thread that dispatches events
     * 
     */
    final class CommitNotifyThread
        extends
        Thread {
        /**
         * A FIFO of RepoEvent arrays. Its own monitor guards every access and carries the wake-up
         * signal between add and run.
         */
        Vector queue = new Vector();

        /**
         * Runs on the repository's callback thread and returns as soon as the batch is queued.
         */
        void add(RepoEvent[] events) {
            synchronized (queue) {
                queue.add(events);
                // A single notify is enough because only one thread ever waits on this queue.
                queue.notify();
            }
        }

        /**
         * {@inheritDoc}
         */
        public void run() {
            // Holds at most one dequeued batch. It is reset to null after processing so that a
            // wake-up with nothing queued does not process the same batch again.
            RepoEvent[] events = null;
            while (true) {
                synchronized (queue) {
                    // Checked under the queue lock, the same lock finalize holds when it clears
                    // alive and notifies. A thread that has not yet started waiting still sees the
                    // new value here.
                    if (!alive) {
                        break;
                    }
                    if (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (Exception ex) {
                        }
                    }
                    // The queue is checked again after waking, since the wake may come from
                    // finalize or a spurious return with nothing queued. In that case events stays
                    // null and the loop goes around again.
                    if (alive && !queue.isEmpty()) {
                        events = (RepoEvent[]) queue.elementAt(0);
                        queue.removeElementAt(0);
                    }
                }
                // Processing runs outside the queue lock, so onCommitEvent can keep queueing
                // batches while a long batch is handled.
                if (alive && events != null) {
                    processCommitEvent(events);
                    events = null;
                }
            }
        }
    }

    /**
     * Method used to provide more specific TIBCO Object Repository client information for
     * debugging
     */
    public String toString() {
        // If the store has no repository client, only the inherited text is returned. Otherwise
        // the client's user ID and this class's class loader are added to it.
        RepoClient rc = ((TibRepoEntityStore) mEntityStore).mRepoClient;
        if (rc == null)
            return super.toString();
        return super.toString() + " repoclient " + rc.getUserId()
            + " classLoader: " + this.getClass().getClassLoader();
    }

    /**
     * The wait has two stages. First the repository client must report the commit within the
     * timeout. Then this listener must have processed a notification with an equal or later commit
     * number. A negative timeout makes the second stage wait without limit, and the elapsed time
     * of both stages is measured from firstChance, so the repository wait uses up part of the
     * budget.
     */
    public boolean waitForNotificationOfCommit(
        int commitNumber,
        int timeout,
        EntityDomain domain) {
        // Commit number 0 means there is nothing to wait for, so true is returned without
        // contacting the repository.
        if (commitNumber == 0)
            return true;

        long firstChance = System.currentTimeMillis();

        // Without a repository client, neither stage can succeed, so false is returned.
        RepoClient rc = ((TibRepoEntityStore) mEntityStore).mRepoClient;
        if (null == rc)
            return false;

        boolean foundNotification = false;

        TimeTracker instrument = null;
        TimeInstrument ti =
            InstrumentCollectionFactory.getInstrumentCollection()
                .getTimeInstrument(
                    "INTERVAL_WAIT_FOR_COMMIT_FOR_REPOCLIENT");
        try {
            // The instrument is tagged with the domain name and commit number, for example "D:57",
            // and stopped in the finally block even if waitForCommit throws.
            instrument = ti.start(domain.getName() + ":" + commitNumber);

            if (getLogger().isRoleActive("debugRole")) {
                getLogger().debug(
                    "debugRole",
                    mEntityStore.getLogCategory(),
                    "Waiting for notification of commit " + commitNumber
                        + " on RepoClient " + rc.getUserId(), null);
            }

            /* do first the blocking REPO commit notification */
            foundNotification = rc.waitForCommit(commitNumber, timeout);

            /* now block | timeout on the POF commit number and state change */

        } finally {
            if (instrument != null) {
                instrument.stop();
            }
            if (getLogger().isRoleActive("debugRole")) {
                if (foundNotification) {
                    getLogger().debug(
                        "debugRole",
                        mEntityStore.getLogCategory(),
                        "Found notification of commit " + commitNumber
                            + " on RepoClient " + rc.getUserId(), null);
                } else {
                    getLogger().debug(
                        "debugRole",
                        mEntityStore.getLogCategory(),
                        "Failed to find notification of commit " + commitNumber
                            + " on RepoClient " + rc.getUserId(), null);
                }
            }
        }

        // The POF stage is reached only if the repository stage saw the commit. A repository
        // timeout returns false here, without checking lastCommitNumber.
        if (!foundNotification) {
            return false;
        }

        long lastChanceMinusFirst = 0;

        TimeInstrument waitInstrument =
            InstrumentCollectionFactory
                .getInstrumentCollection()
                .getTimeInstrument(
                    "INTERVAL_WAIT_FOR_COMMIT_FOR_POF_CACHE_UPDATE");
        try {
            instrument = waitInstrument.start(domain.getName() + ":" + commitNumber);

            // The loop ends when finalize clears alive. Both finalize and releaseWaitingThread
            // call notifyAll on this object, so a blocked caller wakes up to recheck alive and its
            // commit number.
            while (alive) {
                long now = System.currentTimeMillis();

                // This is checked on every pass. For example, with timeout 5000 and 1200 ms used
                // by the repository stage, the first wait is for 3800 ms. After a notifyAll for an
                // earlier commit at 2000 ms elapsed, the next wait is for 3000 ms.
                if (timeout >= 0
                    && (now - firstChance > timeout)) {
                    return false;
                }

                synchronized (this) {
                    // A value of 0 only adds a warning log. The caller still compares and waits as
                    // normal.
                    if (lastCommitNumber == 0) {
                        /* no POF commit notification received yet */
                        mEntityStore
                            .getLogger()
                            .debug(
                                "warnRole",
                                mEntityStore.getLogCategory(),
                                "Ignoring wait for commit number "
                                    + commitNumber
                                    + " since listener has just been started and the notification may have arrived already.",
                                null);
                    }

                    // The comparison is at least, not exactly equal, so a notification for a later
                    // commit also releases a caller waiting for an earlier one.
                    if (lastCommitNumber >= commitNumber) {
                        return true;
                    }
                    try {
                        if (timeout >= 0) {
                            lastChanceMinusFirst = now - firstChance;
                            // waitFor is never negative here because the check above returned
                            // false once the elapsed time exceeded the timeout. When elapsed
                            // equals the timeout exactly, waitFor is 0, so at least 1 ms is
                            // waited, since Object.wait(0) waits with no limit until notified.
                            long waitFor = timeout - lastChanceMinusFirst;
                            if (mEntityStore.getLogger().isRoleActive(
                                "debugRole")) {
                                mEntityStore.getLogger().debug(
                                    "debugRole",
                                    mEntityStore.getLogCategory(),
                                    "Waiting " + waitFor
                                        + " milliseconds for POF notification of commit number "
                                        + commitNumber, null);
                            }
                            this.wait(Math.max(waitFor, 1L));
                        } else {
                            if (mEntityStore.getLogger().isRoleActive(
                                "debugRole")) {
                                mEntityStore.getLogger().debug(
                                    "debugRole",
                                    mEntityStore.getLogCategory(),
                                    "Waiting indefinitely for POF notification of commit number "
                                        + commitNumber, null);
                            }
                            // This is the unbounded case for a negative timeout. Only a notifyAll
                            // from releaseWaitingThread or finalize, or an interrupt, ends this
                            // wait.
                            this.wait();
                        }
                    } catch (InterruptedException ie) {
                    }
                }
            }
            /*
             * the wait was aborted because the listener was destroyed; report failure.
             */
            if (mEntityStore.getLogger().isRoleActive("debugRole")) {
                mEntityStore.getLogger().debug(
                    "debugRole",
                    mEntityStore.getLogCategory(),
                    "Terminated wait for commit " + commitNumber
                        + " when domain was destroyed", null);
            }
            // Reached only when alive became false, which reports failure to a caller whose commit
            // was never confirmed before shutdown.
            return false;
        } finally {
            if (instrument != null) {
                instrument.stop();
            }
        }
    }
}
