/*
 * Compares two characters either exactly or ignoring case, checking both the upper- and lower-case
 * forms.
 */
package text;

abstract class CharComparisons extends CharImpl {

   public static final boolean charsEqual(char first, char second, boolean ignoreCase) {
      boolean result = true;
      if (first != second) {
         if (!ignoreCase) {
            return false;
         }

         char upperFirst = Character.toUpperCase(first);
         char upperSecond = Character.toUpperCase(second);
         // Lower-casing the upper forms also matches letters whose upper forms differ but whose
         // lower forms agree.
         if (upperFirst != upperSecond && Character.toLowerCase(upperFirst) != Character.toLowerCase(upperSecond)) {
            result = false;
         }
      }

      return result;
   }
}
