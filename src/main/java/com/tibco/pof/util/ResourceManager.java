package com.tibco.pof.util;

import com.tibco.administrator.wizard.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * This class is used to get the messages.
 */

public class ResourceManager {
	/**
	 * Shared by every caller; getMessage reads it without a null check, so setResource must run
	 * before any message is looked up.
	 */
	static transient ResourceBundle m_resource = null;
	static transient ResourceBundle m_pluginbundle = null;
	private static String m_baseName = null;
	/**
	 * Cached after the first successful lookup, so later changes to the settings file are not seen
	 * until restart.
	 */
	private static Locale preferredLocale = null;

	public synchronized static String getMessage(String key, Locale locale) {

		if (locale == null)
			locale = ResourceManager.getPreferredLocale();
		return ResourceManager.getMessage(key, null, locale);
	}

	public synchronized static String getMessage(String key) {
		return ResourceManager.getMessage(key, null, ResourceManager.getPreferredLocale());
	}

	public synchronized static String getMessage(String key, Object[] arguments) {
		return ResourceManager.getMessage(key, arguments, ResourceManager.getPreferredLocale());
	}

	public static String getMessage(String key, String arg0) {
		Object[] arguments = { arg0 };
		return ResourceManager.getMessage(key, arguments);
	}

	public synchronized static String getMessage(String key, Object[] arguments, Locale locale) {
		// A given locale selects the bundle for that locale; otherwise messages come from the
		// bundle loaded by setResource.
		ResourceBundle bundle = m_resource;
		if (locale == null)
			ResourceManager.getPreferredLocale();
		else if (m_baseName != null)
			bundle = ResourceBundle.getBundle(m_baseName, locale);

		// retrieve the proper message
		String retString = "";
		try {
			// A missing key is reported as text, but a null m_resource or null key raises
			// NullPointerException instead.
			retString = MessageFormat.format(bundle.getString(key), arguments);
		} catch (MissingResourceException e) {
			// generate the errorMessage
			retString = "The resource " + key + " doesn't exists in the file WizardResources.properties. Can't show the message";
			System.out.println(retString);
		}
		return retString;
	}

	public static ResourceBundle getResourceBundle(String baseName) {
		return ResourceBundle.getBundle(baseName, ResourceManager.getPreferredLocale());
	}

	/**
	 * This method sets the base name of the Resource Bundle that will be used to display the
	 * messages.
	 * 
	 * @param baseName
	 *            is the base name of the Resource Bundle
	 */
	public static void setResource(String baseName) {
		m_resource = ResourceBundle.getBundle(baseName);
		m_baseName = baseName;
	}

	static Locale getPreferredLocale() {
		if (preferredLocale != null)
			return preferredLocale;
		String userDir = System.getProperty("user.home");
		// Falls back to user.home itself if the .TIBCO folder cannot be created; a later missing
		// file just yields the default locale.
		File dir = new File(userDir, ".TIBCO");
		if (!dir.exists()) {
			try {
				boolean created = dir.mkdir();
				if (!created) // the best we can do is try the userDir
					dir = new File(userDir);
			} catch (Exception e) {
				// an error in finding the preferred locale is not critical at all
				// just return the default locale
				// $JL-EXC$
				e.printStackTrace(System.err);
				Logger.enter(Logger.ERROR, e);
				return Locale.getDefault();
			}
		}
		File f = new File(dir, "g11n.properties");
		if (f.exists()) {
			try {
				FileInputStream fis = new FileInputStream(f);
				Properties p = new Properties();
				p.load(fis);
				String localeName = p.getProperty("desired.locale.notrans");
				if (localeName != null) {
					// The value is split on underscores, e.g. "fr_CA_x" gives language fr, country
					// CA, variant x; "de" gives just language de.
					StringTokenizer localeTokenizer = new StringTokenizer(localeName, "_");
					String language = null;
					String country = null;
					String variant = null;

					if (localeTokenizer.hasMoreTokens())
						language = localeTokenizer.nextToken();
					if (localeTokenizer.hasMoreTokens())
						country = localeTokenizer.nextToken();
					if (localeTokenizer.hasMoreTokens())
						variant = localeTokenizer.nextToken();

					// An empty value yields no tokens, so language stays null and the default is used.
					if (country != null) {
						if (variant != null)
							preferredLocale = new java.util.Locale(language, country, variant);
						else
							preferredLocale = new java.util.Locale(language, country);
					} else if (language != null)
						preferredLocale = new java.util.Locale(language);
				}
			} catch (IOException e) {
				// an error in finding the preferred locale is not critical at all
				// just return the default locale
				// $JL-EXC$
				e.printStackTrace(System.err);
				Logger.enter(Logger.ERROR, e);
				return Locale.getDefault();
			}
		}
		if (preferredLocale == null) {
			preferredLocale = Locale.getDefault();
		}
		// Also changes the JVM default locale, which affects every other locale-sensitive call in
		// the process.
		Locale.setDefault(preferredLocale);
		return preferredLocale;
	}
}
