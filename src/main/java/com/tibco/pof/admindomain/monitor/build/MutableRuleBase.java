/*
 * Combines writable file content with the RuleBase type and declares no members of its own.
 */
package com.tibco.pof.admindomain.monitor.build;

import com.tibco.pof.admindomain.build.MutableFileContent;
import com.tibco.pof.admindomain.monitor.RuleBase;

public interface MutableRuleBase extends MutableFileContent, RuleBase {
}
