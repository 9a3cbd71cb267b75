package com.tibco.pof.template.string;

import com.tibco.pof.template.StringTemplateBuilder;
import com.tibco.pof.template.TemplateIterator;
import com.tibco.pof.template.impl.TemplateIteratorImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses iterator blocks: a begin marker (mBeginPrefix name mBeginSuffix) opens a nested template,
 * and an end marker (mEndPrefix name mEndSuffix) closes the innermost open one, which must carry
 * the same name.
 */
public class IteratorParser implements StringParser {

  
  ///  Members 
  protected String mBeginPrefix;
  
  
  protected String mBeginSuffix;
  
  
  protected String mEndPrefix;
  
  
  protected String mEndSuffix;
  
  
  protected transient String mCurrentIteratorName;
  
  
  ///  Constructor 
  public IteratorParser(String beginPrefix, String beginSuffix, String endPrefix, String endSuffix) {
    if (beginPrefix == null) throw new IllegalArgumentException("beginPrefix must be specified.");
    if (beginSuffix == null) throw new IllegalArgumentException("prefixSuffix must be specified.");
    if (endPrefix == null) throw new IllegalArgumentException("endPrefix must be specified.");
    if (endSuffix == null) throw new IllegalArgumentException("endSuffix must be specified.");

    mBeginPrefix = beginPrefix;
    mBeginSuffix = beginSuffix;
    mEndPrefix = endPrefix;
    mEndSuffix = endSuffix;
  }



  
  ///  StringParser Interface
  /**
   * @see com.tibco.pof.template.string.StringParser#nextPrefix(java.lang.String, List)
   */
  public int nextPrefix(String text, List context) {
    int endPrefixIndex = text.indexOf(mEndPrefix);
    int startPrefixIndex = text.indexOf(mBeginPrefix);
    
    // Returns whichever marker occurs first, so an end marker before a later begin closes the
    // current block before another opens.
    if ((endPrefixIndex == -1) && (startPrefixIndex != -1)) {
      return startPrefixIndex;
    } else if ((endPrefixIndex != -1) && (startPrefixIndex == -1)) {
      return endPrefixIndex;
    } else if ((endPrefixIndex != -1) && (startPrefixIndex != -1)) {
      if (endPrefixIndex < startPrefixIndex) {
        // the next is the end of ieration.
        return endPrefixIndex;
      } else {
        // the next is the beginning of iteration.
        return startPrefixIndex;
      }
    } else {
      // not found
      return -1;
    }
  }
  
  
  /**
   * @see com.tibco.pof.template.string.StringParser#nextElement(com.tibco.pof.template.string.StringParsingManager, java.lang.String, int, List)
   */
  public String nextElement(StringParsingManager manager, String text, int prefixIndex, List context) throws IOException {
    // Begin markers are checked first, so if one prefix starts with the other, the begin form wins
    // at the same index.
    if (text.startsWith(mBeginPrefix, prefixIndex)) {
      // beginning iteratation;
      
      // append the content before this iterator to the enclosing iterator.
      if ((prefixIndex > 0) && (context.size() > 0)) {
        StringTemplateIterator existingIterator = (StringTemplateIterator)context.get(0);
        ParsedStringTemplate existingContext = (ParsedStringTemplate)existingIterator.getParsedTemplate();
        existingContext.parse(existingContext, text.substring(0, prefixIndex), new ArrayList<TemplateIterator>());
      }

      // find the suffix
      int suffixIndex = text.indexOf(mBeginSuffix, prefixIndex + mBeginPrefix.length());
      // A begin prefix without its suffix stops parsing instead of treating the rest as plain
      // text.
      if (suffixIndex == -1) {
        throw new IOException("Not a valid starting iterator starting at: " + text.substring(prefixIndex));
      }
      
      // record the content following this iterator declaration.
      String remains = text.substring(suffixIndex + mBeginSuffix.length());
      
      // initiate the iterator
      StringTemplateIterator iterator = new StringTemplateIterator(text.substring(prefixIndex + mBeginPrefix.length(), suffixIndex), text.substring(prefixIndex, suffixIndex + mBeginSuffix.length()));
      // The iterator body starts as an empty parsed template from the builder; later text is
      // parsed into it.
      iterator.setIteratorContent((ParsedStringTemplate)((StringTemplateBuilder)manager.getTemplateBuilder()).getParsedTemplate(""));

      // Only a top-level iterator is appended to the manager; nested ones go into their parent's
      // content so that output follows the nesting.
      if ((context == null) || (context.size() <= 0)) {
        // add this iterator into the manager
        manager.append(iterator);
      } else {
        // otherwise, put the iterator into the parent  context
        Object parent = context.get(0);
        // and only if the parent is iterator
        if (parent instanceof TemplateIterator) {
          ParsedStringTemplate parentTemplate = (ParsedStringTemplate)((StringTemplateIterator)parent).getParsedTemplate();
          parentTemplate.append(iterator);
        }
      }
      
      // push this iterator to the context
      context.add(0, iterator);
      
      // parsing the remaining content
      return remains;
      
    } else {
      // end iteration
      int suffixIndex = text.indexOf(mEndSuffix, prefixIndex + mEndPrefix.length());
      
      if (suffixIndex == -1) {
        throw new IOException("Not a valid closing iterator starting at: " + text.substring(prefixIndex));
      }
      // The text between the end prefix and end suffix is the name, and it must match the open
      // iterator's name exactly.
      String iteratorName = text.substring(prefixIndex + mEndPrefix.length(), suffixIndex);
      // if the context is empty, exception.
      if ((context == null) || (context.size() == 0)) {
        throw new IOException("Found extra closing iterator starting at: " + text.substring(prefixIndex));
      }


      // get the first  in context, and put the content before the remains this iterattor.
      Object iterator = context.remove(0);
      
      // double check if it's null 
      if (iterator == null) {
        throw new IOException("Found extra closing iterator starting at: " + text.substring(prefixIndex));
      } else {
        // Anything on top of the stack that is not an iterator means the end marker falls inside
        // some other construct.
        if (!(iterator instanceof TemplateIteratorImpl)) {
          throw new IOException("Found extra closing iterator inside another context starting at: " + text.substring(prefixIndex));
        }
      }
      if (!((TemplateIterator)iterator).getName().equals(iteratorName)) {
        throw new IOException("Found unmatched closing iterator with name " + iteratorName + " for ending iterator " + iterator + " was expected.");
      }
      
      // add the the string before this ending expression to the template
      StringTemplateIterator strIterator = (StringTemplateIterator)iterator;
      ParsedStringTemplate parsed = (ParsedStringTemplate)strIterator.getParsedTemplate();
      // The text before the end marker belongs to the iterator being closed, and it is parsed with
      // a fresh context so its own nesting checks run on their own.
      parsed.parse(parsed, text.substring(0, prefixIndex), new ArrayList<TemplateIterator>());
      
      // return the remaining text for parsing.
      return text.substring(suffixIndex + mEndSuffix.length());
    }
  }

}
