// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

/**
 * Distributed queue member: listeners on this transport share each message with the other
 * members of the same queue name, so every message reaches exactly one member.
 */
public class TibrvCmQueueTransport extends TibrvCmTransport {
    private final int workerWeight;
    private final int workerTasks;
    private double completeTime;

    public TibrvCmQueueTransport(TibrvRvdTransport transport, String queueName) throws TibrvException {
        this(transport, queueName, 1, 1, 1, 1.0, 3.5);
    }

    /**
     * The scheduler arguments are dropped in this stub; the real library uses them to choose which
     * member acts as the queue's scheduler.
     */
    public TibrvCmQueueTransport(TibrvRvdTransport transport, String queueName, int workerWeight,
            int workerTasks, int schedulerWeight, double schedulerHeartbeat, double schedulerActivation)
            throws TibrvException {
        super(transport, checkName(queueName), false, null, false);
        this.workerWeight = workerWeight;
        this.workerTasks = workerTasks;
    }

    private static String checkName(String queueName) throws TibrvException {
        if (queueName == null || queueName.isEmpty()) {
            throw new TibrvException("a distributed queue needs a name", TibrvException.INVALID_ARG);
        }
        return queueName;
    }

    @Override
    Sub subscribe(String subject, String group, TibrvListener listener, java.util.function.Consumer<TibrvMsg> direct)
            throws TibrvException {
        return super.subscribe(subject, listener == null ? group : "cmq:" + name, listener, direct);
    }

    public int getWorkerWeight() {
        return workerWeight;
    }

    public int getWorkerTasks() {
        return workerTasks;
    }

    public double getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(double completeTime) throws TibrvException {
        this.completeTime = completeTime;
    }

    /**
     * The limit is ignored here, while the real library caps the scheduler's task backlog with it.
     */
    public void setTaskBacklogLimitInBytes(int limit) throws TibrvException {
        check();
    }

    public void setTaskBacklogLimitInMessages(int limit) throws TibrvException {
        check();
    }
}
