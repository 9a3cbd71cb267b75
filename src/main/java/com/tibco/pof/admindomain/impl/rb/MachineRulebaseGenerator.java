/*
 * Builds the pieces of a machine-monitoring rulebase: consequence actions that run a command,
 * raise an alert or send mail, tests that compare a monitored value with a threshold, and rules
 * that pair a data-source subscription with tests. The usual order is actions first, then tests
 * that carry them, then rules holding the tests, and finally createRulebase over the rules. For
 * both tests and rules, an OS name that starts with "Windows" or is empty selects the
 * Performance-counter path; every other OS name selects the Process/System/FileSystem path. The
 * static name tables and counters are shared by every call and this class never clears them, so
 * generated names stay distinct across all rulebases built in the process.
 */
package com.tibco.pof.admindomain.impl.rb;

import COM.TIBCO.hawk.config.rbengine.RBEConfigObjectException;
import COM.TIBCO.hawk.config.rbengine.rulebase.ConsequenceAction;
import COM.TIBCO.hawk.config.rbengine.rulebase.DataSource;
import COM.TIBCO.hawk.config.rbengine.rulebase.Operator;
import COM.TIBCO.hawk.config.rbengine.rulebase.Rule;
import COM.TIBCO.hawk.config.rbengine.rulebase.Rulebase;
import COM.TIBCO.hawk.config.rbengine.rulebase.Test;
import COM.TIBCO.hawk.config.rbengine.rulebase.util.AlertHigh;
import COM.TIBCO.hawk.config.rbengine.rulebase.util.AlertLow;
import COM.TIBCO.hawk.config.rbengine.rulebase.util.AlertMedium;
import COM.TIBCO.hawk.talon.DataElement;
import COM.TIBCO.hawk.talon.MethodInvocation;
import COM.TIBCO.hawk.talon.MethodSubscription;

import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.monitor.AlertConfiguration;
import com.tibco.pof.admindomain.monitor.CommandConfiguration;
import com.tibco.pof.admindomain.monitor.EmailConfiguration;
import com.tibco.pof.admindomain.monitor.MachineEvent;
import com.tibco.pof.entity.EntityException;

import java.util.Locale;
import java.util.Vector;

class MachineRulebaseGenerator implements MachineRulebaseConstant
{
    /**
     * Suffix counter for test names; it is never reset per base name, so if "T" and then "U" each
     * collide once they become "T:1" and "U:2".
     */
    static int testID = 0;
	/**
	 * Every test name handed out so far, used by checkTestName to detect collisions.
	 */
	static Vector testMap = new Vector();

	/**
	 * Shared suffix counter for rule names, advanced the same way as testID.
	 */
	static int ruleID = 0;
	/**
	 * Every rule name handed out so far, used by checkRuleName to detect collisions.
	 */
	static Vector ruleMap = new Vector();

	// ******************************************************
	// *                Name Management Methods
	// ******************************************************

	static Rule checkRuleName(Rule rule)
	{
        // A name not yet in the table is kept and registered unchanged; a taken name gets ":" plus
        // the next counter value until a free one is found, e.g. "cpu" taken with ruleID at 3
        // becomes "cpu:4".
        String rname = rule.getName();
		String origRuleName = rname;
		while (ruleMap.contains(rname)) {
			ruleID++;
			rname = origRuleName + ":" + ruleID;
			if (!ruleMap.contains(rname)) {
				rule.setName(rname);
				break;
			}
		}
	    // put the rname in the rule name table
	    ruleMap.addElement(rname);
		return rule;
	}

	static Test checkTestName(Test test)
	{
        // Same scheme as checkRuleName, using testMap and testID, so test and rule names are
        // numbered independently.
        String tname = test.getName();
		String origTestName = tname;
		while (testMap.contains(tname)) {
			testID++;
			tname = origTestName + ":" + testID;
			if (!testMap.contains(tname)) {
				test.setName(tname);
				break;
			}
		}
	    // put the tname in the test name table
	    testMap.addElement(tname);
		return test;
	}

	// ******************************************************
	// *                Consequence Action Methods          *
	// ******************************************************
	static ConsequenceAction createCommandAction(CommandConfiguration command_conf, Locale locale) throws RBEConfigObjectException
	{
		// The executable is required; a null command aborts with message POF-12067 before any
		// action is built.
		String path = command_conf.getCommand();
		if (path == null)throw new RBEConfigObjectException(EntityException.getFormattedMessage(locale, "POF-12067", null));
		String arg = command_conf.getArguments();
		// Missing arguments become empty, so the command still ends in a space, e.g. "/opt/run.sh
		// ".
		if (arg == null)	arg = "";

		// make up the command
		String command = path + " " + arg;

		// create a DataElement instance
		DataElement[] dataelement = new DataElement[1];
		// The whole command line travels as the single "command" argument of the Custom
		// microagent's execute method.
		dataelement[0] = new DataElement("command", command);

		// create a MethodInvocation instance
		MethodInvocation mi = new MethodInvocation("execute", dataelement);
		return new ConsequenceAction("COM.TIBCO.hawk.microagent.Custom", mi);
	}          // end of createCommandAction

	static ConsequenceAction createAlertAction(AlertConfiguration alert_conf) throws RBEConfigObjectException
	{
	    // The level picks the alert wrapper; a level matching none of the three constants keeps
	    // the placeholder element built below, with an empty String as the message.
	    int level = alert_conf.getLevel();
	    String message = alert_conf.getMessage();
		DataElement[] dataelement = new DataElement[1];
        dataelement[0] = new DataElement("message", new String());
		if (level == AlertConfiguration.LEVEL_HIGH)	{
			dataelement[0] = new DataElement("message", new AlertHigh(message));
		}
		else if (level == AlertConfiguration.LEVEL_MEDIUM)	{
			dataelement[0] = new DataElement("message", new AlertMedium(message));
		}
		else if (level == AlertConfiguration.LEVEL_LOW)	{
			dataelement[0] = new DataElement("message", new AlertLow(message));
		}

	    MethodInvocation mi = new MethodInvocation("sendAlertMessage", dataelement);
		// Alerts are raised through the RuleBaseEngine microagent's sendAlertMessage method.
		return new ConsequenceAction("COM.TIBCO.hawk.microagent.RuleBaseEngine", mi);
	}          // end of createAlertAction

	static ConsequenceAction createEmailAction(EmailConfiguration email_conf, Locale locale) throws RBEConfigObjectException
	{
	    // Recipient and mail server are required and throw POF-12068 and POF-12069 when null; CC,
	    // subject and content fall back to empty strings.
	    String to = email_conf.getTo();
		if ( to == null) throw new RBEConfigObjectException(EntityException.getFormattedMessage(locale, "POF-12068", null));
		String from = ""; // the From field is always left empty
		String cc = email_conf.getCC();
		if ( cc == null) cc = "";
		String subject = email_conf.getSubject();
		if (subject == null)	subject = "";
		String mailServer = email_conf.getServer();
  		if ( mailServer == null) throw new RBEConfigObjectException(EntityException.getFormattedMessage(locale, "POF-12069", null));
		String content = email_conf.getMessage();
		if ( content == null) content = "";

	    // create a DataElement instance
		DataElement[] dataelement = new DataElement[6];
		// These six element names and their order form the argument list handed to sendMail.
		dataelement[0] = new DataElement("To", to);
		dataelement[1] = new DataElement("From", from);
		dataelement[2] = new DataElement("CC", cc);
		dataelement[3] = new DataElement("Subject", subject);
	    dataelement[4] = new DataElement("Mail Server", mailServer);
	    dataelement[5] = new DataElement("Content", content);
		// create a MethodInvocation instance
		MethodInvocation mi = new MethodInvocation("sendMail", dataelement);
		return new ConsequenceAction("COM.TIBCO.hawk.microagent.RuleBaseEngine", mi);
	}          // end of createEmailAction

	// ******************************************************
	// *                Test  Methods
	// ******************************************************
	static Test createTest (Machine machine, ConsequenceAction[] conact, MachineEvent me)
		throws RBEConfigObjectException
	{
	    Operator op = null;
        // An empty OS name is treated like Windows; the finished test is renamed if needed and
        // registered through checkTestName.
        if (machine .getOsname().startsWith("Windows") || machine.getOsname().length() == 0) {
            op = createOperatorForNT(me);
        }
        else {
            op = createOperatorForSolaris (machine.getOsname(), me);
        }

        return checkTestName(new Test(conact, op));
	}

    static Operator createOperatorForNT(MachineEvent me)
		throws RBEConfigObjectException
	{
		String data = null;
		Number value = null;
	    Operator ruleData = null, comparison = null;

		// The comparator is translated to an operator class name; the type chooses the counter
		// field and the numeric type of the threshold, Integer for process count and Double for
		// CPU and disk.
		String comp = matchOperator (me.getComparator());
        int type = me.getType();
        // 2: process group, 0: processor, 1: disk
        if (type == MachineEvent.TYPE_PROCESS){
        	data = "Processes";
        	value = new Integer (me.getValue());
        }
		else if (type == MachineEvent.TYPE_CPU){
        	data = "% Processor Time";
        	value = new Double (me.getValue());
        }
        else if (type == MachineEvent.TYPE_DISK){
        	data = "% Free Space";
        	value = new Double (me.getValue());
        }
        // The RuleData operator names the field read from each data-source result, and the
        // comparison applies the chosen operator to that field and the threshold.
        ruleData = new Operator ("COM.TIBCO.hawk.config.rbengine.rulebase.operators.RuleData", new Object[] {data});
        comparison = new Operator (comp, new Object[] {ruleData, value});
		return comparison;
	}

    static Operator createOperatorForSolaris (String osname, MachineEvent me)
		throws RBEConfigObjectException
	{
		String data = null;
		Number value = null;
	    Operator ruleData = null, comparison = null;

	    // The threshold is read as an Integer; only the CPU branch replaces it with another
	    // numeric type.
	    Number origvalue = new Integer (me.getValue());
	    value = origvalue;
		String comp = matchOperator (me.getComparator());
        int type = me.getType();
        if (type == MachineEvent.TYPE_PROCESS){
        	data = "Process Count";
        }
		else if (type == MachineEvent.TYPE_CPU){
        	data = "% Time Idle";
            // These data sources report idle time, so the busy threshold becomes its complement
            // and the comparator is flipped: "CPU > 80" turns into "idle < 20". The threshold is
            // boxed as Long on SunOS, Double on AIX and Integer otherwise.
            int idle = 100 - ((Integer)origvalue).intValue();
        	if (osname.startsWith("SunOS")) value = new Long(idle);
        	else if (osname.startsWith("AIX")) value = new Double(idle);
        	else value = new Integer(idle);
        	comp = reverseOperator(comp);
        }
        else if (type == MachineEvent.TYPE_DISK){
        	data = "% Free";
        }
        ruleData = new Operator ("COM.TIBCO.hawk.config.rbengine.rulebase.operators.RuleData", new Object[] {data});
        comparison = new Operator (comp, new Object[] {ruleData, value});
		// Process tests use the plain comparison; CPU and disk tests may be combined with a match
		// on the selected processor or mount point, because the Solaris-path subscriptions name no
		// processor or partition.
		if (type == MachineEvent.TYPE_PROCESS){  // we want to keep everything here for process
			return comparison;
		}
		else if (type == MachineEvent.TYPE_CPU){
            // On AIX and Linux the CPU comparison is returned without a processor match.
            if (osname.startsWith("AIX") || osname.startsWith("Linux")) return comparison;
            // put in the following extra requirement for cpu
            ruleData = new Operator ("COM.TIBCO.hawk.config.rbengine.rulebase.operators.RuleData", new Object[] {"Processor"});
            String filterdItem = filterCPUstring(me.getDiskOrProcessorName());
            // The processor name is stripped of a leading "#" and parsed as a Long, so "#0"
            // matches processor 0; a non-numeric name throws NumberFormatException.
            Operator op = new Operator ("COM.TIBCO.hawk.config.rbengine.rulebase.operators.EqualsNumber", new Object[] {ruleData, new Long(filterdItem)});
            return new Operator ("COM.TIBCO.hawk.config.rbengine.rulebase.operators.And", new Object[] {op, comparison});
		}
		else if (type == MachineEvent.TYPE_DISK){
            ruleData = new Operator ("COM.TIBCO.hawk.config.rbengine.rulebase.operators.RuleData", new Object[] {"Mount Point"});
            // Only rows whose Mount Point equals the configured disk name can satisfy the And.
            Operator op = new Operator ("COM.TIBCO.hawk.config.rbengine.rulebase.operators.EqualsObject", new Object[] {ruleData, me.getDiskOrProcessorName()});
            return new Operator ("COM.TIBCO.hawk.config.rbengine.rulebase.operators.And", new Object[] {op, comparison});
		}
		else
        	return null;
	}

    static Test createSuspendProcessTest (ConsequenceAction[] conact)
		throws RBEConfigObjectException
	{
	    // (Active is false)
	    Operator activeData = new Operator ("COM.TIBCO.hawk.config.rbengine.rulebase.operators.RuleData", new Object[] {new String("Active")});
	    // The test fires when the Active field of the data is false.
	    Operator notActive = new Operator ("COM.TIBCO.hawk.config.rbengine.rulebase.operators.IsFalse", new Object[] {activeData});
        return checkTestName(new Test(conact, notActive));
	}

	// ******************************************************
	// *                Rule  Methods
	// ******************************************************
	static Rule createRule (Machine machine, MachineEvent me, Test[] ts)
		throws RBEConfigObjectException
	{
	    DataSource ds = null;
        // Same OS choice as createTest; the rule's name is made unique through checkRuleName.
        if (machine .getOsname().startsWith("Windows") || machine.getOsname().length() == 0) {
            ds = createDataSourceForNT(me);
        }
        else {
            ds = createDataSourceForSolaris (me);
        }

		return checkRuleName(new Rule(ds, ts));
	}

    static DataSource createDataSourceForNT(MachineEvent me)
		throws RBEConfigObjectException
	{
	    // Each Windows subscription asks the Performance microagent with a TimeInterval of 60; a
	    // type matching none of the three constants returns null.
	    DataSource ds = null;
	    int type = me.getType();
	    if (type == MachineEvent.TYPE_PROCESS) {
			DataElement[] dataelement = new DataElement[1];
            dataelement[0] = new DataElement ("TimeInterval", new Integer(60));
			MethodSubscription mi = new MethodSubscription("Objects", dataelement);
			ds = new DataSource("COM.TIBCO.hawk.hma.Performance", mi);
		}
	    else if (type == MachineEvent.TYPE_CPU) {
			DataElement[] dataelement = new DataElement[2];
            String filterdItem = filterCPUstring(me.getDiskOrProcessorName());
            // The processor name is stripped of a leading "#" and must parse as an Integer, e.g.
            // "#1" becomes 1.
            dataelement[0] = new DataElement ("Processor", new Integer(filterdItem));
            dataelement[1] = new DataElement ("TimeInterval", new Integer(60));
			MethodSubscription mi = new MethodSubscription("Processor", dataelement);
			ds = new DataSource("COM.TIBCO.hawk.hma.Performance", mi);
		}
	    else if (type == MachineEvent.TYPE_DISK) {
			DataElement[] dataelement = new DataElement[2];
            dataelement[0] = new DataElement ("LogicalDisk", me.getDiskOrProcessorName());
            dataelement[1] = new DataElement ("TimeInterval", new Integer(60));
			MethodSubscription mi = new MethodSubscription("LogicalDisk", dataelement);
			ds = new DataSource("COM.TIBCO.hawk.hma.Performance", mi);
		}
		return ds;
	}

    static DataSource createDataSourceForSolaris (MachineEvent me)
		throws RBEConfigObjectException
	{
	    // These subscriptions use methodSubscriptionInterval from MachineRulebaseConstant, and the
	    // processor or mount point is selected in createOperatorForSolaris rather than here.
	    DataSource ds = null;
	    int type = me.getType();
	    if (type == MachineEvent.TYPE_PROCESS) {
			DataElement[] dataelement = new DataElement[1];
            dataelement[0] = new DataElement ("Process Name", new String(""));
			MethodSubscription mi = new MethodSubscription("getInstanceCount", dataelement, methodSubscriptionInterval);
			ds = new DataSource("COM.TIBCO.hawk.hma.Process", mi);
		}
	    else if (type == MachineEvent.TYPE_CPU) {
			DataElement[] dataelement = new DataElement[0];
			MethodSubscription mi = new MethodSubscription("getCpuInfo",  dataelement, methodSubscriptionInterval);
			ds = new DataSource("COM.TIBCO.hawk.hma.System", mi);
		}
	    else if (type == MachineEvent.TYPE_DISK) {
			DataElement[] dataelement = new DataElement[1];
            dataelement[0] = new DataElement ("Partition", new String(""));
			MethodSubscription mi = new MethodSubscription("getByPartition", dataelement, methodSubscriptionInterval);
			ds = new DataSource("COM.TIBCO.hawk.hma.FileSystem", mi);
		}
		return ds;
	}

    static Rulebase createRulebase (String description, Rule[] rules)
        throws RBEConfigObjectException
    {
        return new Rulebase (description, rules);
    }

	// ******************************************************
	// *                Misc  Methods
	// ******************************************************
	static String matchOperator (String comp)
	{
		// Any symbol not listed, including "=" or an unknown string, maps to EqualsNumber; a null
		// comparator throws NullPointerException.
		if (comp.equals(">")) return "COM.TIBCO.hawk.config.rbengine.rulebase.operators.GreaterThan";
		else if (comp.equals(">="))	return "COM.TIBCO.hawk.config.rbengine.rulebase.operators.GreaterThanOrEqualTo";
		else if (comp.equals("<"))	return "COM.TIBCO.hawk.config.rbengine.rulebase.operators.LessThan";
		else if (comp.equals("<="))	return "COM.TIBCO.hawk.config.rbengine.rulebase.operators.LessThanOrEqualTo";
		else if (comp.equals("!="))	return "COM.TIBCO.hawk.config.rbengine.rulebase.operators.NotEqualsNumber";
		else return "COM.TIBCO.hawk.config.rbengine.rulebase.operators.EqualsNumber";
	}

	static String matchOperator (int comp)
	{
		// Integer form of the comparator mapping, with the same EqualsNumber fallback.
		if (comp == MachineEvent.COMPARATOR_GREATER_THAN)
			return "COM.TIBCO.hawk.config.rbengine.rulebase.operators.GreaterThan";
		else if (comp == MachineEvent.COMPARATOR_GREATER_THAN_OR_EQUAL_TO)
			return "COM.TIBCO.hawk.config.rbengine.rulebase.operators.GreaterThanOrEqualTo";
		else if (comp == MachineEvent.COMPARATOR_LESS_THAN)
			return "COM.TIBCO.hawk.config.rbengine.rulebase.operators.LessThan";
		else if (comp == MachineEvent.COMPARATOR_LESS_THAN_OR_EQUAL_TO)
			return "COM.TIBCO.hawk.config.rbengine.rulebase.operators.LessThanOrEqualTo";
		else if (comp == MachineEvent.COMPARATOR_NOT_EQUALS)
			return "COM.TIBCO.hawk.config.rbengine.rulebase.operators.NotEqualsNumber";
		else
			return "COM.TIBCO.hawk.config.rbengine.rulebase.operators.EqualsNumber";
	}

	static	String reverseOperator(String origop)
	{
        // Swaps the direction of ordering operators, e.g. GreaterThanOrEqualTo becomes
        // LessThanOrEqualTo; equality and inequality are unaffected by swapping sides and are
        // returned unchanged.
        if (origop.equals("COM.TIBCO.hawk.config.rbengine.rulebase.operators.GreaterThan")) return "COM.TIBCO.hawk.config.rbengine.rulebase.operators.LessThan";
	    else if (origop.equals("COM.TIBCO.hawk.config.rbengine.rulebase.operators.GreaterThanOrEqualTo")) return "COM.TIBCO.hawk.config.rbengine.rulebase.operators.LessThanOrEqualTo";
	    else if (origop.equals("COM.TIBCO.hawk.config.rbengine.rulebase.operators.LessThan")) return "COM.TIBCO.hawk.config.rbengine.rulebase.operators.GreaterThan";
	    else if (origop.equals("COM.TIBCO.hawk.config.rbengine.rulebase.operators.LessThanOrEqualTo")) return "COM.TIBCO.hawk.config.rbengine.rulebase.operators.GreaterThanOrEqualTo";
	    else return origop;
	}

	static String filterCPUstring(String cpustring)
	{
		String item = cpustring;
	    // Only a "#" in the first position is removed, and only one: "#2" gives "2", while "2" and
	    // "2#" are returned as is.
	    if (cpustring.indexOf("#") == 0) {
	    	item = cpustring.substring(1);
	    }
		return item;
	}

}
