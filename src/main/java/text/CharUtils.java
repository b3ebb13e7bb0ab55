/*
 * Public entry points that pass whitespace tests, code-point char counts and locale-aware
 * upper-casing straight through to CharImpl.
 */
package text;

import java.util.Locale;

public abstract class CharUtils extends CharComparisons {

   public static boolean isWhitespace(char c) {
      return CharImpl.isWhitespace(c);
   }

   public static int charCount(int c) {
      return CharImpl.charCount(c);
   }

   public static String toUpperCase(char c, Locale locale) {
      return CharImpl.toUpperCase(c, locale);
   }
}
