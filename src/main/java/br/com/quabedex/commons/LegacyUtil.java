/*
 * Returns the text that follows a reference string, up to the end of that line. Options pick the
 * last occurrence instead of the first, or join the next line to the result. Every failure yields
 * an empty string.
 */
package br.com.quabedex.commons;

/**
 * Utilidades para diretivas portadas do modelo antigo de JAVA
 */
public class LegacyUtil {

  public static String findLine(String text, String reference) {
    return findLine(text, reference, false);
  }

  /**
   * Find the line main data
   * @param text
   * @param reference E.g.: SUSEP n 12345.0123123/211-12
   * @param useLastIndexOf
   ** @return String
   */
  public static String findLine(String text, String reference, boolean useLastIndexOf) {
    return findLine(text, reference, useLastIndexOf, false);
  }

  public static String findLine(String text, String reference, boolean useLastIndexOf, boolean get2ndLine){
    try {
      int beginIndx;
      String line1;
      if (!useLastIndexOf) {
        beginIndx = text.indexOf(reference);
        if (beginIndx < 0) {
          return "";
        }
        // Skips past the reference itself so that only the text after it is kept.
        beginIndx += reference.length();
        // Turns CRLF and lone CR into LF, so the newline search below works for any line ending.
        // The last-occurrence branch does not do this.
        line1 = text.substring(beginIndx).trim().replaceAll("\r\n", "\n").replaceAll("\r", "\n");
        if (line1.contains("\n")) {
          if (get2ndLine) {
            String line2 = line1.substring(line1.indexOf("\n") + 1);
            line1 = line1.substring(0, line1.indexOf("\n"));
            // If no third line follows, indexOf returns -1 and substring throws, so the whole call
            // returns "". Example: "Ref: A\nB" with reference "Ref:" gives line1 "A\nB" and line2
            // "B", then the exception leads to "".
            line1 = line1 + " " + line2.substring(0, line2.indexOf("\n"));
          } else {
            line1 = line1.substring(0, line1.indexOf("\n"));
          }
        }
        return line1.trim();
      } else {
        beginIndx = text.lastIndexOf(reference);
        if (beginIndx < 0) {
          return "";
        }
        beginIndx += reference.length();
        line1 = text.substring(beginIndx).trim();
        if (line1.contains("\n")) {
          line1 = line1.substring(0, line1.indexOf("\n"));
        }
        return line1.trim();
      }
    } catch (Exception e) {
      // Also catches exceptions from a null text or reference, so any error gives an empty result.
      return "";
    }
  }

}
