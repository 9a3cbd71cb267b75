/*
 * Configures a certified-messaging distributed queue member. The constructor stores the queue
 * name, workers, weight, tasks and the warn and limit times converted by SdkUtil.toSeconds.
 * createTransport wraps a new rvd transport in a TibrvCmQueueTransport. The complete-time, worker
 * and backlog accessors cast getTransport() to that type and work on the live transport, so they
 * need initialize to have run first.
 */
package com.tibco.sdk.events.transport;

import com.tibco.sdk.MException;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.tibrv.TibrvCmQueueTransport;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvTransport;

public class CmQueueTransport extends CmTransport {

    String queueName = null;
    int workers = 1;
    double warnTime = 1.0;
    double timeLimit2 = 3.5;
    int weight = 1;
    int tasks = 1;

    public CmQueueTransport(String name, String queueName, String svc,
            String nw, String dmn, int workers, int warnTimeMillis, int timeLimitMillis,
            int weight, int tasks) {
        super(name, svc, nw, dmn);

        this.queueName = queueName;
        this.workers = workers;
        this.warnTime = SdkUtil.toSeconds(warnTimeMillis);
        this.timeLimit2 = SdkUtil.toSeconds(timeLimitMillis);
        this.weight = weight;
        this.tasks = tasks;
    }

    /**
     * getWorkers
     * 
     * @return workers
     */
    public int getWorkers() {
        return workers;
    }

    /**
     * getWarnTime
     * 
     * @return warnTime
     */
    public double getWarnTime() {
        return warnTime;
    }

    /**
     * getTimeLimit2
     * 
     * @return timeLimit2
     */
    public double getTimeLimit2() {
        return timeLimit2;
    }

    /**
     * getQueueName
     * 
     * @return queueName
     */
    public String getQueueName() {
        return queueName;
    }

    /**
     * getCompleteTime
     * 
     * @return the complete time of the queue transport
     */
    public double getCompleteTime() {

        return ((TibrvCmQueueTransport) getTransport()).getCompleteTime();
    }

    /**
     * getWorkerWeight
     * 
     * @return the worker weight of the queue transport
     */
    public int getWorkerWeight() {

        return ((TibrvCmQueueTransport) getTransport()).getWorkerWeight();
    }

    /**
     * getWorkerTasks
     * 
     * @return the worker tasks of the queue transport
     */
    public int getWorkerTasks() {

        return ((TibrvCmQueueTransport) getTransport()).getWorkerTasks();
    }

    public void setCompleteTime(double completeTime) throws TibrvException {
        ((TibrvCmQueueTransport) getTransport()).setCompleteTime(completeTime);

    }

    @Override
    protected TibrvTransport createTransport() throws TibrvException {
        // Kept in the inherited field, so getActiveTransport returns the rvd transport and
        // releaseTransports destroys it along with the queue transport.
        rvdTransport = createRvdTransport();
        // A null or blank name falls back to a fixed default, and the field is updated so
        // getQueueName reports the name actually used.
        if (queueName == null || queueName.trim().length() == 0) {
            queueName = "DefaultCmqName";
        }
        // Library argument order is weight, tasks, workers, then warn and limit times; timeLimit2
        // is separate from the inherited timeLimit, which this override does not apply through
        // setDefaultTimeLimit.
        return new TibrvCmQueueTransport(rvdTransport, queueName, weight,
                tasks, workers, warnTime, timeLimit2);
    }

    /**
     * setTaskBacklogLimitInBytes
     * 
     * @param limit
     * @throws MException
     */
    public void setTaskBacklogLimitInBytes(int limit) throws MException {
        try {
            ((TibrvCmQueueTransport) getTransport())
                    .setTaskBacklogLimitInBytes(limit);
        }
        catch (TibrvException e) {
            // Wraps the library failure in the SDK's checked MException, using the code shared by
            // both backlog setters.
            throw new MException("AESDKJ-0407", e);
        }
    }

    /**
     * setTaskBacklogLimitInMessages
     * 
     * @param limit
     * @throws MException
     */
    public void setTaskBacklogLimitInMessages(int limit) throws MException {
        try {
            ((TibrvCmQueueTransport) getTransport())
                    .setTaskBacklogLimitInMessages(limit);
        }
        catch (TibrvException e) {
            throw new MException("AESDKJ-0407", e);
        }
    }

}
