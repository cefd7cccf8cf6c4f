/*
 * Parses decimal or hex text into an int, falling back to the default for null or unparsable text.
 */
package app.media;

public final class NumberParser {
   public static int parseNumber(String text, int defaultValue) {
      try {
         int index;
         // values written as "0x..." are parsed as hexadecimal
         if ((index = text.toLowerCase().indexOf('x')) > 0) {
            return Integer.parseInt(text.substring(index + 1), 16);
         }

         // An x at index 0, as in x1F, is not taken as hex, so it fails here and returns
         // defaultValue.
         return Integer.parseInt(text);
      } catch (Exception e) {
         return defaultValue;
      }
   }
}
