/*
 * Adds nothing to FileContent; its type serves as the key for rule-base children.
 */
package com.tibco.pof.admindomain.monitor;

import com.tibco.pof.admindomain.FileContent;

public interface RuleBase extends FileContent {
}
