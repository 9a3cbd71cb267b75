/*
 * Runs a small adapter whose timer drives the whole run. Each tick, up to the round count,
 * publishes a numbered tree; in repository mode it also makes a blocking echo call, and the
 * subscriber counts the messages that come back. main pumps events until isDone holds, an outside
 * stop arrives or 30 seconds pass, then stops and exits with 0 or 1. The flags read across threads
 * are volatile because timer events, main's dispatch and onTermination can run on different
 * threads.
 */
package example.adapter;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.importexport.ImportFile;
import com.tibco.sdk.MApp;
import com.tibco.sdk.MAppProperties;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MDataEvent;
import com.tibco.sdk.events.MEvent;
import com.tibco.sdk.events.MEventListener;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.events.MTimer;
import com.tibco.sdk.events.MTimerEvent;
import com.tibco.sdk.rpc.MClientRequest;
import com.tibco.sdk.rpc.MOperationImpl;

import java.io.File;
import java.util.Properties;

/**
 * An example adapter. Every timer tick it publishes a numbered message on the bus, which its
 * subscriber receives; it stops after a few rounds, or earlier when the monitoring agent calls
 * its micro agent's <code>stopApplicationInstance</code>.
 *
 * <p>With a repository (<code>-system:repourl</code> and <code>-system:configurl</code>) the
 * session, publisher, subscriber, RPC server and client and timer come from the configuration the
 * repository holds, and each tick also calls the operation <code>echo</code> of the class
 * {@link #ECHO_CLASS}, described in the repository, which the adapter's own RPC server answers.
 * With <code>-thin</code> there is no repository, so no class metadata and no RPC: the adapter
 * builds its session, publisher, subscriber and timer itself, on the bus daemon given by
 * <code>-daemon</code> (default <code>tcp:7500</code>).
 */
public class ExampleAdapter extends MApp implements MEventListener {

    /**
     * In thin mode both the publisher and the subscriber use this subject, so the adapter receives
     * what it sends.
     */
    static final String SUBJECT = "example.data";
    /**
     * The client request and the Echo server both name this class and operation, so the call finds
     * its implementation.
     */
    static final String ECHO_CLASS = "/tibco/public/class/ae/example/Echo";

    /**
     * Picks the base application kind in the constructor and the branch taken in onInitialization.
     */
    private final boolean thin;
    /**
     * Only ticks numbered 1 to rounds publish; later ticks return at once.
     */
    private final int rounds;
    private MPublisher publisher;
    /**
     * Counts every timer event, including those after the last round.
     */
    private int ticks;
    /**
     * Incremented once per data event; isDone compares it with rounds.
     */
    private volatile int received;
    /**
     * Set only after tick number rounds has published and, in repository mode, has its reply.
     */
    private volatile boolean lastRound;
    /**
     * Any MException in onEvent sets this, which ends the wait loop and makes the exit code 1.
     */
    private volatile boolean failed;
    private volatile boolean stopped;
    /**
     * Written before stopped, so once main reads stopped as true the volatile ordering guarantees
     * it also sees this thread.
     */
    private volatile Thread stopper;

    public ExampleAdapter(MAppProperties props, boolean thin, int rounds) {
        super(props, thin ? THIN_APP : DEFAULT_APP);
        this.thin = thin;
        this.rounds = rounds;
    }

    @Override
    protected void onInitialization() throws MException {
        MSubscriber subscriber;
        if (thin) {
            // With no -daemon argument the session uses tcp:7500.
            String daemon = getAppParameters().getCmdlineArg("-daemon");
            MRvSession session = new MRvSession(this, "exampleSession", null, null,
                    daemon == null ? "tcp:7500" : daemon);
            // The session is activated before the publisher and subscriber are built on it.
            session.activate();
            publisher = new MPublisher(this, "examplePublisher", session, 1, SUBJECT, false);
            subscriber = new MSubscriber(this, "exampleSubscriber", session, 1, SUBJECT, 0);
            // Not kept in a field; it is fetched again from the component registry by name when it
            // is activated below.
            new MTimer(this, "exampleTimer", 300, true, this, false);
        } else {
            // In repository mode every component comes from the configuration, looked up by the
            // names used here.
            publisher = getComponentRegistry().getPublisher("examplePublisher");
            subscriber = getComponentRegistry().getSubscriber("exampleSubscriber");
            // Constructing Echo is enough to serve the operation; the instance is never stored.
            new Echo(this);
            getComponentRegistry().getTimer("exampleTimer").addListener(this);
        }
        subscriber.addListener(this);
        // Only the thin branch activates the subscriber and the timer in this method.
        if (thin) {
            subscriber.activate();
            getComponentRegistry().getTimer("exampleTimer").activate();
        }
        System.out.println("ExampleAdapter initialized (" + (thin ? "thin" : "repository") + ")");
    }

    @Override
    protected void onTermination() throws MException {
        stopper = Thread.currentThread();
        stopped = true;
        System.out.println("ExampleAdapter terminating after " + received + " messages");
    }

    /**
     * Timer events come on the timer's own thread, so the synchronous call there can wait for the
     * RPC server, which the main thread dispatches.
     */
    public void onEvent(MEvent event) {
        try {
            if (event instanceof MTimerEvent) {
                // With rounds 3, ticks 1 to 3 publish messages 1 to 3, and tick 4 and every later
                // one return here.
                int n = ++ticks;
                if (n > rounds) {
                    return;
                }
                // The data branch below reads this same text field back.
                MTree tree = new MTree("data");
                tree.append("text", "message " + n);
                publisher.send(tree);
                System.out.println("timer " + n + ": published message " + n);
                if (!thin) {
                    MClientRequest request = new MClientRequest(this, ECHO_CLASS, "echo",
                            "exampleRpcClient");
                    request.set("text", "request " + n);
                    // Blocks this timer thread until the reply arrives, which relies on main
                    // dispatching the RPC server.
                    request.syncInvoke();
                    System.out.println("rpc reply: " + request.getReply().getReturnValue());
                }
                // Set after the send and the RPC, so isDone cannot hold before the last round has
                // fully run.
                if (n == rounds) {
                    lastRound = true;
                }
            } else if (event instanceof MDataEvent) {
                MTree data = ((MDataEvent) event).getData();
                System.out.println("received: " + data.getValue("text"));
                received++;
            }
        } catch (MException e) {
            // A failure on either kind of event is printed and recorded rather than thrown out of
            // the listener.
            getTrace().stackTrace(e);
            failed = true;
        }
    }

    /**
     * The implementation of <code>echo</code> on the RPC server. The kit calls the method named
     * like the operation, with the request's parameters, and replies with its return value.
     * The server listens on <code>example.rpc.&gt;</code> and the client sends to
     * <code>example.rpc.echo</code>, so calls go over the bus rather than straight to this object.
     */
    public static class Echo extends MOperationImpl {
        Echo(MApp app) throws MException {
            super(app, ECHO_CLASS, "echo", "exampleRpcServer");
        }

        /**
         * For the text "request 2" this returns "echo: request 2".
         */
        public String echo(String text) {
            return "echo: " + text;
        }
    }

    public boolean isDone() {
        // With rounds 3 this holds once the third tick is done and three messages have arrived; a
        // failure makes it true at once.
        return failed || (lastRound && received >= rounds);
    }

    /**
     * Creates the local repository instance <code>datFile</code> and fills it from the import
     * file, unless the instance exists already.
     */
    static void prepareRepository(String datFile, String importFile) throws Exception {
        // The path is made absolute so getParent is not null for a bare file name.
        File dat = new File(datFile).getAbsoluteFile();
        // An existing instance is kept as it is, so later runs do not import again.
        if (dat.exists()) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("repoFactory.instanceFilter", "local");
        p.setProperty("repoFactory.localInstanceDir", dat.getParent());
        RepoFactory factory = new RepoFactory(p);
        // The instance name is the file name without .dat, so "example.dat" gives "example".
        InstanceInfo info = factory.makeDefaultedInstanceInfo(null, dat.getName().replaceFirst("\\.dat$", ""));
        factory.createNewInstance(null, info, null);
        // The factory is destroyed before a client opens the new instance file.
        factory.destroy();
        RepoClient client = RepoFactory.newClient(dat.getPath() + ":userName=example");
        ImportFile.doImport(client, new File(importFile), true, null, false, true, false, false);
        client.destroy();
    }

    /**
     * Arguments: the standard <code>-system:*</code> options, <code>-thin</code> for the run
     * without repository, <code>-import &lt;file&gt;</code> to create the repository instance
     * named by <code>-system:repourl</code> from an import file, <code>-daemon &lt;daemon&gt;</code>
     * and <code>-rounds &lt;n&gt;</code>.
     */
    public static void main(String[] args) throws Exception {
        boolean thin = false;
        for (int i = 0; i < args.length; i++) {
            // -thin is matched anywhere in the arguments and in any letter case.
            thin |= args[i].equalsIgnoreCase("-thin");
        }
        MAppProperties props = new MAppProperties("ExampleAdapter", "1.0", "Example adapter",
                "example", args);
        String importFile = props.getCmdlineArg("-import");
        // Importing needs both -import and a repository URL; either one alone does nothing.
        if (importFile != null && props.getRepoURL() != null) {
            prepareRepository(props.getRepoURL(), importFile);
        }
        String n = props.getCmdlineArg("-rounds");
        // Three rounds unless -rounds is given; a value that is not a number throws
        // NumberFormatException.
        ExampleAdapter app = new ExampleAdapter(props, thin, n == null ? 3 : Integer.parseInt(n));
        app.start(false);
        long deadline = System.currentTimeMillis() + 30000;
        while (!app.isDone() && !app.stopped && System.currentTimeMillis() < deadline) {
            // Events are dispatched only here on the main thread, which is what lets the
            // subscriber and the RPC server get served.
            app.nextEvent(200);
        }
        // stopped from outside, e.g. by the monitoring agent's stopApplicationInstance
        boolean ok = (app.isDone() || app.stopped) && !app.failed;
        // On a timeout, or once done or failed, the adapter stops itself; after an outside stop,
        // main waits up to 10 seconds for the stopping thread instead.
        if (!app.stopped) {
            app.stop();
        } else {
            // the outside stop goes on after onTermination, on its own thread, and sends the
            // micro agent's stop notice: exit once it has finished
            app.stopper.join(10000);
        }
        System.out.println(ok ? "ExampleAdapter stopped" : "ExampleAdapter stopped before finishing");
        // The exit code is 0 only when the run finished or was stopped from outside without any
        // failure.
        System.exit(ok ? 0 : 1);
    }
}
