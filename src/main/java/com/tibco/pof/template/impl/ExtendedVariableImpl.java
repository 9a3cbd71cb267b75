package com.tibco.pof.template.impl;

import com.tibco.pof.template.ExtendedVariable;
import com.tibco.pof.template.ParsedTemplate;
import com.tibco.pof.template.Printable;
import com.tibco.pof.template.PrintableString;
import com.tibco.pof.template.escape.EscapeHandler;

/**
 * Default implementation of an ExtendedVariable.
 *
 * @see com.tibco.pof.template.ExtendedVariable
 */
public class ExtendedVariableImpl
    extends TemplateVariableImpl implements ExtendedVariable {
  private String namespace;
  private String type;
  private String argument = null;
  private String escapeHandlerName = null;
  private int length = 0;
  private String defaultValue;
  private String format;
  private String cacheIdKey;    // full name, or namespace.type(argument)

  /**
   * Instantiates an extended variable in the template element tree.
   *
   * @param p The parent template.
   * @param n The full name of this variable.
   * @param c The content for this variable.
   * @param ns The namespace of this variable.
   * @param t The type of this variable within the namespace
   * @param a The arguments list
   */
  public ExtendedVariableImpl(ParsedTemplate p, String n, String c, String ns,
                              String t, String a) {
    super(p, n, c);
    namespace = ns;
    type = t;

    if (a == null || a.length() == 0) {
      cacheIdKey = n; // trivially computed cacheIdKey.
      return;
    }

    // Parses up to five comma-separated fields: argument, escape handler name, length, default,
    // format; quoted fields may contain commas.
    String remainder = a;
    String[] vals = new String[5];
    for (int i = 0; i < vals.length && remainder.length() != 0; ++i) {
      char start = remainder.charAt(0);
      if (start == ')') {
        break;
      }
      String next = null;
      // If the first character is an open quote, then extract the string
      // literal.
      if (start == '\'') {
        int quote = remainder.indexOf('\'', 1);
        // An unclosed quote takes text up to the first right paren, or to the end, and ends
        // parsing.
        if (quote == -1) {
          // No end quote? strange.
          int rightParen = remainder.indexOf(')');
          if (rightParen == -1) {
            next = remainder.substring(1);
            remainder = "";
          }
          else {
            next = remainder.substring(1, rightParen);
            remainder = "";
          }
        }
        else {
          // next is the literal (without quotes.)
          next = remainder.substring(1, quote);
          // remainder is the next comma or the rest of the string.
          remainder = remainder.substring(quote + 1);
        }
      }
      int comma = remainder.indexOf(',');
      if (comma == -1) {
        // No comma -- take the rest of the string then, removing the embedded
        // right paren.
        if (next == null) {
          int rightParen = remainder.indexOf(')');
          if (rightParen == -1) {
            next = remainder;
          }
          else {
            next = remainder.substring(0, rightParen);
          }
        }
        remainder = "";
      }
      else {
        if (next == null) {
          next = remainder.substring(0, comma);
          // See if it was an empty string.
          if (next.trim().equals("")) {
            next = null;
          }
        }
        remainder = remainder.substring(comma + 1);
      }

      vals[i] = next;
    }
    argument = vals[0];
    escapeHandlerName = vals[1];
    String sz = vals[2];
    if (sz != null && sz.length() > 0) {
      // A non-numeric length field throws NumberFormatException.
      length = new Integer(sz).intValue();
    }
    defaultValue = vals[3];
    format = vals[4];
    // e.g. namespace "ns", type "t", argument "x" gives "ns.t(x)"; without an argument the full
    // name is used instead.
    cacheIdKey = getNamespace() + "." + getType() + "(" + getArgument() + ")";
  }

  /**
   * Returns a key that a function cache lookup can use. Each unique functional
   * invocation should have a different key.
   *
   * @return the cacheIdKey.
   */
  public String getCacheIdKey() {
    return cacheIdKey;
  }

  /**
   * Wrap the value of an extended variable with some optional extra processing.
   * This method escapes the variable with its named escape handler, truncates
   * it to the given length and uses the default value if its interior is empty.
   *
   * @param v The interior value of the variable.
   * @return A processed printable value.
   */
  public Printable wrap(Printable v) {
    boolean modified = false;
    String base = null;

    // An empty value with no default is returned unchanged, skipping escaping and truncation.
    if (v.isEmpty()) {
      if (getDefault() == null || getDefault().length() == 0) {
        return v;
      }
      base = getDefault();
      modified = true;
    }

    if (getEscapeHandlerName() != null) {
      EscapeHandler h =
          mParsedTemplate.getTemplateBuilder().getEscapeHandler(
              getEscapeHandlerName());
      if (h != null) {
        modified = true;
        if (base == null) {
          base = v.toString();
        }
        base = h.escape(base);
      }
    }

    // Truncation runs after escaping, so it can cut an escape sequence; e.g. length 3 on "abcdef"
    // gives "abc".
    if (getLength() != 0) {
      if (base == null) {
        base = v.toString();
      }
      if (base != null && getLength() < base.length()) {
        base = base.substring(0, getLength());
        modified = true;
      }
    }

    // Returns the original object unless a step really changed the text.
    return modified ? (Printable) new PrintableString(base) : v;
  }

  // --------------------------------------------------------------------------

  public String getNamespace() {
    return namespace;
  }

  public String getType() {
    return type;
  }

  public String getArgument() {
    return argument;
  }

  public String getEscapeHandlerName() {
    return escapeHandlerName;
  }

  public int getLength() {
    return length;
  }

  public String getDefault() {
    return defaultValue;
  }

  public String getFormat() {
    return format;
  }
}
