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

import java.io.File;
import java.util.Properties;

/**
 * An example adapter. Every timer tick it publishes a numbered message on the bus, which its
 * subscriber receives, and sends a request that its echo server answers; it stops after a few
 * rounds.
 *
 * <p>With a repository (<code>-system:repourl</code> and <code>-system:configurl</code>) the
 * session, publishers, subscribers and timer come from the configuration the repository holds.
 * With <code>-thin</code> there is no repository: the adapter builds them itself, on the bus
 * daemon given by <code>-daemon</code> (default <code>tcp:7500</code>).
 */
public class ExampleAdapter extends MApp implements MEventListener {

    static final String SUBJECT = "example.data";
    static final String ECHO_SUBJECT = "example.echo";

    private final boolean thin;
    private final int rounds;
    private MPublisher publisher;
    private MPublisher requester;
    private int ticks;
    private volatile int received;
    private volatile boolean replied;
    private volatile boolean failed;

    public ExampleAdapter(MAppProperties props, boolean thin, int rounds) {
        super(props, thin ? THIN_APP : DEFAULT_APP);
        this.thin = thin;
        this.rounds = rounds;
    }

    @Override
    protected void onInitialization() throws MException {
        MSubscriber subscriber;
        MSubscriber echo;
        if (thin) {
            String daemon = getAppParameters().getCmdlineArg("-daemon");
            MRvSession session = new MRvSession(this, "exampleSession", null, null,
                    daemon == null ? "tcp:7500" : daemon);
            session.activate();
            publisher = new MPublisher(this, "examplePublisher", session, 1, SUBJECT, false);
            requester = new MPublisher(this, "exampleRequester", session, 1, ECHO_SUBJECT, false);
            subscriber = new MSubscriber(this, "exampleSubscriber", session, 1, SUBJECT, 0);
            echo = new MSubscriber(this, "exampleEcho", session, 1, ECHO_SUBJECT, 0);
            new MTimer(this, "exampleTimer", 300, true, this, false);
        } else {
            publisher = getComponentRegistry().getPublisher("examplePublisher");
            requester = getComponentRegistry().getPublisher("exampleRequester");
            subscriber = getComponentRegistry().getSubscriber("exampleSubscriber");
            echo = getComponentRegistry().getSubscriber("exampleEcho");
            getComponentRegistry().getTimer("exampleTimer").addListener(this);
        }
        subscriber.addListener(this);
        echo.addListener(new Echo());
        if (thin) {
            subscriber.activate();
            echo.activate();
            getComponentRegistry().getTimer("exampleTimer").activate();
        }
        System.out.println("ExampleAdapter initialized (" + (thin ? "thin" : "repository") + ")");
    }

    @Override
    protected void onTermination() throws MException {
        System.out.println("ExampleAdapter terminating after " + received + " messages");
    }

    /**
     * Timer events come on the timer's own thread, so the synchronous request there can wait for
     * the echo subscriber, which the main thread dispatches.
     */
    public void onEvent(MEvent event) {
        try {
            if (event instanceof MTimerEvent) {
                int n = ++ticks;
                if (n > rounds) {
                    return;
                }
                MTree tree = new MTree("data");
                tree.append("text", "message " + n);
                publisher.send(tree);
                System.out.println("timer " + n + ": published message " + n);
                MTree request = new MTree("request");
                request.append("text", "request " + n);
                MTree reply = requester.sendWithSyncReply(request, 5000);
                System.out.println("rpc reply: " + reply.getValue("text"));
                if (n == rounds) {
                    replied = true;
                }
            } else if (event instanceof MDataEvent) {
                MTree data = ((MDataEvent) event).getData();
                System.out.println("received: " + data.getValue("text"));
                received++;
            }
        } catch (MException e) {
            getTrace().stackTrace(e);
            failed = true;
        }
    }

    /** Answers each request with its text prefixed by "echo: ". */
    class Echo implements MEventListener {
        public void onEvent(MEvent event) {
            try {
                MDataEvent request = (MDataEvent) event;
                MTree reply = new MTree("reply");
                reply.append("text", "echo: " + request.getData().getValue("text"));
                request.sendReply(reply);
            } catch (MException e) {
                getTrace().stackTrace(e);
                failed = true;
            }
        }
    }

    public boolean isDone() {
        return failed || (replied && received >= rounds);
    }

    /**
     * Creates the local repository instance <code>datFile</code> and fills it from the import
     * file, unless the instance exists already.
     */
    static void prepareRepository(String datFile, String importFile) throws Exception {
        File dat = new File(datFile).getAbsoluteFile();
        if (dat.exists()) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("repoFactory.instanceFilter", "local");
        p.setProperty("repoFactory.localInstanceDir", dat.getParent());
        RepoFactory factory = new RepoFactory(p);
        InstanceInfo info = factory.makeDefaultedInstanceInfo(null, dat.getName().replaceFirst("\\.dat$", ""));
        factory.createNewInstance(null, info, null);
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
            thin |= args[i].equalsIgnoreCase("-thin");
        }
        MAppProperties props = new MAppProperties("ExampleAdapter", "1.0", "Example adapter",
                "example", args);
        String importFile = props.getCmdlineArg("-import");
        if (importFile != null && props.getRepoURL() != null) {
            prepareRepository(props.getRepoURL(), importFile);
        }
        String n = props.getCmdlineArg("-rounds");
        ExampleAdapter app = new ExampleAdapter(props, thin, n == null ? 3 : Integer.parseInt(n));
        app.start(false);
        long deadline = System.currentTimeMillis() + 30000;
        while (!app.isDone() && System.currentTimeMillis() < deadline) {
            app.nextEvent(200);
        }
        boolean ok = app.isDone() && !app.failed;
        app.stop();
        System.out.println(ok ? "ExampleAdapter stopped" : "ExampleAdapter stopped before finishing");
        System.exit(ok ? 0 : 1);
    }
}
