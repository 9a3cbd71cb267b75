// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

/** Certified delivery attributes of a message: sender name, sequence number and time limit. */
public final class TibrvCmMsg {
    private TibrvCmMsg() {
    }

    /** Name of the certified transport that sent msg, or null for a plain message. */
    public static String getSender(TibrvMsg msg) throws TibrvException {
        return msg.cmSender;
    }

    /** Sequence number given by the certified sender, or 0. */
    public static long getSequence(TibrvMsg msg) throws TibrvException {
        return msg.cmSequence;
    }

    public static void setTimeLimit(TibrvMsg msg, double timeLimit) throws TibrvException {
        if (timeLimit < 0) {
            throw new TibrvException("negative time limit", TibrvException.INVALID_ARG);
        }
        msg.cmTimeLimit = timeLimit;
    }
}
