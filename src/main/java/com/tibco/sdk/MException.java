/*
 * Checked exception whose message is looked up from registered message bundles when its code is
 * known, and is the code itself otherwise. The static initializer registers the SDK's own
 * subsystem bundle once, when the class loads, so SDK codes can resolve in any constructor. Each
 * constructor keeps the raw code and passes the resolved text to Exception, with up to eight
 * values filling placeholders %1 to %8 in order. appendMessage adds text after construction, and
 * getMessage joins it to the base message.
 */
package com.tibco.sdk;

import java.util.Locale;

// Class    : MException
// Description  : The base class for all checked exceptions
//                thrown explicitly by the SDK.

public class MException extends Exception
{
   /**
    * Holds the code exactly as passed, not the resolved text; it is null after the no-argument
    * constructor.
    */
   String errorCode;
   /**
    * Text from appendMessage; it stays null until the first non-null append.
    */
   String extraMessage = null;

   static {
      // Runs once on class load, before any constructor here. ResourceBundle.getBundle throws
      // MissingResourceException if the bundle cannot be found, and in a static initializer that
      // surfaces as ExceptionInInitializerError.
      MMessageBundle.addResourceBundle("AESDKJ", "com.tibco.sdk.MMessageSymbols");
   }

   public MException()
   {
      // The cast picks the String constructor. A null code fails isValidMessage, so the base
      // message is null and getMessage returns only appended text, which is "" at first.
      this((String)null);
   }

   public MException(String errorCode)
   {
      // The check looks the code up as given in the locale-independent table. On a miss the raw
      // code becomes the message, so an unregistered "ABC" gives the message "ABC".
      super(MMessageBundle.isValidMessage(errorCode) ?
                     MMessageBundle.getMessage(errorCode):errorCode);
      this.errorCode = errorCode;
   }

   public MException(String errorCode,
                                Object o1)
   {
      // The single value replaces only the first "%1" in the looked-up text.
      super(MMessageBundle.isValidMessage(errorCode) ?
                    MMessageBundle.getMessage(errorCode,o1):errorCode);
      this.errorCode = errorCode;
   }

   public MException(String errorCode,
                                Object o1,
                                Object o2)
   {
      super(MMessageBundle.isValidMessage(errorCode) ?
                    MMessageBundle.getMessage(errorCode,o1,o2):errorCode);
      this.errorCode = errorCode;
   }

   public MException(String errorCode,
                                Object o1,
                                Object o2,
                                Object o3)
   {
      super(MMessageBundle.isValidMessage(errorCode) ?
               MMessageBundle.getMessage(
                     errorCode,o1,o2,o3):errorCode);
      this.errorCode = errorCode;
   }

   public MException(String errorCode,
                                Object o1,
                                Object o2,
                                Object o3,
                                Object o4)
   {
      super(MMessageBundle.isValidMessage(errorCode) ?
            MMessageBundle.getMessage(
               errorCode,o1,o2,o3,o4):errorCode);
      this.errorCode = errorCode;
   }

   public MException(String errorCode,
                                Object o1,
                                Object o2,
                                Object o3,
                                Object o4,
                                Object o5)
   {
      super(MMessageBundle.isValidMessage(errorCode) ?
            MMessageBundle.getMessage(
                  errorCode,o1,o2,o3,o4,o5):errorCode);
      this.errorCode = errorCode;
   }

   public MException(String errorCode,
                                Object o1,
                                Object o2,
                                Object o3,
                                Object o4,
                                Object o5,
                                Object o6)
   {
      super(MMessageBundle.isValidMessage(errorCode) ?
            MMessageBundle.getMessage(
                  errorCode,o1,o2,o3,o4,o5,o6):errorCode);
      this.errorCode = errorCode;
   }

   public MException(String errorCode,
                                Object o1,
                                Object o2,
                                Object o3,
                                Object o4,
                                Object o5,
                                Object o6,
                                Object o7)
   {
      super(MMessageBundle.isValidMessage(errorCode) ?
            MMessageBundle.getMessage(
                  errorCode,o1,o2,o3,o4,o5,o6,o7):errorCode);
      this.errorCode = errorCode;
   }

   public MException(String errorCode,
                                Object o1,
                                Object o2,
                                Object o3,
                                Object o4,
                                Object o5,
                                Object o6,
                                Object o7,
                                Object o8)
   {
      super(MMessageBundle.isValidMessage(errorCode) ?
            MMessageBundle.getMessage(
                  errorCode,o1,o2,o3,o4,o5,o6,o7,o8):errorCode);
      this.errorCode = errorCode;
   }

   /**
    * Element i fills placeholder %(i+1). A null array leaves the looked-up text unformatted.
    */
   public MException(String errorCode, Object[] o)
   {
      super(MMessageBundle.isValidMessage(errorCode) ?
                     MMessageBundle.getMessage(errorCode,o):errorCode);
      this.errorCode = errorCode;
   }

   public MException(String errorCode, Object[] o, Locale locale)
   {
      // Both the check and the text use the table built for this locale, which exists only after a
      // bundle was added for that locale. With a null locale the check fails and the message is
      // the code.
      super(MMessageBundle.isValidMessage(errorCode, locale) ?
                     MMessageBundle.getMessage(errorCode,o,locale):errorCode);
      this.errorCode = errorCode;
   }

   public MException(MException e)
   {
      // e.getMessage() already includes e's appended text, so that text becomes part of this
      // exception's base message, while this object's own extraMessage starts empty.
      super(e.getMessage());
      this.errorCode = e.getErrorCode();
   }

   public MException(MRuntimeException e)
   {
      // Copies the runtime exception in the same way, taking its full message and its code.
      super(e.getMessage());
      this.errorCode = e.getErrorCode();
   }

   public String getErrorCode()
   {
      return errorCode;
   }

   public String getMessage()
   {
      // A base "Failed" with appended " (x)" gives "Failed (x)". With no base text, only the
      // appended part is returned.
      String msg = super.getMessage();
      String extraMsg = (extraMessage==null) ? "" : extraMessage;

      if (msg == null)
         return extraMsg;

      return msg + extraMsg;
   }

   public void appendMessage(String msg)
   {
      if (null == msg)
         return;

      // Fragments are joined in call order with no separator. A null fragment is ignored.
      extraMessage = (extraMessage==null) ? msg : extraMessage + msg;
   }
}
