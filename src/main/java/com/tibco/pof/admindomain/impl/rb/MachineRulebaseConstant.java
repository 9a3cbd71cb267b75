/*
 * Holds the shared string and timing constants for building machine rulebases: agent names, rule
 * operator class names, method names, comparison symbols, polling intervals and action
 * identifiers. The constants are plain strings and numbers, so a misspelled value compiles cleanly
 * and shows up only at run time.
 */
package com.tibco.pof.admindomain.impl.rb;

/**
 * The interface is package-private, and its fields are implicitly public static final, so only
 * classes in this package can implement it and use the names unqualified.
 */
interface MachineRulebaseConstant {

  /**
   * Fully qualified agent names, matched as exact strings, so case and spelling must stay as
   * written.
   */
  static final String RULEBASE_MICROAGENT = "COM.TIBCO.hawk.microagent.RuleBaseEngine";
  static final String CUSTOM_MICROAGENT = "COM.TIBCO.hawk.microagent.Custom";

  static final String PERFORMANCE_MICROAGENT = "COM.TIBCO.hawk.hma.Performance";
  static final String PROCESS_MICROAGENT = "COM.TIBCO.hawk.hma.Process";
  static final String SERVICE_MICROAGENT = "COM.TIBCO.admin.TRA";
  static final String SYSTEM_MICROAGENT = "COM.TIBCO.hawk.hma.System";
  static final String FILE_SYSTEM_MICROAGENT = "COM.TIBCO.hawk.hma.FileSystem";
  static final String LOGFILE_MICROAGENT = "COM.TIBCO.hawk.microagent.Logfile";
  static final String PROCESS_ENGINE_MICROAGENT = "com.tibco.pe.core.Engine";

  //Constant used to substitute for MicroAgent's "getRuledata()" method in generted hrb fils
  static final String RULEDATA_OP = "COM.TIBCO.hawk.config.rbengine.rulebase.operators.RuleData";
  /**
   * Operator class names, kept beside RULEDATA_OP and written as strings rather than class
   * references.
   */
  static final String EQUALOBJ_OP = "COM.TIBCO.hawk.config.rbengine.rulebase.operators.EqualsObject";
  static final String AND_OP = "COM.TIBCO.hawk.config.rbengine.rulebase.operators.And";
  static final String IS_FALSE_OP = "COM.TIBCO.hawk.config.rbengine.rulebase.operators.IsFalse";
  static final String CONTAINS_OP = "COM.TIBCO.hawk.config.rbengine.rulebase.operators.Contains";
  static final String EQUALNUM_OP = "COM.TIBCO.hawk.config.rbengine.rulebase.operators.EqualsNumber";
  static final String NOTEQUALNUM_OP = "COM.TIBCO.hawk.config.rbengine.rulebase.operators.NotEqualsNumber";
  static final String GREATER_OP = "COM.TIBCO.hawk.config.rbengine.rulebase.operators.GreaterThan";
  static final String GREATEREQ_OP = "COM.TIBCO.hawk.config.rbengine.rulebase.operators.GreaterThanOrEqualTo";
  static final String LESS_OP = "COM.TIBCO.hawk.config.rbengine.rulebase.operators.LessThan";
  static final String LESSEQ_OP = "COM.TIBCO.hawk.config.rbengine.rulebase.operators.LessThanOrEqualTo";

  /**
   * Method names used on the agents above; they are plain strings, so a rename on the agent side
   * is not caught at compile time.
   */
  static final String PROCESS_METHOD = "Objects";
  static final String CPU_METHOD = "Processor";
  static final String DISK_METHOD = "LogicalDisk";
  static final String CPUINFO_METHOD = "getCpuInfo";
  static final String INSTANCECOUNT_METHOD = "getInstanceCount";
  static final String BY_MOUNT_POINT_METHOD = "getByMountPoint";
  static final String BY_PARTITION_METHOD = "getByPartition";
  static final String SERVICE_ALIVE_METHOD = "getComponentInstanceStatus";
  static final String SERVICE_RESTART_METHOD = "startComponentInstance";
  static final String SERVICE_EMAIL_METHOD = "mail";
  static final String SERVICE_ALERT_METHOD = "alert";
  static final String ON_NEW_LINE_METHOD = "onNewLine";
  static final String PROCESS_STATUSCHANGE_METHOD = "OnProcessStatusChanged";

  /**
   * OP_GET and OP_LET hold ">=" and "<=", so the suffix does not spell out the symbol.
   */
  static final String OP_EQ = "=";
  static final String OP_NE = "!=";
  static final String OP_GT = ">";
  static final String OP_GET = ">=";
  static final String OP_LT = "<";
  static final String OP_LET = "<=";

  /**
   * 15 * 1000 gives 15000 ms as an int.
   */
  static final int subscriptionInterval = 15 * 1000; // milliseconds
  /**
   * 60 * 1000 is computed as an int and then cast, giving 60000L ms, well within int range.
   */
  static final long methodSubscriptionInterval = (long) (60 * 1000); // milliseconds

  /**
   * Each action identifier's value equals its own constant name.
   */
  static final String RESTART_ACTION = "RESTART_ACTION";
  static final String ALERT_ACTION = "ALERT_ACTION";
  static final String EMAIL_ACTION = "EMAIL_ACTION";
  static final String COMMAND_ACTION = "COMMAND_ACTION";

}
