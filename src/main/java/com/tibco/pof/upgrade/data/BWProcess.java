/*
 * Holds one process entry of an engine binding (name, definition URL, starter, job limit and start
 * flag), read from a repository Assoc or set by hand, and writes it as a bwprocess element nested
 * in a bwbinding.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.infra.repository.Assoc;

public class BWProcess {
	public BWProcess(String name)
	  {
		    this.name = name;
	  }

	  public BWProcess(Assoc assoc)
	  {
		    this.name = ((String)assoc.get("name"));
		    this.url = ((String)assoc.get("url"));
		    this.starter = ((String)assoc.get("starter"));
		    // A missing or non-numeric maxJobs makes parseInt throw NumberFormatException. Only
		    // "true" in some letter case gives enableOnStart true; null gives false.
		    this.maxJobs = Integer.parseInt((String)assoc.get("maxJobs"));
		    this.enableOnStart = Boolean.parseBoolean((String)assoc.get("enableOnStart"));
	  }
	  
	  public String getName()  {
		    return this.name;
	  }

	  public void setName(String name){
		    this.name = name;
	  }

	  public boolean isEnableOnStart()
	  {
		    return this.enableOnStart;
	  }

	  public void setEnableOnStart(boolean enableOnStart){
		    this.enableOnStart = enableOnStart;
	  }

	  public int getMaxJobs()
	  {
		    return this.maxJobs;
	  }

	  public void setMaxJobs(int maxJobs){
		    this.maxJobs = maxJobs;
	  }

	  public String getStarter()
	  {
		    return this.starter;
	  }

	  public void setStarter(String starter){
		    this.starter = starter;
	  }

	  public String getUrl()
	  {
		    return this.url;
	  }

	  public void setUrl(String url){
		    this.url = url;
	  }

	  /**
	   * Indented two spaces so the element sits under the enclosing bwbinding element.
	   */
	  public String toXML()
	  {
		    StringBuffer buffer = new StringBuffer();
		    buffer.append("  <bwprocess name=\"" + this.name + "\">\n");
		    buffer.append("    <url>" + this.url + "</url>\n");
		    buffer.append("    <starter>" + this.starter + "</starter>\n");
		    buffer.append("    <maxJobs>" + this.maxJobs + "</maxJobs>\n");
		    buffer.append("    <enableOnStart>" + this.enableOnStart+ "</enableOnStart>\n");
		    buffer.append("  </bwprocess>\n");
		    return buffer.toString();
	  }

	  String name;
	  String url;
	  String starter;
	  int maxJobs;
	  boolean enableOnStart;
}
