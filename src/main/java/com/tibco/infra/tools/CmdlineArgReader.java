package com.tibco.infra.tools;

/**
 * Reader for command line arguments. This does not print any usage output or perform
 * any arg verification.
 *
 * Usage:
 *     String arg = new CmdlineArgReader(args).get("-arg");  // args --> main(String args[])
 *
 */
public class CmdlineArgReader {
  private String[] args;

  public CmdlineArgReader(String[] args) {
    this.args = args;
  }

  /**
   * Returns the token after the first match, so "tag" and "-tag" are the same; a trailing flag, a
   * null array or a null entry gives null.
   */
  public String get(String name) {
    if (!name.startsWith("-")) {
        name = "-" + name;
    }
    try {
      int len = args.length;
      for (int nn = 0; nn < len; nn++) {
        if (args[nn].equals(name) && ((nn + 1) < len)) {
          return args[nn + 1];
        }
      }
    } catch(Exception e) {
      return null;
    }
    return null;
  }
}
