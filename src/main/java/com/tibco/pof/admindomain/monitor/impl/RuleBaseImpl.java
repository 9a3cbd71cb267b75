/*
 * Rule-base file entity whose content handling all comes from DefaultFileContent; it reports
 * RuleBase, the key that MonitorConfigurationImpl's rule-base lookups and listings use.
 */
package com.tibco.pof.admindomain.monitor.impl;

import com.tibco.pof.admindomain.impl.DefaultFileContent;
import com.tibco.pof.admindomain.monitor.RuleBase;
import com.tibco.pof.admindomain.monitor.build.MutableRuleBase;

public class RuleBaseImpl extends DefaultFileContent implements MutableRuleBase {

    public RuleBaseImpl() {
        super();
    }

    public Class getEntityType() {
        return RuleBase.class;
    }
}
