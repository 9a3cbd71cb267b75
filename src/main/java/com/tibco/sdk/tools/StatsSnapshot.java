/*
 * Copies one ComponentRecord's counters into plain public fields and derives a call rate and
 * throughput from them, so the values can be read while the tracker keeps updating the record.
 * loadFrom does the copying and is used by the record constructor. merge folds a second snapshot
 * into this one, weighting averages by call or sample counts and keeping maxima. matches compares
 * every field exactly.
 */
package com.tibco.sdk.tools;

/**
 * A snapshot of the statistic captured for a particular component at a point in time.
 */
public class StatsSnapshot implements StatsSource {

    public static String totalReceivedKey = "TOTAL_RECEIVED";
    public static String totalSentKey = "TOTAL_SENT";
    public static String totalServersKey = "TOTAL_SERVERS";
    /**
     * Scales the per-millisecond call rate in loadFrom to a per-second rate.
     */
    public static int millisPerSecond = 1000;

    /**
     * Descriptive label for this snapshot
     */
    public String summaryLabel = "SUMMARY";
    /**
     * Component type code (0 when the type is unknown)
     */
    public int componentType = 0;
    /**
     * Number of times the traced method was invoked (e.g. number of RPC calls)
     */
    public int callCount;
    /**
     * Duration in milliseconds for the traced component of the process
     */
    public double durationMillis;
    /**
     * Average number of calls handled per second
     */
    public double ratePerSecond;
    /**
     * Average throughput per second (payload of message*ratePerSecond)
     */
    public double throughput;
    /**
     * Average of the recorded values
     */
    public double averageValue;
    /**
     * Maximum recorded value
     */
    public int maxValue;
    /**
     * Number of measurements made of duration
     */
    public int sampleCount;
    /**
     * Mean duration of the timed samples, in seconds
     */
    public double averageDuration;
    /**
     * Maximum duration of the timed samples, in seconds
     */
    public double maxDuration;

    /**
     * Construct an empty snapshot.
     */
    public StatsSnapshot() {
    }

    /**
     * Construct a snapshot using the information in the supplied component record.
     */
    public StatsSnapshot(ComponentRecord rec) {
        loadFrom(rec);
    }

    /**
     * Returns true only when every field is exactly equal. The label is compared with ==, so it
     * matches only when both snapshots hold the same String object, and the doubles are compared
     * without tolerance.
     */
    boolean matches(StatsSnapshot testSnapshot) {
        if (summaryLabel == testSnapshot.summaryLabel && componentType == testSnapshot.componentType &&
            callCount == testSnapshot.callCount &&
            durationMillis == testSnapshot.durationMillis &&
            ratePerSecond == testSnapshot.ratePerSecond &&
            throughput == testSnapshot.throughput &&
            averageValue == testSnapshot.averageValue &&
            maxValue == testSnapshot.maxValue &&
            sampleCount == testSnapshot.sampleCount &&
            averageDuration == testSnapshot.averageDuration &&
            maxDuration == testSnapshot.maxDuration)
            return true;
        return false;
    }

    /**
     * This method loads the values of the specified component record into this snapshot.
     * This allows the data from an ongoing profiling session to be recorded
     *  into this snapshot.
     */
    public void loadFrom(ComponentRecord rec) {
        // Only values are copied, so later changes to the record do not show in this snapshot
        // until loadFrom is called again.
        summaryLabel = rec.name;
        componentType = rec.componentType;
        callCount = rec.callCount;

        // use the end time, as we may be taking intermediate snapshots.  If end time is zero, then
        // this is a continuing session, so use the present moment as the end time.
        if (rec.endMillis == 0 || rec.endMillis <= rec.startMillis)
            durationMillis = (System.currentTimeMillis() - rec.startMillis);
        else
            durationMillis = rec.endMillis - rec.startMillis;

        // Rate, average value, throughput and max value are set only when there were calls over a
        // positive duration; otherwise they keep what they held before, which is zero for a new
        // snapshot. Example: 50 calls over 10000 ms give 50*1000/10000 = 5 calls per second, and
        // an average value of 200 then gives a throughput of 1000.
        if (callCount > 0 && durationMillis > 0) {
            ratePerSecond = (((double) callCount * millisPerSecond) / durationMillis);
            averageValue = rec.averageValue;
            throughput = averageValue * ratePerSecond;
            maxValue = rec.maxValue;
        }
        // Sample count is always copied, but the duration figures are copied only when at least
        // one timed sample exists.
        sampleCount = rec.sampleCount;
        if (sampleCount > 0) {
            averageDuration = rec.averageDuration;
            maxDuration = rec.maxDuration;
        }
    }

    /**
     * This method averages the records in this current snapshot and the one specified.
     */
    public void merge(StatsSnapshot other) {
        // Averages are weighted by each side's callCount, which is why callCount is replaced with
        // the total only after they are computed. Example: 10 calls at rate 2 merged with 30 calls
        // at rate 6 give (20+180)/40 = 5.
        int total = callCount + other.callCount;
        if (total > 0) {
            ratePerSecond = ((ratePerSecond*callCount)+(other.ratePerSecond*other.callCount)) / total;
            averageValue = ((averageValue*callCount)+(other.averageValue*other.callCount)) / total;
            // Throughput is recomputed from the merged rate and average rather than averaged
            // itself.
            throughput = ratePerSecond * averageValue;
            if (other.maxValue > maxValue) maxValue = other.maxValue;  // max value is conserved
            callCount = total;
            // for the duration, preserve the maximum number of millis
            if (other.durationMillis > durationMillis) durationMillis = other.durationMillis;
        }
        // Timed durations are merged the same way, weighted by sampleCount. When both counts are
        // zero nothing changes and sampleCount stays zero.
        total = sampleCount + other.sampleCount;
        if (total > 0) {
            averageDuration = ((averageDuration*sampleCount)+(other.averageDuration*other.sampleCount)) / total;
            if (other.maxDuration > maxDuration) maxDuration = other.maxDuration;  // max duration is conserved
        }
        sampleCount = total;
    }

}
