/*
 * Models a session of type "session.RVCMQ" that adds a queue name and seven integer timing,
 * scheduler and listener settings to the base session. All of these are stored as decimal strings
 * in the inherited association m_highLevelAssoc. Each constructor either loads the values from an
 * existing association or takes them as arguments, appends the entries that pass a per-key test,
 * sets the object type and calls validate(). Getters read only the association and return a fixed
 * default when a key is missing, so an omitted key behaves to callers exactly like its default.
 * Setters update the field and the entry, and for some keys a value the code treats as unset
 * removes the entry instead.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

public class RepoRvCmqSession extends RepoRvSession {
    /**
     * The fields shadow the association entries of the same names and can differ from what the
     * getters report. For example, after the full constructor is given schedulerActivation 0, the
     * field is 0 while getSchedulerActivation() returns 6000.
     */
    private String cmqName;
    private int acceptTime;
    private int completeTime;
    private int schedulerActivation;
    private int schedulerHeartbeat;
    private int schedulerWeight;
    private int listenerWeight;
    private int listenerTasks;

    /**
     * Loads an existing session. Each integer key is parsed only when present and non-empty;
     * otherwise its field keeps the Java default 0, not a getter default such as 6000.
     */
    protected RepoRvCmqSession(RepoClient rc, String aName,
                               Assoc anAssoc) throws Exception {
        super(rc, aName, anAssoc);

        try {
            Object    anObject;
            Integer   anInteger;

            cmqName       = (String)m_highLevelAssoc.get("cmqName");
            anObject      = null;
            anObject      = (String)m_highLevelAssoc.get("acceptTime");
            if (anObject != null) {
                if (((String)anObject).compareTo("") != 0) {
                    // Non-numeric text throws NumberFormatException here, and the exception
                    // propagates out of the constructor through the rethrow below. The same
                    // applies to each parse that follows.
                    anInteger = new Integer((String)anObject);
                    acceptTime = anInteger.intValue();
                }
            }

            anObject      = null;
            anObject      = (String)m_highLevelAssoc.get("completeTime");
            if (anObject != null) {
                if (((String)anObject).compareTo("") != 0) {
                    anInteger = new Integer((String)anObject);
                    completeTime = anInteger.intValue();
                }
            }

            anObject      = null;
            anObject      = (String)m_highLevelAssoc.get("schedulerActivation");
            if (anObject != null) {
                if (((String)anObject).compareTo("") != 0) {
                    anInteger = new Integer((String)anObject);
                    schedulerActivation = anInteger.intValue();
                }
            }

            anObject      = null;
            anObject      = (String)m_highLevelAssoc.get("schedulerHeartbeat");
            if (anObject != null) {
                if (((String)anObject).compareTo("") != 0) {
                    anInteger = new Integer((String)anObject);
                    schedulerHeartbeat = anInteger.intValue();
                }
            }

            anObject      = null;
            anObject      = (String)m_highLevelAssoc.get("schedulerWeight");
            if (anObject != null) {
                if (((String)anObject).compareTo("") != 0) {
                    anInteger = new Integer((String)anObject);
                    schedulerWeight = anInteger.intValue();
                }
            }

            anObject      = null;
            anObject      = (String)m_highLevelAssoc.get("listenerWeight");
            if (anObject != null) {
                if (((String)anObject).compareTo("") != 0) {
                    anInteger = new Integer((String)anObject);
                    listenerWeight = anInteger.intValue();
                }
            }

            anObject      = null;
            anObject      = (String)m_highLevelAssoc.get("listenerTasks");
            if (anObject != null) {
                if (((String)anObject).compareTo("") != 0) {
                    anInteger = new Integer((String)anObject);
                    listenerTasks = anInteger.intValue();
                }
            }

            // Setting the type and validating happen only after every key has been read, so a
            // parse failure above skips both steps.
            setObjectType("session.RVCMQ");
            validate();
        }

        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds a new queue session from explicit values. The base constructor stores the common
     * attributes before the queue attributes are appended.
     */
    public RepoRvCmqSession(RepoClient rc,
                            String aName,
                            String aService,
                            String aNetwork,
                            String aDaemon,
                            String someLabels,
                            String aDescription,
                            String aComment,
                            String aCmqName,
                            int    anAcceptTime,
                            int    aCompleteTime,
                            int    aSchedulerActivation,
                            int    aSchedulerHeartBeat,
                            int    aSchedulerWeight,
                            int    aListenerWeight,
                            int    aListenerTasks)
        throws Exception {
        super(rc,
              aName,
              aService,
              aNetwork,
              aDaemon,
              someLabels,
              aDescription,
              aComment);

        try {
        	cmqName             = aCmqName;
             acceptTime         = anAcceptTime;
             completeTime       = aCompleteTime;
             schedulerActivation= aSchedulerActivation;
             schedulerHeartbeat = aSchedulerHeartBeat;
             schedulerWeight    = aSchedulerWeight;
             listenerWeight     = aListenerWeight;
             listenerTasks      = aListenerTasks;


             // Save the queue name and the timing, scheduler and listener attributes
             if (cmqName != null)
                 m_highLevelAssoc.append("cmqName", cmqName);
             // For these six integers, zero counts as unset, so no entry is written and the getter
             // default applies later. For example, passing 0 for aSchedulerActivation stores
             // nothing, and getSchedulerActivation() then returns 6000.
             if (acceptTime != 0) {
                 m_highLevelAssoc.append("acceptTime",
                                         new Integer(acceptTime).toString());
             }
             if (completeTime != 0) {
                 m_highLevelAssoc.append("completeTime",
                                         (new Integer(completeTime)).toString());
             }
             if (schedulerActivation != 0) {
                 m_highLevelAssoc.append("schedulerActivation",
                                         (new Integer(schedulerActivation)).toString());
             }
             if (schedulerHeartbeat != 0) {
                 m_highLevelAssoc.append("schedulerHeartbeat",
                                         (new Integer(schedulerHeartbeat)).toString());
             }
             if (schedulerWeight != 0) {
                 m_highLevelAssoc.append("schedulerWeight",
                                         (new Integer(schedulerWeight)).toString());
             }
             if (listenerWeight != 0) {
                 m_highLevelAssoc.append("listenerWeight",
                                         (new Integer(listenerWeight)).toString());
             }
             // listenerTasks follows a different rule: 0 is a real value and is stored as "0",
             // while a negative count writes nothing, so -1 later reads back as the default 1.
             if (listenerTasks >= 0) {
                 m_highLevelAssoc.append("listenerTasks",
                                         (new Integer(listenerTasks)).toString());
             }

             setObjectType("session.RVCMQ");
             validate();
        }

        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Short form that fills in the same defaults the getters use: activation 6000, heartbeat 2000,
     * both weights 1 and one listener task, with both times 0.
     */
    public RepoRvCmqSession(RepoClient rc,
                            String aName,
                            String aService,
                            String aCmqName)
        throws Exception {
        super(rc, aName, aService);

        try {
        	cmqName          = aCmqName;
             acceptTime        = 0;
             completeTime      = 0;
             schedulerActivation=6000;
             schedulerHeartbeat= 2000;
             schedulerWeight   = 1;
             listenerWeight    = 1;
             listenerTasks     = 1;

             // Save the queue name and the timing, scheduler and listener attributes
             if (cmqName != null)
                 m_highLevelAssoc.append("cmqName", cmqName);
             // acceptTime and completeTime are 0 here and are omitted, while the other five values
             // pass their tests. The association therefore gains five numeric entries, plus
             // cmqName when it is non-null.
             if (acceptTime != 0) {
                 m_highLevelAssoc.append("acceptTime",
                                         new Integer(acceptTime).toString());
             }
             if (completeTime != 0) {
                 m_highLevelAssoc.append("completeTime",
                                         (new Integer(completeTime)).toString());
             }
             if (schedulerActivation != 0) {
                 m_highLevelAssoc.append("schedulerActivation",
                                         (new Integer(schedulerActivation)).toString());
             }
             if (schedulerHeartbeat != 0) {
                 m_highLevelAssoc.append("schedulerHeartbeat",
                                         (new Integer(schedulerHeartbeat)).toString());
             }
             if (schedulerWeight != 0) {
                 m_highLevelAssoc.append("schedulerWeight",
                                         (new Integer(schedulerWeight)).toString());
             }
             if (listenerWeight != 0) {
                 m_highLevelAssoc.append("listenerWeight",
                                         (new Integer(listenerWeight)).toString());
             }
             if (listenerTasks >= 0) {
                 m_highLevelAssoc.append("listenerTasks",
                                         (new Integer(listenerTasks)).toString());
             }

             setObjectType("session.RVCMQ");
             validate();
        }

        catch (Exception e) {
            throw e;
        }
    }

    public String getCmqName() {
        return (String)m_highLevelAssoc.get("cmqName");
    }

    /**
     * A missing entry reads as 0, matching the way constructors omit a zero time; a stored "250"
     * yields 250.
     */
    public int getAcceptTime() {
        if (m_highLevelAssoc.get("acceptTime") == null)
            return 0;

        return (new Integer((String)m_highLevelAssoc.get("acceptTime"))).intValue();
    }

    public int getCompleteTime() {
        if (m_highLevelAssoc.get("completeTime") == null)
            return 0;

        return (new Integer((String)m_highLevelAssoc.get("completeTime"))).intValue();
    }

    /**
     * Returns 6000 when no entry exists, which is also the value the short constructor writes.
     */
    public int getSchedulerActivation() {
        if (m_highLevelAssoc.get("schedulerActivation") == null)
            return 6000;

        return (new Integer((String)m_highLevelAssoc.get("schedulerActivation"))).
                intValue();
    }

    /**
     * The association key is "schedulerHeartbeat" with a lower-case b, even though the method
     * names say HeartBeat. The constructors, this getter, the setter and toString must all use
     * that exact key.
     */
    public int getSchedulerHeartBeat() {
        if (m_highLevelAssoc.get("schedulerHeartbeat") == null)
            return 2000;

        return (new Integer((String)m_highLevelAssoc.get("schedulerHeartbeat"))).
                intValue();
    }

    public int getSchedulerWeight() {
        if (m_highLevelAssoc.get("schedulerWeight") == null)
            return 1;

        return (new Integer((String)m_highLevelAssoc.get("schedulerWeight"))).
                intValue();
    }

    public int getListenerWeight() {
        if (m_highLevelAssoc.get("listenerWeight") == null)
            return 1;

        return (new Integer((String)m_highLevelAssoc.get("listenerWeight"))).
                intValue();
    }

    /**
     * The default of 1 applies whenever the key is absent, including after a negative count was
     * given to a constructor or to setListenerTasks.
     */
    public int getListenerTasks() {
        if (m_highLevelAssoc.get("listenerTasks") == null)
            return 1;

        return (new Integer((String)m_highLevelAssoc.get("listenerTasks"))).
                intValue();
    }

    /**
     * Zero removes the entry and returns, so the completion time reads as 0 again; any other
     * value, negatives included, is stored.
     */
    public void setCompleteTime(int aCompleteTime)
        throws Exception {
        try {
            completeTime = aCompleteTime;

            if (m_highLevelAssoc.get("completeTime") != null)
                m_highLevelAssoc.remove("completeTime");

            if (completeTime == 0)
                return;

            m_highLevelAssoc.append("completeTime", (new Integer(completeTime)).toString());
        }

        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Same rule as setCompleteTime: 0 clears the entry, and any other value replaces it.
     */
    public void setAcceptTime(int anAcceptTime)
                throws Exception {
        try {
            acceptTime = anAcceptTime;

            if (m_highLevelAssoc.get("acceptTime") != null)
                m_highLevelAssoc.remove("acceptTime");

            if (acceptTime == 0)
                return;

            m_highLevelAssoc.append("acceptTime", (new Integer(acceptTime)).toString());
        }

        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Zero clears the entry, and because the getter's default is 1, getListenerWeight() returns 1
     * after setListenerWeight(0), not 0.
     */
    public void setListenerWeight(int aListenerWeight)
        throws Exception {
        try {
            listenerWeight = aListenerWeight;

            if (m_highLevelAssoc.get("listenerWeight") != null)
                m_highLevelAssoc.remove("listenerWeight");

            if (listenerWeight == 0)
                return;

            m_highLevelAssoc.append("listenerWeight",
                                    (new Integer(listenerWeight)).toString());
        }

        catch (Exception e) {
            throw e;
        }
    }

    /**
     * The cut-off here is below zero. setListenerTasks(0) stores "0" and reads back 0, while
     * setListenerTasks(-3) removes the entry and reads back 1.
     */
    public void setListenerTasks(int aListenerTasks)
        throws Exception {
        try {
            listenerTasks = aListenerTasks;

            if (m_highLevelAssoc.get("listenerTasks") != null)
                m_highLevelAssoc.remove("listenerTasks");

            if (listenerTasks < 0)
                return;

            m_highLevelAssoc.append("listenerTasks",
                                    (new Integer(listenerTasks)).toString());
        }

        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Rejects null or empty names with RepoException before changing either the field or the
     * entry.
     */
    public void setCmqName(String   aCmqName)
        throws Exception {
        try {
            if (aCmqName == null)
                throw new RepoException("Cannot assign a NULL value " +
                                        "to the cmqName attribute ...");
            if (aCmqName.compareTo("") == 0)
                throw new RepoException("Cannot assign an empty value " +
                                        "to the cmqName attribute ...");

            cmqName = aCmqName;

            if (m_highLevelAssoc.get("cmqName") != null)
                m_highLevelAssoc.remove("cmqName");

            m_highLevelAssoc.append("cmqName", cmqName);
        }

        catch (Exception e) {
             throw e;
        }
    }

    /**
     * Zero is refused with RepoException and nothing changes; negative values are accepted and
     * stored.
     */
    public void setSchedulerActivation(int aSchedActivation)
        throws Exception {
        try {
            if (aSchedActivation == 0)
                throw new RepoException("Cannot assign a zero value " +
                                        "to the schedulerActivation attribute ...");
            schedulerActivation = aSchedActivation;

            if (m_highLevelAssoc.get("schedulerActivation") != null)
                m_highLevelAssoc.remove("schedulerActivation");
            m_highLevelAssoc.append("schedulerActivation",(new Integer(schedulerActivation)).toString());
        }

        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Uses the same zero check as setSchedulerActivation and writes under the lower-case-b key
     * that getSchedulerHeartBeat() reads.
     */
    public void setSchedulerHeartBeat(int aSchedHeartBeat)
        throws Exception {
        try {
            if (aSchedHeartBeat == 0)
                throw new RepoException("Cannot assign a zero value " +
                                        "to the schedulerHeartBeat attribute ...");
            schedulerHeartbeat = aSchedHeartBeat;

            if (m_highLevelAssoc.get("schedulerHeartbeat") != null)
                m_highLevelAssoc.remove("schedulerHeartbeat");
            m_highLevelAssoc.append("schedulerHeartbeat",(new Integer(schedulerHeartbeat)).toString());
        }

        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Rejects 0 like the other scheduler setters; any other value replaces the stored weight.
     */
    public void setSchedulerWeight(int aSchedulerWeight)
        throws Exception {
        try {
            if (aSchedulerWeight == 0)
                throw new RepoException("Cannot assign a zero value " +
                                        "to the schedulerWeight attribute ...");
            schedulerWeight = aSchedulerWeight;

            if (m_highLevelAssoc.get("schedulerWeight") != null)
                m_highLevelAssoc.remove("schedulerWeight");
            m_highLevelAssoc.append("schedulerWeight",(new Integer(schedulerWeight)).toString());
        }

        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Appends the stored text for each key to the base description. String concatenation turns a
     * missing entry into "null", so getter defaults never appear here; for example, an omitted
     * acceptTime prints "null" rather than 0.
     */
    @Override
    public String toString() {
        String toStringBuilder = super.toString();

        toStringBuilder += "cmqName             = " + (String)m_highLevelAssoc.get("cmqName") + "\n";
        toStringBuilder += "acceptTime          = " + (String)m_highLevelAssoc.get("acceptTime") + "\n";
        toStringBuilder += "completeTime        = " + (String)m_highLevelAssoc.get("completeTime") + "\n";
        toStringBuilder += "schedulerActivation = " + (String)m_highLevelAssoc.get("schedulerActivation") + "\n";
        toStringBuilder += "schedulerHeartBeat  = " + (String)m_highLevelAssoc.get("schedulerHeartbeat") + "\n";
        toStringBuilder += "schedulerWeight     = " + (String)m_highLevelAssoc.get("schedulerWeight") + "\n";
        toStringBuilder += "listenerWeight      = " + (String)m_highLevelAssoc.get("listenerWeight") + "\n";
        toStringBuilder += "listenerTasks       = " + (String)m_highLevelAssoc.get("listenerTasks") + "\n";

        return toStringBuilder;
    }
}
