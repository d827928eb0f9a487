// Stand-in for the platform's message text helper: fills the {0}, {1}, ... places of a pattern.
package com.ralnoro.text;

public final class Message {
  private Message() {
  }

  /**
   * The pattern with each {n} replaced by the text of args[n]. Unlike java.text.MessageFormat,
   * quotes are kept as they are (patterns here are program code) and numbers are not formatted; a
   * place with no argument stays as written.
   */
  public static String format(String pattern, Object... args) {
    StringBuilder out = new StringBuilder(pattern.length());
    int i = 0;
    while (i < pattern.length()) {
      char c = pattern.charAt(i);
      int close = c == '{' ? pattern.indexOf('}', i) : -1;
      if (close > i + 1 && pattern.substring(i + 1, close).matches("\\d+")) {
        int index = Integer.parseInt(pattern.substring(i + 1, close));
        if (args != null && index < args.length) {
          out.append(String.valueOf(args[index]));
          i = close + 1;
          continue;
        }
      }
      out.append(c);
      i++;
    }
    return out.toString();
  }
}
