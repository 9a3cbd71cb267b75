/*
 * Describes a set of application types by index, giving localized group name, name and
 * description, and an EAR stream for each.
 */
package com.tibco.pof.administrator.model;

import java.io.InputStream;
import java.util.Locale;

public interface ApplicationTypePlugIn {
	int getCount();

	String getLocalizedGroupName(int index, Locale locale);

	String getLocalizedName(int index, Locale locale);

	String getLocalizedDescription(int index, Locale locale);

	InputStream getEarFile(int index);
}
