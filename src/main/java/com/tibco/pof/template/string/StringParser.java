package com.tibco.pof.template.string;

import com.tibco.pof.template.impl.TemplateParser;

import java.io.IOException;
import java.util.List;

/**
 * A pluggable parser for one kind of expression; the manager asks every parser for its next prefix
 * and lets the earliest one consume the text.
 */
public interface StringParser extends TemplateParser {

  /**
   * Find the start index as the position which this parser can possibly handles.
   *
   * @param text The text from the beginning of text that the parser will handle.
   * @param context The context any previous parser has created.
   * @return the index this parser can start, -1 if this parser cannot handle such text any more.
   */
  public int nextPrefix(String text, List context);

  
  /**
   * Get the next expression in a text string.
   *
   * @param manager The manager who created this parser and is parsing the text content.
   * @param text The unparsed portion of the text input.
   * @param prefixIndex The Index where the starting expression begin.
   * @param context The context any previous parser has created.
   * @return the remaining string that has not been parsed, null if nothing remains.
   */
  public String nextElement(StringParsingManager manager, String text, int prefixIndex, List context) throws IOException;
  
}
