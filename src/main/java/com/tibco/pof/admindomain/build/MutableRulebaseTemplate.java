package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.RulebaseTemplate;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableExtendible;

import java.io.InputStream;
import java.util.List;

/** 
 * A mutable version of {@link RulebaseTemplate}
 * @see RulebaseTemplate
 */
public interface MutableRulebaseTemplate extends MutableEntity, MutableExtendible, RulebaseTemplate {
    /**
     * Set the file content for this rulebase template.
     * @param fileContents InputStream for the file contents.
     * @see RulebaseTemplate
     */
    public void setFileContents(InputStream fileContents);

    /**
     * Set the file content for this rulebase template.
     * @param fileContents InputStream for the file contents.
     * @param length set the content length
     * @see RulebaseTemplate
     */
    public void setFileContents(InputStream fileContents,
                                long length);

    /**
     * Adds a required method to this rulebase template.
     * @param name Name of the required method.
     */
    public void addRequiredMethod(String name);

    /**
     * To remove a specified required method.
     * @param name Name of the required method.
     */
    public boolean removeRequiredMethod(String name);

    /**
     * Set required methods.
     * @param requiredMethods List of required methods.
     */
    public void setRequiredMethods(List requiredMethods);

    /**
     * Set the version of the rulebase template.
     * @param version The rulebase template version.
     */
    public void setVersion(String version);

    /**
     * Sets the type of this rulebase template.
     * @param templateType The type of this rulebase template.
     */
    public void setTemplateType(String templateType);

    /**
     * Sets the file name of this rulebase template.
     * @param fileName File name of this rulebase template
     */
    public void setFileName(String fileName);
}
