/*
 * Models a session object of type "session.RVCM" that adds certified messaging settings to the
 * base session and keeps them as string entries in the inherited association m_highLevelAssoc. The
 * protected constructor rebuilds the fields from an association that already holds those entries.
 * The public constructors take explicit values, append the non-null ones, set the object type and
 * then call validate(). Setters update both the private field and the association entry, while
 * every getter and toString read only the association, so the association is what callers observe.
 * The time limit is stored as its decimal text, and requireOldMessages is stored either as "true"
 * or as no entry at all.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

public class RepoRvCmSession extends RepoRvSession {
    /**
     * Each field mirrors the association key of the same name, but no getter reads these fields,
     * so a value is visible only once it is in m_highLevelAssoc.
     */
    private String cmName;
    private int defaultTimeLimit = 0;
    private String ledgerFile;
    private String relayAgent;
    private String syncLedger;
    private boolean requireOldMessages = false;

    /**
     * Rebuilds a session from an association that already holds the entries, copying each entry
     * into its field. Unlike the public constructors, it sets the object type but does not call
     * validate().
     */
    protected RepoRvCmSession(RepoClient rc, String aName, Assoc anAssoc)
        throws Exception {
        super(rc, aName, anAssoc);

        try {
            Object    anObject;

            cmName       = (String)m_highLevelAssoc.get("cmName");
            ledgerFile   = (String)m_highLevelAssoc.get("ledgerFile");
            relayAgent   = (String)m_highLevelAssoc.get("relayAgent");
            syncLedger   = (String)m_highLevelAssoc.get("syncLedger");
            anObject     = null;
            // A value that is not a String throws ClassCastException here, and non-numeric text
            // makes the Integer constructor below throw NumberFormatException; both propagate
            // through the rethrow.
            anObject     = (String)m_highLevelAssoc.get("defaultTimeLimit");
            // Absent or empty text maps to 0, and text such as "45" parses to 45.
            if (
                anObject == null ||
                ((String)anObject).compareTo("") == 0
            )   defaultTimeLimit = 0;
            else {
                defaultTimeLimit = (new Integer((String)anObject)).intValue();
            }

            anObject           = null;
            anObject           = (String)m_highLevelAssoc.get("requireOldMessages");
            if (anObject != null) {
                // Only the exact lower-case text "true" turns the flag on, so "TRUE" or "yes"
                // leave it false.
                if (((String)anObject).compareTo("true") == 0)
                    requireOldMessages = true;
            }

            setObjectType("session.RVCM");
        }

        catch (Exception e) {
            throw e;
        }
    }

    /**
     * The base constructor stores the common attributes first. The certified messaging values are
     * then appended, and validate() runs only after every entry exists.
     */
    public RepoRvCmSession(RepoClient rc,
                           String aName,
                           String aService,
                           String aNetwork,
                           String aDaemon,
                           String someLabels,
                           String aDescription,
                           String aComment,
                           String aCmName,
                           int defaultTimeLimit,
                           String aLedgerFile,
                           String aRelayAgent,
                           String aSyncLedger,
                           boolean isRequireOldMessages)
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
             cmName             = aCmName;
             this.defaultTimeLimit = defaultTimeLimit;
             ledgerFile         = aLedgerFile;
             relayAgent         = aRelayAgent;
             syncLedger         = aSyncLedger;
             requireOldMessages = isRequireOldMessages;


             // Save the certified messaging attributes
             if (cmName != null)
                 m_highLevelAssoc.append("cmName", cmName);

             // The time limit is stored even when it is 0, so a new session carries "0" rather
             // than no entry.
             m_highLevelAssoc.append("defaultTimeLimit",
                                     (new Integer(defaultTimeLimit)).toString());

             if (ledgerFile != null)
                 m_highLevelAssoc.append("ledgerFile", ledgerFile);
             if (relayAgent != null)
                 m_highLevelAssoc.append("relayAgent", relayAgent);
             if (syncLedger != null)
                 m_highLevelAssoc.append("syncLedger", syncLedger);

             // A false flag is represented by the absence of the key, which requireOldMessages()
             // reads as false.
             if (requireOldMessages)
                 m_highLevelAssoc.append("requireOldMessages", "true");

             setObjectType("session.RVCM");
             validate();
        }

        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Short form built on the three-argument base constructor. The time limit is 0, relay agent
     * and sync ledger stay unset and old messages are not required, so only cmName and ledgerFile
     * (each when non-null) and defaultTimeLimit "0" are appended.
     */
    public RepoRvCmSession(RepoClient rc,
                           String aName,
                           String aService,
                           String aCmName,
                           String aLedgerFile)
        throws Exception {
        super(rc, aName, aService);

        try {
             cmName             = aCmName;
             defaultTimeLimit   = 0;
             ledgerFile         = aLedgerFile;
             relayAgent         = null;
             syncLedger         = null;
             requireOldMessages = false;

             // Save the certified messaging attributes
             if (cmName != null)
                 m_highLevelAssoc.append("cmName", cmName);

             m_highLevelAssoc.append("defaultTimeLimit",
                                     (new Integer(defaultTimeLimit)).toString());

             if (ledgerFile != null)
                 m_highLevelAssoc.append("ledgerFile", ledgerFile);
             if (relayAgent != null)
                 m_highLevelAssoc.append("relayAgent", relayAgent);
             if (syncLedger != null)
                 m_highLevelAssoc.append("syncLedger", syncLedger);

             if (requireOldMessages)
                 m_highLevelAssoc.append("requireOldMessages", "true");

             setObjectType("session.RVCM");
             validate();
        }

        catch (Exception e) {
            throw e;
        }
    }

    public String getCmName() {
        return (String)m_highLevelAssoc.get("cmName");
    }

    /**
     * Treats a missing or empty entry as 0, the same rule the association constructor applies to
     * this key.
     */
    public int getDefaultTimeLimit() {
        if (m_highLevelAssoc.get("defaultTimeLimit") == null || "".equals(m_highLevelAssoc.get("defaultTimeLimit")))
            return 0;

        return (new Integer((String)m_highLevelAssoc.get("defaultTimeLimit"))).intValue();
    }

    /**
     * Returns an empty string instead of null when no ledger file is stored; toString uses this
     * getter, so an absent ledger file prints as blank there.
     */
    public String getLedgerFile() {
        String retval = (String)m_highLevelAssoc.get("ledgerFile");

        if(retval==null) {
          retval="";
        }

        return retval;
    }

    public String getRelayAgent() {
        return (String)m_highLevelAssoc.get("relayAgent");
    }

    public boolean requireOldMessages() {
        if (m_highLevelAssoc.get("requireOldMessages") == null)
            return false;

        if (((String)m_highLevelAssoc.get("requireOldMessages")).compareTo("true") == 0)
            return true;

        return false;
    }

    public String getSyncLedger() {
        return (String)m_highLevelAssoc.get("syncLedger");
    }

    /**
     * Rejects null and empty names with RepoException before touching any state, so a failed call
     * leaves the earlier name in place.
     */
    public void setCmName(String aCmName) throws Exception {
        try {
            if (aCmName == null)
                throw new RepoException("Cannot assign a NULL value " +
                                        "to the cmName attribute ...");
            if (aCmName.compareTo("") == 0)
                throw new RepoException("Cannot assign an empty value " +
                                        "to the cmName attribute ...");

            cmName = aCmName;

            if (m_highLevelAssoc.get("cmName") != null)
                m_highLevelAssoc.remove("cmName");

            m_highLevelAssoc.append("cmName", cmName);
        }

        catch (Exception e) {
             throw e;
        }
    }

    /**
     * Accepts any int, including 0 and negative values, and always leaves one entry holding its
     * decimal text; for example, 120 is stored as "120".
     */
    public void setDefaultTimeLimit(int defaultTimeLimit)
        throws Exception {
        try {
            this.defaultTimeLimit = defaultTimeLimit;

            if (m_highLevelAssoc.get("defaultTimeLimit") != null)
                m_highLevelAssoc.remove("defaultTimeLimit");

            m_highLevelAssoc.append("defaultTimeLimit",
                                    (new Integer(this.defaultTimeLimit)).toString());
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * A null or empty argument clears the ledger file here: the entry is removed and the field is
     * set to null, after which getLedgerFile() returns "". setRelayAgent and setSyncLedger do not
     * clear in this way.
     */
    public void setLedgerFile(String aLedgerFile)
        throws Exception {
        try {
             if (aLedgerFile == null || aLedgerFile.length() == 0) {
                 m_highLevelAssoc.remove("ledgerFile");
                 ledgerFile = null;
                 return;
             }

             ledgerFile = aLedgerFile;

             if (m_highLevelAssoc.get("ledgerFile") != null)
                 m_highLevelAssoc.remove("ledgerFile");

             m_highLevelAssoc.append("ledgerFile", ledgerFile);
       }

       catch (Exception e) {
            throw e;
       }
    }

    /**
     * A null or empty argument is ignored and the earlier relay agent stays, so this setter cannot
     * clear the value.
     */
    public void setRelayAgent(String aRelayAgent)
        throws Exception {
        try {
             if (aRelayAgent == null)
                 return;
             else if (aRelayAgent.compareTo("") == 0)
                 return;

             relayAgent = aRelayAgent;

             if (m_highLevelAssoc.get("relayAgent") != null)
                 m_highLevelAssoc.remove("relayAgent");

             m_highLevelAssoc.append("relayAgent", relayAgent);
       }

       catch (Exception e) {
            throw e;
       }
    }

    /**
     * As with setRelayAgent, a null or empty argument returns early and leaves any stored sync
     * ledger unchanged.
     */
    public void setSyncLedger(String aSyncLedger)
        throws Exception {
        try {
            if (aSyncLedger == null)
                return;
            else if (aSyncLedger.compareTo("") == 0)
                return;

            syncLedger = aSyncLedger;

            if (m_highLevelAssoc.get("syncLedger") != null)
                m_highLevelAssoc.remove("syncLedger");

            m_highLevelAssoc.append("syncLedger", syncLedger);
        }

        catch (Exception e) {
             throw e;
        }
    }

    /**
     * Passing false removes the entry and appends nothing, which restores the no-key form that
     * means false.
     */
    public void setRequireOldMessages(boolean val)
        throws Exception {
        try {
            requireOldMessages = val;

            if (m_highLevelAssoc.get("requireOldMessages") != null)
                m_highLevelAssoc.remove("requireOldMessages");

            if (requireOldMessages)
                m_highLevelAssoc.append("requireOldMessages", "true");
        }

        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Adds one line per attribute to the base description, printing the raw association text.
     * StringBuilder prints an absent key as "null", except for ledgerFile, which goes through
     * getLedgerFile() and prints blank.
     */
    @Override
    public String toString() {
        StringBuilder toStringBuilder = new StringBuilder(super.toString());
        toStringBuilder.append("cmName             = ").
                        append((String)m_highLevelAssoc.get("cmName")).
                        append("\n");
        toStringBuilder.append("defaultTimeLimit   = ").
                        append((String)m_highLevelAssoc.get("defaultTimeLimit")).
                        append("\n");
        toStringBuilder.append("ledgerFile         = ").
                        append(getLedgerFile()).
                        append("\n");
        toStringBuilder.append("relayAgent         = ").
                        append((String)m_highLevelAssoc.get("relayAgent")).
                        append("\n");
        toStringBuilder.append("syncLedger         = ").
                        append((String)m_highLevelAssoc.get("syncLedger")).
                        append("\n");
        toStringBuilder.append("requireOldMessages = ").
                        append((String)m_highLevelAssoc.get("requireOldMessages")).
                        append("\n");

        return toStringBuilder.toString();
    }
}
