package com.tibco.sdk.properties;

import com.tibco.sdk.MProperties;
import com.tibco.sdk.MPropertyText;

/**
 * This class represents a Text object.
 * 
 */
public class TextPropertyElement
	extends AbstractPropertyElement
	implements MPropertyText
{
    String value;

	public TextPropertyElement(String text, String path, MProperties properties)
	{
		super(path, properties);
		value = text;
	}

	/** Return the parsed text represented by this object
	  * as a String.
	  * @return text
	  */
	public String getText()
	{
		return value;
	}
	
    /**
     * Returns the raw text, which is null when the element was built with null text.
     */
    public String toString()
    {
        return value;
    }
}
