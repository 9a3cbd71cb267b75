// Stand-in for the monitoring agent's client library (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.talon;

/** A method call on an agent failed. */
public class MicroAgentException extends Exception {
    public MicroAgentException(String message) {
        super(message);
    }
}
