// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.bw;

import java.io.Serializable;

/** The run settings of one process definition of a process engine. */
public class BwBPConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean activation;
    private boolean enabled;
    private int maxJobs;
    private String processDefinitionName;
    private String processDefinitionStarterName;

    public void setActivation(boolean activation) {
        this.activation = activation;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMaxJobs(int maxJobs) {
        this.maxJobs = maxJobs;
    }

    public void setProcessDefinitionName(String name) {
        this.processDefinitionName = name;
    }

    public void setProcessDefinitionStarterName(String name) {
        this.processDefinitionStarterName = name;
    }
}
