package com.tibco.pof.template.string;

import com.tibco.pof.template.ParsedTemplate;
import com.tibco.pof.template.PrintableString;
import com.tibco.pof.template.StringTemplateBuilder;
import com.tibco.pof.template.Template;
import com.tibco.pof.template.impl.AbstractParsedTemplate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of ParsedTemplate for string content.
 */
public class  ParsedStringTemplate extends AbstractParsedTemplate implements ParsedTemplate, StringParsingManager {

  /// Constructor
  public ParsedStringTemplate(StringTemplateBuilder builder, String str) throws IOException {
    mBuilder = builder;
    // Parsing happens at construction, so a malformed template fails here with an IOException.
    parse(this, str, new ArrayList<>());
  }
  
  
  /** 
   * @see com.tibco.pof.template.ParsedTemplate#getTemplate()
   * @see ParsedTemplate#getTemplate()
   */
  public Template getTemplate() {
    return new StringTemplate(this);
  }
  
  
  ///  StringParsingManager Interface
  /**
   * @see com.tibco.pof.template.string.StringParsingManager#parse(com.tibco.pof.template.string.StringParsingManager, java.lang.String, List)
   */
  public String parse(StringParsingManager manager, String text, List context) throws IOException {
    StringParser lastParser;
    int nextPrefixIndex;

    // Each pass picks the parser whose prefix occurs earliest, lets it consume one element, and
    // continues on the text it returns; a null or empty return ends the loop.
    while ((text != null) && (text.length() > 0)) {
      lastParser = null;
      nextPrefixIndex = -1; 

      List parsers = mBuilder.getParsers();
      for (int idx = 0, size = parsers.size(); idx < size; idx++) {
        // for each expression parser, find the next index of expression start
        StringParser parser = (StringParser )parsers.get(idx);
        int index = parser.nextPrefix(text, context);
        // On a tie, the parser listed first in the builder keeps the match, because only a
        // strictly smaller index replaces it.
        if ((index != -1) && ((nextPrefixIndex == -1) || (index < nextPrefixIndex))) {
          // record the the parser that start the earliest expression
          lastParser = parser;
          nextPrefixIndex = index;
        }
      }
        
      if (nextPrefixIndex == -1) {
        // no parser will parse it, means no expression found.
        // accept the parsed text and stop parsing.
        manager.append(new PrintableString(text));
        break;
      } else {
        Object previous = null;
        if (context.size() > 0) {
          previous = context.get(0);
        }
        // Leading text is emitted here only at top level; inside an iterator, the iterator parser
        // routes it into the iterator's own content.
        if (previous == null) {
          // add the skipped string to the manager before this expression.
          if (nextPrefixIndex > 0) {
            manager.append(new PrintableString(text.substring(0, nextPrefixIndex)));
          }  
        }
        text = lastParser.nextElement(manager, text, nextPrefixIndex, context);
      }
    }
    
    // Any iterator still open once the text runs out has no matching end marker.
    if (context.size() > 0) {
      throw new IOException("Missing end parser for " + context.get(0));
    }
    // Everything is consumed, so nothing remains for the caller.
    return null;
  }
}
