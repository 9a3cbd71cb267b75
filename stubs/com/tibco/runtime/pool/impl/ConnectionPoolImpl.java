/*
 * Stand-in (stubs/) for the maker's connection-pool library: a bounded pool over a ConnectionFactory.
 * Idle connections older than the expiry interval are closed (down to the minimum size), those idle
 * longer than the ping interval are tested before reuse, a full pool waits up to the wait timeout, and
 * a server that failed stays "down" for the reconnect interval, its refusals carrying the failure.
 */
package com.tibco.runtime.pool.impl;

import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.Connection;
import com.tibco.runtime.pool.ConnectionFactory;
import com.tibco.runtime.pool.ConnectionPool;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.sdk.tools.MTrace;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

public class ConnectionPoolImpl implements ConnectionPool, ConnectionPoolSetting {

    private static final String CATEGORY = "ConnectionPool";

    private String mName;
    private ConnectionFactory mFactory;
    private MTrace mLogger;
    private int mMinSize = 0;
    private int mMaxSize = 100;
    private long mExpiryInterval = 0;
    private long mReconnectInterval = 0;
    private long mPingInterval = 0;
    private long mWaitTimeout = 0;

    private final ArrayDeque<Idle> mIdle = new ArrayDeque<>();
    private final Set<Connection> mInUse = Collections.newSetFromMap(new IdentityHashMap<>());
    private int mOpening = 0;
    private long mServerDownSince = -1;
    private Throwable mServerDownCause;

    private static final class Idle {
        final Connection conn;
        final long since;

        Idle(Connection conn, long since) {
            this.conn = conn;
            this.since = since;
        }
    }

    public Connection getConnection() throws AllocationException, ServerNotAvailableException {
        return getConnection(mWaitTimeout);
    }

    public Connection getConnectionWithRetry(int numRetry, int connWaitMillis, int retryWaitMillis)
            throws AllocationException, ServerNotAvailableException {
        RuntimeException last = null;
        for (int i = 0; i < Math.max(1, numRetry); i++) {
            if (i > 0) {
                sleep(retryWaitMillis);
            }
            try {
                return getConnection(connWaitMillis);
            } catch (ServerNotAvailableException | AllocationException e) {
                last = e;
                debug("retry " + (i + 1) + " of " + numRetry + ": " + e.getMessage());
            }
        }
        throw last;
    }

    private Connection getConnection(long waitMillis) {
        long deadline = System.currentTimeMillis() + Math.max(0, waitMillis);
        while (true) {
            Connection stale = null;
            synchronized (this) {
                long now = System.currentTimeMillis();
                if (mServerDownSince >= 0 && now - mServerDownSince < mReconnectInterval) {
                    throw new ServerNotAvailableException("Server of pool " + mName + " is down"
                            + (mServerDownCause != null ? ": " + mServerDownCause.getMessage() : ""), mServerDownCause);
                }
                expireIdle(now);
                Idle idle = mIdle.pollFirst();
                if (idle != null) {
                    mInUse.add(idle.conn);
                    if (mPingInterval <= 0 || now - idle.since < mPingInterval) {
                        return idle.conn;
                    }
                    stale = idle.conn;
                } else if (mInUse.size() + mOpening < mMaxSize) {
                    mOpening++; // a place is kept while the factory connects
                } else {
                    long left = deadline - now;
                    if (left <= 0) {
                        throw new AllocationException(mFactory,
                                new Exception("Pool " + mName + " has no free connection (max " + mMaxSize + ")"));
                    }
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new AllocationException(mFactory, e);
                    }
                    continue;
                }
            }
            if (stale != null) {
                try {
                    stale.test();
                    return stale;
                } catch (RuntimeException e) {
                    debug("idle connection failed its test: " + e.getMessage());
                    removeConnection(stale);
                    continue;
                }
            }
            return open();
        }
    }

    private Connection open() {
        Connection conn = null;
        try {
            conn = mFactory.allocate();
            return conn;
        } catch (ServerNotAvailableException e) {
            synchronized (this) {
                mServerDownSince = System.currentTimeMillis();
                mServerDownCause = e;
            }
            throw e;
        } finally {
            synchronized (this) {
                mOpening--;
                if (conn != null) {
                    mInUse.add(conn);
                    mServerDownSince = -1;
                }
                notifyAll();
            }
        }
    }

    private void expireIdle(long now) {
        if (mExpiryInterval <= 0) {
            return;
        }
        for (Iterator<Idle> it = mIdle.iterator(); it.hasNext();) {
            Idle idle = it.next();
            if (mIdle.size() + mInUse.size() > mMinSize && now - idle.since >= mExpiryInterval) {
                it.remove();
                mFactory.destroy(idle.conn);
            }
        }
    }

    public void returnObject(Object connection) {
        Connection conn = (Connection) connection;
        synchronized (this) {
            if (mInUse.remove(conn)) {
                mIdle.addFirst(new Idle(conn, System.currentTimeMillis()));
                notifyAll();
                return;
            }
        }
        // not ours (any more): it was removed after an error, so close it
        if (conn != null && mFactory != null) {
            mFactory.destroy(conn);
        }
    }

    public void removeConnection(Object connection) {
        Connection conn = (Connection) connection;
        synchronized (this) {
            mInUse.remove(conn);
            mIdle.removeIf(i -> i.conn == conn);
            notifyAll();
        }
        if (conn != null) {
            mFactory.destroy(conn);
        }
    }

    public void markServerDownIfRequired(Throwable error, Object connection) {
        Connection conn = (Connection) connection;
        if (conn == null) {
            return;
        }
        try {
            conn.test();
            return;
        } catch (RuntimeException e) {
            debug("server of pool " + mName + " marked down after: " + error);
        }
        ArrayDeque<Idle> idle;
        synchronized (this) {
            mServerDownSince = System.currentTimeMillis();
            mServerDownCause = error;
            mInUse.remove(conn);
            idle = new ArrayDeque<>(mIdle);
            mIdle.clear();
            notifyAll();
        }
        mFactory.destroy(conn);
        for (Idle i : idle) {
            mFactory.destroy(i.conn);
        }
    }

    private void debug(String msg) {
        if (mLogger != null) {
            mLogger.debug("debugRole", CATEGORY, msg, null);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(Math.max(0, millis));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void setName(String name) {
        mName = name;
    }

    public ConnectionFactory getConnectionFactory() {
        return mFactory;
    }

    public void setConnectionFactory(ConnectionFactory factory) {
        mFactory = factory;
    }

    public int getMinSize() {
        return mMinSize;
    }

    public void setMinSize(int size) {
        mMinSize = size;
    }

    public int getMaxSize() {
        return mMaxSize;
    }

    public void setMaxSize(int size) {
        mMaxSize = size;
    }

    public long getExpiryInterval() {
        return mExpiryInterval;
    }

    public void setExpiryInterval(long millis) {
        mExpiryInterval = millis;
    }

    public long getServerReconnectInterval() {
        return mReconnectInterval;
    }

    public void setServerReconnectInterval(long millis) {
        mReconnectInterval = millis;
    }

    public long getServerPingInterval() {
        return mPingInterval;
    }

    public void setServerPingInterval(long millis) {
        mPingInterval = millis;
    }

    public long getDefaultWaitTimeoutInterval() {
        return mWaitTimeout;
    }

    public void setDefaultWaitTimeoutInterval(long millis) {
        mWaitTimeout = millis;
    }

    public void setLogger(MTrace logger) {
        mLogger = logger;
    }

    /** Closes the idle connections; connections still handed out are closed when given back. */
    public void finalize() {
        ArrayDeque<Idle> idle;
        synchronized (this) {
            idle = new ArrayDeque<>(mIdle);
            mIdle.clear();
            mInUse.clear();
        }
        for (Idle i : idle) {
            mFactory.destroy(i.conn);
        }
    }
}
