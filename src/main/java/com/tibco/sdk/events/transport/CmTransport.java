/*
 * Builds a certified messaging transport over an rvd transport made from the session's service,
 * network and daemon. The full constructor stores the CM name, ledger options, reliability,
 * default time limit and sync settings. createTransport, reached through the parent's initialize,
 * wraps the rvd transport in a TibrvCmTransport and may start a ledger-syncing thread.
 * releaseTransports stops that thread before destroying the transports.
 */
package com.tibco.sdk.events.transport;

import com.tibco.sdk.MRuntimeException;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

/**
 * Transport for certified messaging sessions, built on top of an rvd
 * transport.
 */
public class CmTransport extends RvaTransport {

    /* values for initiating a Cm Session */
    String cmName = null;
    String ledgerFile = null;
    boolean implicitSync = true;
    long syncIntervalMs = 0;
    Thread syncThread = null; // not null when running
    boolean reliable = true;
    double timeLimit = 0;
    String ledgerPath = null;

    /**
     * Constructor used by subclasses.
     */
    protected CmTransport(String name, String svc, String nw, String dmn) {
        // Skips the CM name check and leaves cmName null; CmQueueTransport overrides
        // createTransport, so that name is not passed to TibrvCmTransport there.
        super(name, svc, nw, dmn);
    }

    /**
     * full constructor
     * 
     * @throws MRuntimeException
     *             if the CM name is null or empty
     */
    public CmTransport(String name, String cmname, String svc, String nw,
            String dmn, String ledgerfile, boolean reliable, int timeLimitms,
            String ledgerpath, boolean implicitSync, long syncIntervalms) {
        super(name, svc, nw, dmn);
        // Uses the same error code as the base class's session name check; a name of only spaces
        // passes.
        if (null == cmname || cmname.equals("")) {
            throw new MRuntimeException("AESDKJ-0409", "CM name");
        }
        if (cmname != null && cmname.length() > 0) {
            this.cmName = cmname;
        }
        if (ledgerfile != null && ledgerfile.length() > 0) {
            this.ledgerFile = ledgerfile;
        }
        this.reliable = reliable;
        // Converted by SdkUtil.toSecondsOr with 0d as the fallback, then applied in
        // createTransport through setDefaultTimeLimit.
        this.timeLimit = SdkUtil.toSecondsOr(timeLimitms, 0d);
        if (ledgerpath != null && ledgerpath.length() > 0) {
            this.ledgerPath = ledgerpath;
        }
        this.implicitSync = implicitSync;
        this.syncIntervalMs = syncIntervalms;
    }

    /**
     * getLedgerFile
     * 
     * @return ledgerFile
     */
    public String getLedgerFile() {
        return ledgerFile;
    }

    /**
     * isReliable
     * 
     * @return reliable
     */
    public boolean isReliable() {
        return reliable;
    }

    /**
     * getTimeLimit
     * 
     * @return timeLimit
     */
    public double getTimeLimit() {
        return timeLimit;
    }

    /**
     * getLedgerPath
     * 
     * @return ledgerPath
     */
    public String getLedgerPath() {
        return ledgerPath;
    }

    /**
     * isImplicitSync
     * 
     * @return implicitSync
     */
    public boolean isImplicitSync() {
        return implicitSync;
    }

    /**
     * getCmName
     * 
     * @return cmName
     */
    public String getCmName() {
        return cmName;
    }

    /**
     * createRvdTransport
     * 
     * @return TibrvRvdTransport
     * @throws TibrvException
     */
    protected TibrvRvdTransport createRvdTransport() throws TibrvException {
        // Follows the same ticket rule as the rvd branch of RvaTransport.createTransport.
        if (MRvSession.getEmbeddedTicket() != null) {
            return new TibrvRvdTransport(service, network, daemon,
                    MRvSession.getEmbeddedTicket());
        }
        return new TibrvRvdTransport(service, network, daemon);
    }

    @Override
    public void releaseTransports() {
        // The interrupt ends the syncer through its InterruptedException branch, whether it is
        // asleep or about to sleep, before super destroys the CM transport it syncs.
        if (syncThread != null) {
            syncThread.interrupt();
        }
        syncThread = null;
        super.releaseTransports();
    }

    @Override
    protected TibrvTransport createTransport() throws TibrvException {
        rvdTransport = createRvdTransport();
        TibrvCmTransport cmt = null;
        // A ledger path selects the six-argument constructor; otherwise the five-argument form is
        // used, with ledgerFile possibly null.
        if (ledgerPath != null) {
            cmt = new TibrvCmTransport(rvdTransport, cmName, reliable,
                    ledgerFile, implicitSync, ledgerPath);
        } else if (ledgerFile != null) {
            cmt = new TibrvCmTransport(rvdTransport, cmName, reliable,
                    ledgerFile, implicitSync);
        } else {
            cmt = new TibrvCmTransport(rvdTransport, cmName, reliable,
                    ledgerFile, implicitSync);
        }
        // For example, implicitSync false with an interval of 5000 starts a thread that calls
        // syncLedger and then sleeps 5000 ms; implicitSync true or an interval of 0 starts none.
        if ((implicitSync == false) && (syncIntervalMs > 0)) {
            syncThread = new Thread(new LedgerSyncer(cmt, syncIntervalMs));
            syncThread.start();
        }
        cmt.setDefaultTimeLimit(timeLimit);
        return cmt;
    }

    /**
     * Syncs the ledger at a fixed interval until interrupted or until the
     * sync fails.
     */
    class LedgerSyncer implements Runnable {

        TibrvCmTransport transport = null;
        long intervalMs = 0;
        boolean running = true;

        LedgerSyncer(TibrvCmTransport transport, long intervalMs) {
            this.transport = transport;
            this.intervalMs = intervalMs;
        }

        @Override
        public void run() {
            // A failed syncLedger or an interrupt clears running and ends the thread for good;
            // nothing restarts it.
            while (running == true) {
                try {
                    transport.syncLedger();
                    Thread.currentThread().sleep(intervalMs);
                }
                catch (TibrvException te) {
                    running = false;
                }
                catch (InterruptedException ie) {
                    running = false;
                }
            }
        }
    }
}
