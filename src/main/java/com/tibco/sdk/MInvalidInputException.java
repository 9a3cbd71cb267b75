/*
 * Exception for parameters that fail a method's requirements. Each constructor passes its code and
 * values unchanged to the matching MException constructor, so lookup and %n substitution work the
 * same way.
 */
package com.tibco.sdk;

// Class    : MInvalidInputException
// Description  : Thrown when parameters of a method do not meet the
//                requirement.

public class MInvalidInputException extends MException
{
   /**
    * Implicitly calls MException(), so the code is null and the message is made only of appended
    * text.
    */
   public MInvalidInputException()
   {
   }

   public MInvalidInputException(MException e)
   {
      // Takes the code and the full message, appended text included, from the given exception.
      super(e);
   }

   public MInvalidInputException(String msg)
   {
      super(msg);
   }

   public MInvalidInputException(String msg, Object o1)
   {
      super(msg, o1);
   }

   public MInvalidInputException(String msg, Object o1, Object o2)
   {
      super(msg, o1, o2);
   }

   public MInvalidInputException(String msg, Object o1, Object o2, Object o3)
   {
      super(msg, o1, o2, o3);
   }

   public MInvalidInputException(String msg, Object o1, Object o2, Object o3, Object o4)
   {
      super(msg, o1, o2, o3, o4);
   }

   public MInvalidInputException(String msg, Object o1, Object o2, Object o3, Object o4, Object o5)
   {
      super(msg, o1, o2, o3, o4, o5);
   }

   public MInvalidInputException(String msg, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6)
   {
      super(msg, o1, o2, o3, o4, o5, o6);
   }

   public MInvalidInputException(String msg, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7)
   {
      super(msg, o1, o2, o3, o4, o5, o6, o7);
   }

   /**
    * Array values fill %1, %2 and so on in element order. A null array leaves the text as looked
    * up.
    */
   public MInvalidInputException(String msg, Object[] obj)
   {
      super(msg, obj);
   }
}
