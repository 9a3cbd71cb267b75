package com.tibco.infra.repository;

import com.tibco.infra.base.GlobalName;

public interface DataFactory
{
	// MUST be called before any other data methods are called.
	public void beginDataStream();

	public void beginAssoc(String rootName, int numAttribs);

	public void endAssoc();

	public void haveStringData(String attribName, String attribValue);
	public void haveBinaryData(String attribName, byte[] attribValue);
	public void haveGlobalNameData(String attribName, GlobalName attribValue);

	// MUST be called after all other methods have been called.
	public void endDataStream();
}
