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
            String nw, String dmn, int workers, int warnTime2, int timeLimit22,
            int weight, int tasks) {
        // This constructor skips the CM name check of the full CmTransport constructor, so cmName
        // stays null.
        super(name, svc, nw, dmn);

        this.queueName = queueName;
        this.workers = workers;
        // Warn time and time limit arrive in milliseconds and are stored in seconds.
        this.warnTime = SdkUtil.toSeconds(warnTime2);
        this.timeLimit2 = SdkUtil.toSeconds(timeLimit22);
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
     * getCompleteTime2
     * 
     * @return the complete time of the queue transport
     */
    public double getCompleteTime2() {

        // These accessors cast the active transport and so need initialize to have run on this
        // object first.
        return ((TibrvCmQueueTransport) getTransport()).getCompleteTime();
    }

    /**
     * getWorkerWeight2
     * 
     * @return the worker weight of the queue transport
     */
    public int getWorkerWeight2() {

        return ((TibrvCmQueueTransport) getTransport()).getWorkerWeight();
    }

    /**
     * getWorkerTasks2
     * 
     * @return the worker tasks of the queue transport
     */
    public int getWorkerTasks2() {

        return ((TibrvCmQueueTransport) getTransport()).getWorkerTasks();
    }

    public void setCompleteTime2(double completeTime) throws TibrvException {
        ((TibrvCmQueueTransport) getTransport()).setCompleteTime(completeTime);

    }

    @Override
    protected TibrvTransport createTransport() throws TibrvException {
        rvdTransport = createRvdTransport();
        // A missing or blank queue name falls back to a fixed default name, which is also written
        // back to the field.
        if (queueName == null || queueName.trim().length() == 0) {
            queueName = "DefaultCmqName";
        }
        return new TibrvCmQueueTransport(rvdTransport, queueName, weight,
                tasks, workers, warnTime, timeLimit2);
    }

    /**
     * setTaskBacklogLimitInBytes2
     * 
     * @param limit
     * @throws MException
     */
    public void setTaskBacklogLimitInBytes2(int limit) throws MException {
        try {
            ((TibrvCmQueueTransport) getTransport())
                    .setTaskBacklogLimitInBytes(limit);
        }
        catch (TibrvException e1) {
            // Library failures are wrapped in an MException with the SDK error code.
            throw new MException("AESDKJ-0407", e1);
        }
    }

    /**
     * setTaskBacklogLimitInMessages2
     * 
     * @param limit
     * @throws MException
     */
    public void setTaskBacklogLimitInMessages2(int limit) throws MException {
        try {
            ((TibrvCmQueueTransport) getTransport())
                    .setTaskBacklogLimitInMessages(limit);
        }
        catch (TibrvException e1) {
            throw new MException("AESDKJ-0407", e1);
        }
    }

}
