/*
 * Carries a resource bundle name, a message key and format arguments, and turns them into text
 * only when getMessage is called. The plain constructors differ in whether the bundle falls back
 * to DEFAULT_BUNDLE and whether arguments are given. No message is passed to the Exception
 * constructor, so toString and getLocalizedMessage show the text from the overridden getMessage.
 */
package com.tibco.sdk.internal;

public class LocalizedException extends Exception {

    private String detail = null;
    private String bundleName = null;
    private String messageKey;
    private Object[] arguments = null;

    /**
     * Bundle used by the constructors that take no bundle name.
     */
    static final String DEFAULT_BUNDLE = "com.tibco.sdk.internal.CoreMessages";

    public LocalizedException (String bundleName, String messageKey, Object[] args) {
      this.bundleName = bundleName;
      this.messageKey = messageKey;
      this.arguments = args;
    }

    public LocalizedException (String bundleName, String messageKey) {
      this(bundleName, messageKey, null);
    }

    /**
     * Sets the fields directly; this has the same effect as delegating to the three-argument
     * constructor with DEFAULT_BUNDLE.
     */
    public LocalizedException (String messageKey, Object[] args) {
      this.bundleName = DEFAULT_BUNDLE;
      this.messageKey = messageKey;
      this.arguments = args;
    }

    public LocalizedException (String messageKey) {
      this(DEFAULT_BUNDLE, messageKey, null);
    }

    /**
     * A null source leaves every field null, so getMessage then fails and returns null.
     */
    public LocalizedException (LocalizedException e) {

      if (e != null) {
        // Copies references only, so this exception shares the source's argument array.
        this.detail = e.detail;
        this.bundleName = e.bundleName;
        this.messageKey = e.messageKey;
        this.arguments = e.arguments;
      }

    }

    /**
     * The text is looked up and formatted on every call. A missing bundle or key prints to stderr
     * and returns null instead of throwing.
     */
    public String getMessage() {

      try {

        java.util.ResourceBundle bundle =
            java.util.ResourceBundle.getBundle(bundleName);

        String localizedText = bundle.getString(messageKey);

        // Worked example: the text "Cannot open {0}" with arguments {"a.cfg"} gives "Cannot open
        // a.cfg". With null arguments MessageFormat leaves "{0}" in the text. A single quote in
        // the bundle text starts quoting, so a literal apostrophe must be written twice.
        return java.text.MessageFormat.format(localizedText, arguments);
      }
      catch (Exception e) {
        System.err.println("error retrieving message "
                           + messageKey
                           + " from module "
                           + bundleName
                           + " : "
                           + e.getMessage());
        return null;
      }
    }

}
