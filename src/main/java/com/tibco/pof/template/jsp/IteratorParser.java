/*
 * Recognises iterator begin and end tags in JSP template text and builds a tree of
 * JspTemplateIterator elements from them. nextPrefix finds where the next tag starts. nextElement
 * consumes the tag at that position and returns the text after it for the next round, or null when
 * the rest is kept as literal text. The context stack keeps open iterators with the innermost at
 * index 0: a begin tag pushes a new iterator there and an end tag pops it. Text found before a tag
 * is parsed into the content of the innermost open iterator.
 */
package com.tibco.pof.template.jsp;

import com.tibco.pof.template.JspTemplateBuilder;
import com.tibco.pof.template.PrintableString;
import com.tibco.pof.template.TemplateIterator;
import com.tibco.pof.template.impl.TemplateIteratorImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IteratorParser implements JspParser {
  protected String mBeginTag;
  protected String mEndTag;
  protected transient String mCurrentIteratorName;

  /**
   * Both tags are required and are stored as given; matching is case-sensitive, because
   * String.indexOf and startsWith are.
   */
  public IteratorParser(String beginTag, String endTag) {
    if (beginTag == null)
      throw new IllegalArgumentException("beginTag must be specified.");

    if (endTag == null)
      throw new IllegalArgumentException("endPrefix must be specified.");

    mBeginTag = beginTag;
    mEndTag = endTag;
  }



  /**
   * Returns the earlier of the first end tag and the first begin tag, or -1 when neither occurs;
   * contextStack is not consulted. For example, an end tag at 4 and a begin tag at 10 give 4.
   */
  public int nextPrefix(String content, List contextStack) {
    int nextEndPrefix = content.indexOf(mEndTag);
    int nextBeginPrefix = content.indexOf(mBeginTag);

    if (nextEndPrefix == -1 && nextBeginPrefix != -1)
      return nextBeginPrefix;

    if (nextEndPrefix != -1 && nextBeginPrefix == -1)
      return nextEndPrefix;

    if (nextEndPrefix != -1 && nextBeginPrefix != -1) {
      if (nextEndPrefix < nextBeginPrefix)
        return nextEndPrefix;
      else
        return nextBeginPrefix;
    }

    return -1;
  }



  public String nextElement(final JspParsingManager parser, final String content, final int position, final List contextStack) throws IOException {
    // A begin tag takes this branch, and any other position is handled as an end tag, so the
    // position must be one that nextPrefix found.
    if (content.startsWith(mBeginTag, position)) {
      // Text before the tag belongs to the innermost open iterator; when the stack is empty, that
      // text is not parsed here.
      if (position > 0) {
        if (contextStack.size() > 0) {
          JspTemplateIterator iterator = (JspTemplateIterator) contextStack.get(0);
          ParsedJspTemplate template = (ParsedJspTemplate)iterator.getParsedTemplate();
          template.parse(template, content.substring(0, position), new ArrayList());
        }
      }

      int startIndex    = position + mBeginTag.length();
      // The tag ends at the first '>' after the tag name.
      int closingIndex  = content.indexOf(">", startIndex);

      if (closingIndex == -1) {
        // No closing > should be treated as content
        parser.append(new PrintableString(content.substring(position)));
        return null;
      }

      // closingIndex is at least startIndex, so this charAt is in range. A tag name followed by
      // '>' or by any character other than a space has no attributes and goes to the literal-text
      // branch.
      boolean hasAttributes = content.charAt(startIndex)==' ';

      String elementName = null;
      String elementContent = null;

      String elementAttributes  = null;

      // Computed before the attributes are parsed, but returned only when an iterator is created.
      String remainingContent = content.substring(closingIndex + 1);

      if (hasAttributes) {
        // Only the text between the tag name and '>' is parsed, and keys are lowercased, so NAME=
        // and name= both supply the name.
        HashMap attList = parseAtributeList(content.substring(startIndex, closingIndex));

        elementName = (String)attList.get("name");

        if (elementName == null) {
          // No attribute named NAME should be treated as content
          parser.append(new PrintableString(content.substring(position)));
          return null;
        }

        // The whole opening tag, from its first character through '>', is kept with the iterator.
        elementAttributes = content.substring(position, closingIndex+1);

        JspTemplateIterator templateIterator = new JspTemplateIterator(elementName, elementAttributes);

        JspTemplateBuilder templateBuilder = (JspTemplateBuilder)parser.getTemplateBuilder();
        // Each iterator gets its own empty parsed template from the builder, which collects the
        // text and nested elements between its tags.
        ParsedJspTemplate iteratorContent = (ParsedJspTemplate)templateBuilder.getParsedTemplate("", null, null, null, null);

        templateIterator.setIteratorContent(iteratorContent);

        // A nested iterator is appended to the content of its enclosing iterator, and a top-level
        // one is appended to the manager's output. If the innermost context is not a
        // TemplateIterator, the new iterator is appended to neither.
        if (contextStack != null && contextStack.size() > 0) {
          Object calledFrom = contextStack.get(0);
          if (calledFrom instanceof TemplateIterator) {
            ParsedJspTemplate calledFromTemplate = (ParsedJspTemplate)((JspTemplateIterator)calledFrom).getParsedTemplate();
            calledFromTemplate.append(templateIterator);
          }
        }
        else {
          parser.append(templateIterator);
        }

        // Pushed after it is appended, so the text up to the matching end tag is parsed into this
        // iterator.
        contextStack.add(0, templateIterator);

        return remainingContent;
      }
      else {
        // no attribute, just move on as content
        parser.append(new PrintableString(content.substring(position)));
        return null;
      }
    }
    else {
      // Worked example: position 5 with a 10-character end tag gives 15, or 16 if the end tag
      // lacks its own '>' and the next character is '>'.
      int endIndex  = position + mEndTag.length();

      if (!mEndTag.endsWith(">") && content.charAt(endIndex)=='>')
        endIndex++;

      // An end tag with no open iterator is rejected.
      if (contextStack == null || contextStack.size()==0 )
        throw new IOException("Found extra closing iterator starting at: " + content.substring(position) );
      else {
        // Pops the innermost context; on the error paths below it stays removed.
        Object calledFrom = contextStack.remove(0);

        if (calledFrom == null)
          throw new IOException("Found extra closing iterator starting at: " + content.substring(position) );
        else if (! (calledFrom instanceof TemplateIteratorImpl))
          throw new IOException("Found extra closing iterator inside another context starting at: " + content.substring(position) );
        else {
          ParsedJspTemplate iteratorContent = (ParsedJspTemplate)((JspTemplateIterator)calledFrom).getParsedTemplate();

          // Text between the previous tag and this end tag becomes the tail of the closed
          // iterator's content.
          iteratorContent.parse(iteratorContent, content.substring(0, position), new ArrayList());

          return content.substring(endIndex);
        }
      }
    }
  }



  /**
   * Splits key="value" pairs. Spaces and '=' count only inside double quotes, '=' outside quotes
   * ends a key, and a closing quote stores the value under the lowercased key. Example:
   * NAME="rows" max="5" yields name=rows and max=5. Characters outside quotes after a value start
   * the next key.
   */
  private HashMap parseAtributeList(String attributes) {
    attributes = attributes.trim();
    HashMap attList = new HashMap();
    StringBuffer token = new StringBuffer();
    String toKenName = null;
    boolean nameFound = false;

    int endIndex = 0;
    int startIndex = 0;

    if (attributes.length() == 0) {
      return attList;
    }

    boolean inStringConstant = false;
    char currentChar;
    for(int i=0,length=attributes.length(); i<length; i++) {
      currentChar = attributes.charAt(i);

      if (currentChar == ' ') {
        if (inStringConstant)
          token.append(currentChar);

        // ignore out-of string spaces
      }
      else if (currentChar == '=') {
        if (inStringConstant)
          token.append(currentChar);
        else {
          nameFound = false;
          toKenName = token.toString();
          token = new StringBuffer();
        }
      }
      else if (currentChar == '"') {
        if (inStringConstant == false) {
          inStringConstant = true;
        }
        else {
          inStringConstant = false;
          String value = token.toString();
          token = new StringBuffer();

          toKenName = toKenName.toLowerCase();
          attList.put(toKenName, value);
          nameFound = true;
        }
      }
      else {
        token.append(currentChar);
      }
    }

    return attList;
  }


  private String getRemainingContent(String content, int position) throws IOException {
    int nestingLevel = 1;

    int nextIndex = position;
    int nextBeginIndex;
    int nextEndIndex;

    do {
      nextBeginIndex = content.indexOf(mBeginTag, nextIndex);
      nextEndIndex = content.indexOf(mEndTag, nextIndex);

      if (nextBeginIndex != -1 && nextEndIndex != -1) {
        if (nextBeginIndex < nextEndIndex) {
          nestingLevel++;
          nextIndex = nextBeginIndex + mBeginTag.length();
        }
        else {
          nestingLevel--;
          nextIndex = nextEndIndex + mEndTag.length();
        }
      }

      if (nextBeginIndex == -1 && nextEndIndex != -1) {
        nestingLevel--;
        nextIndex = nextEndIndex + mEndTag.length();
      }

      if (nextEndIndex == -1) {
        throw new IOException("Not a valid closing iterator starting at: " + content.substring(position));
      }

      if (nextIndex == -1) {
        throw new IOException("Not a valid iterator tag at: " + content.substring(position));
      }
    }
    while (nestingLevel != 0);

    return content.substring(position, nextIndex);
  }


  private int indexOf(String buffer, char[] candidates, int startIndex) {
    int length = buffer.length();

    char currentChar;
    for (int i=startIndex; i < length; i++) {
      currentChar = buffer.charAt(i);
      for (int j=0; j < candidates.length; j++) {
        if (currentChar == candidates[j]) {
          return i;
        }
      }
    }

    return -1;
  }
}
