package com.tibco.pof.template.string;

import com.tibco.pof.template.PrintableString;
import com.tibco.pof.template.impl.ExtendedVariableImpl;
import com.tibco.pof.template.impl.TemplateVariableImpl;

import java.io.IOException;
import java.util.List;

/**
 * Parses prefix name suffix variables; a name like obj.method(arg becomes an extended variable.
 */
public class VariableParser implements StringParser {

  
  ///  Members
  protected  String mPrefix;
  
  
  protected String mSuffix;

  
  /// Constructor
  public VariableParser(String prefix, String suffix) {
    if (prefix == null) throw new IllegalArgumentException("prefix must be specified.");
    if (suffix == null) throw new IllegalArgumentException("suffix must be specified.");
    
    mPrefix = prefix;
    mSuffix = suffix;
  }
  
  
  ///  StringParser  Interface
  /**
   * @see com.tibco.pof.template.string.StringParser#nextPrefix(java.lang.String, java.util.List)
   */
   public int nextPrefix(String text, List context) {
     // Reports no match while any iterator is open, so inside iterators only the iterator parser
     // finds prefixes.
     if ((context != null) && (!context.isEmpty())) {
       return -1;
     }
     return text.indexOf(mPrefix);
   }

   
   /**
    * @see com.tibco.pof.template.string.StringParser#nextElement(com.tibco.pof.template.string.StringParsingManager, java.lang.String, int, java.util.List)
    */
   public String nextElement(StringParsingManager manager, String text, int prefixIndex, List context) throws IOException {
     
     int startIndex = prefixIndex + mPrefix.length();
     int suffixIndex = text.indexOf(mSuffix, startIndex);
     
     // A prefix with no suffix is kept as literal text, and parsing stops because nothing remains.
     if (suffixIndex == -1) {
       // not a full var expression
       manager.append(new PrintableString(text.substring(prefixIndex)));
       return null;
     }
     
     String var = text.substring(startIndex, suffixIndex);
     
     int argIndex = var.indexOf('(');
     int dotIndex = var.indexOf('.');
     // Extended form only when a dot exists and comes at or before the parenthesis, if any. With no
     // parenthesis, names like "a.b" are also treated as extended variables without an argument.
     if ((dotIndex != -1) && ((argIndex == -1) || (dotIndex <= argIndex))) {
       // variable with an argument
       String argument = "";
       String mth;
       if (argIndex != -1) {
         // The argument runs from after '(' to the end of the name, so for "a.m(x)" it is "x)",
         // including the closing parenthesis.
         argument = var.substring(argIndex + 1);
         mth = var.substring(dotIndex + 1, argIndex);
       } else {
         mth = var.substring(dotIndex + 1);
       }
       
       manager.append(new ExtendedVariableImpl(manager, var, text.substring(prefixIndex, suffixIndex + mSuffix.length()), var.substring(0, dotIndex), mth, argument)); 
     } else {
       // simple expression
       manager.append(new TemplateVariableImpl(manager, var, text.substring(prefixIndex, suffixIndex + mSuffix.length())));
     }
     return text.substring(suffixIndex + mSuffix.length());
   }
}
