// Stand-in for the monitoring console library (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.jshma.plugin;

/** The console could not reach an agent or complete a call. */
public class HawkConsoleException extends Exception {
    public HawkConsoleException(String message) {
        super(message);
    }
}
