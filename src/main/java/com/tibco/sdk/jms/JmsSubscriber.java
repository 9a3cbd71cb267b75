/*
 * Subscriber endpoint that receives JMS messages, turns them into MTree events and hands them to
 * every listener of the event source. The constructor builds a delegate by delivery mode:
 * JmsConsumer for 1 and 22, DurableJmsSubscriber for 2. start activates the delegate, requeues
 * this endpoint with the session and, when the spec timeout is positive, schedules a task that
 * calls handle; pause undoes these steps. handleMessage and handle coordinate through
 * messageReceived, timedOut and lock. Once the timer fires with no message received, every later
 * message is dropped until start resets the flags.
 */
package com.tibco.sdk.jms;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.EventEndpoint;
import com.tibco.sdk.events.MEndpointSpec;
import com.tibco.sdk.events.MEvent;
import com.tibco.sdk.events.MEventListener;
import com.tibco.sdk.events.MExceptionEvent;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.events.MSubscriberEventSource;
import com.tibco.sdk.events.MTimeoutEvent;
import com.tibco.sdk.internal.ScheduledTask;
import com.tibco.sdk.internal.TaskHandler;
import com.tibco.sdk.tools.MTrace;
import com.tibco.sdk.tools.StatsTracker;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Message;

public class JmsSubscriber extends EventEndpoint implements TaskHandler {
  protected MSubscriberEventSource eventSource;
  protected MComponentRegistry registry;

  protected int perfMonId = StatsTracker.INVALID_ID;
  protected volatile boolean started2 = false;
  protected volatile boolean stopping = false;
  private ScheduledTask timer;
  private MJmsSession session;
  private final Object lock = new Object();
  private volatile boolean messageReceived = false;
  private volatile boolean timedOut = false;

  protected static MJmsMarshaller marshaller = new MJmsMarshaller();

  public JmsSubscriber(MSubscriberEventSource src, MSession session, MEndpointSpec spec, boolean autoConf)
      throws MException {
    super(spec);
    this.session = (MJmsSession) session;
    this.eventSource = src;
    // closed holds the autoConf setting: when true, acknowledgeIfAuto acknowledges each handled
    // message.
    this.closed = autoConf;
    this.registry = src.getRegistry();
    createDelegate();
    if (registry.getPerfMon() != null) {
      perfMonId = registry.getPerfMon().getId(src.getName());
    }
  }

  protected void createDelegate() throws MException {
    MJmsEndpointSpec jmsSpec = (MJmsEndpointSpec) spec;
    switch (jmsSpec.deliveryMode) {
    case 1:
    case 22:
      delegate = new JmsConsumer(eventSource, session, jmsSpec, this);
      break;
    case 2:
      delegate = new DurableJmsSubscriber(eventSource, session, jmsSpec, eventSource.getName(), this);
      break;
    default:
      throw new MInvalidInputException("AESDKJ-0431", Integer.toString(jmsSpec.deliveryMode), "MSubscriber");
    }
  }

  @Override
  public void connect() throws MException {
    // Clearing closed turns off acknowledgement in acknowledgeIfAuto.
    closed = false;
  }

  @Override
  public void start() throws MException {
    // Repeated start calls are ignored until pause clears started.
    if (started) {
      return;
    }

    // Reset so each start begins a fresh timeout period; otherwise a subscriber that timed out
    // once would drop every message after a restart.
    messageReceived = false;
    timedOut = false;
    delegate.activate();
    session.requeue(this);
    registry.incrementJmsSubscriberCount();
    started = true;
    if (spec.timeout > 0) {
      // Schedules handle after spec.timeout; no timer is made for a zero or negative timeout.
      timer = new ScheduledTask(this, spec.timeout, null, false);
    }
  }

  @Override
  public void pause() throws MException {
    if (!started) {
      return;
    }
    // started is cleared first so receive returns null while the rest of the teardown runs.
    started = false;
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    session.enqueue(this);
    delegate.deactivate();
    registry.decrementJmsSubscriberCount();
  }

  public int getSubscriberType() {
    return 1;
  }

  @Override
  public MSession getSession() {
    return session;
  }

  public Message receive(long timeout) {
    // Polling works only between start and pause; the timeout follows JmsConsumer.receive's rules
    // for zero, negative and positive values.
    if (!started) {
      return null;
    }
    return ((JmsConsumer) delegate).receive(timeout);
  }

  public void handleMessage(Message message) {
    // Written before taking the lock so a timer firing at the same time sees it and backs off. If
    // the timer took the lock first, timedOut is already true and the message is dropped without
    // acknowledgement.
    messageReceived = true;
    synchronized (lock) {
      if (timedOut) {
        return;
      }
    }

    eventSource.incrementMessagesReceivedCount();
    JmsEnvironmentHelper.recordMessagePerf(registry, perfMonId , message);
    MTree tree = null;
    try {
      // A message that cannot be unpacked is reported as an MExceptionEvent and still acknowledged
      // when auto-confirm is on.
      tree = marshaller.unpack(message);
    } catch (MException mex) {
      reportError(message, tree, mex);
      acknowledgeIfAuto(message);
      return;
    }

    try {
      // A transformation that rejects the tree or throws drops the message silently: no event is
      // fired and the message is not acknowledged.
      if (!delegate.applyTransformation(tree)) {
        return;
      }
    } catch (MException e) {
      return;
    }

    fireEvent(new MJmsDataEvent(message, eventSource, tree, null));
    acknowledgeIfAuto(message);
  }

  private void acknowledgeIfAuto(Message message) {
    if (closed) {
      try {
        message.acknowledge();
      } catch (JMSException e) {
        MTrace.getDefaultTrace().sdkMsgTrace("Attempting to auto confirm message");
        MTrace.getDefaultTrace().stackTrace(e);
      }
    }
  }

  private void reportError(Message message, MTree tree, MException mex) {
    MJmsDataEvent data = new MJmsDataEvent(message, eventSource, tree, null);
    MExceptionEvent error = new MExceptionEvent(eventSource, data);
    error.setState(mex, new MTree(message));
    fireEvent(error);
  }

  /**
   * Timer callback. messageReceived is checked once without the lock and again under it, because
   * handleMessage may set it between the two checks. After the timeout event, mode 2 stops the
   * subscriber and other modes pause it; failures from either are swallowed.
   */
  public void handle(Object arg) {
    // The timer has already fired, so it is dropped and pause has nothing to cancel.
    timer = null;
    if (messageReceived) {
      return;
    }

    synchronized (lock) {
      if (messageReceived) {
        return;
      }
      timedOut = true;
    }
    fireEvent(new MTimeoutEvent(eventSource));

    try {
      if (spec.deliveryMode == 2) {
        stop();
      } else {
        pause();
      }
    } catch (Exception e) {
    }
  }

  @Override
  public Object getContext() {
    return delegate.getContext();
  }

  @Override
  public void finalize() throws Throwable {
    super.finalize();
    if (registry != null) {
      StatsTracker perfMonitor = registry.getPerfMon();
      if (perfMonitor != null) {
        perfMonitor.removeById(perfMonId);
      }
    }
    ((JmsConsumer) delegate).finalize();
    if (timer != null) {
      timer.finalize();
    }
  }

  /**
   * Listeners are called one after another on the calling thread; an exception from one stops the
   * rest.
   */
  private void fireEvent(MEvent ev) {
    Enumeration listeners = eventSource.getListeners();
    MEventListener listener;
    while (listeners.hasMoreElements()) {
      listener = (MEventListener) listeners.nextElement();
      listener.onEvent(ev);
    }
  }
}
