package com.tibco.pof.template.string;

import com.tibco.pof.template.ParsedTemplate;
import com.tibco.pof.template.Printable;
import com.tibco.pof.template.SubstitutionElement;

import java.io.IOException;
import java.util.List;

/**
 * Any who handles string parsing should provide addition method than what a regular parser manager has.
 *
 */
public interface StringParsingManager extends ParsedTemplate {

  /**
   * Parse a string content
   * 
   * @param manager any parser manager that manager this string parsing
   * @param text text with content to be parsed
   * @param context context of any previous parser
   * @return remainings that are not parsed by the parser.
   * @throws IOException
   */
  public String parse(StringParsingManager manager, String text, List context) throws IOException;

  /**
   * Append a printable/Substitutional element to the existing content.
   * 
   * @param element element/variable to append
   */
  public void append(Printable element);

  /**
   * Adds a substitution element such as a variable.
   */
  public void append(SubstitutionElement elem);
  
  /**
   * Adds several elements at once.
   */
  public void append(List elements);
}
