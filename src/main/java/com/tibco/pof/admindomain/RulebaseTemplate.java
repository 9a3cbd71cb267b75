/*
 * Describes a lockable, name-keyed rulebase template file: its file names, type, version as text
 * and as a number, its contents and its required methods.
 */
package com.tibco.pof.admindomain;

import com.tibco.pof.entity.Extendible;
import com.tibco.pof.entity.KeyByName;
import com.tibco.pof.entity.Lockable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * This represents a rulebase template file.
 *
 */
public interface RulebaseTemplate extends Extendible, Lockable, KeyByName{
	public String getRulebaseFileName();
	
	public String getFileName();
	
	public String getTemplateType();
	
	public String getVersion();
	
	public long getVersionNumber();
	
	/**
	 * Reading the contents can fail with IOException, which callers must handle.
	 */
	public InputStream getFileContents() throws IOException;
	
	public List getRequiredMethods();
}
