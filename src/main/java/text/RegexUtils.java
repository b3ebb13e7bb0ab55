/*
 * Wraps java.util.regex Matcher results as RegexMatch objects, or returns null when there is no
 * match. It also turns a group's start and end into a Kotlin IntRange.
 */
package text;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public abstract class RegexUtils {

   private static final RegexMatch createFindResult(Matcher matcher, int startIndex, CharSequence input) {
      // find(startIndex) resets the matcher and searches from that index, giving null when nothing
      // is found.
      return matcher.find(startIndex)?new RegexMatchImpl(matcher, input):null;
   }

   private static final RegexMatch createMatchResult(Matcher matcher, CharSequence input) {
      // matches() succeeds only if the whole input matches, unlike find.
      return matcher.matches()?new RegexMatchImpl(matcher, input):null;
   }

   public static final RegexMatch findMatch(Matcher matcher, int startIndex, CharSequence input) {
      return createFindResult(matcher, startIndex, input);
   }

   public static final RegexMatch matchEntire(Matcher matcher, CharSequence input) {
      return createMatchResult(matcher, input);
   }

   private static final IntRange toRange(MatchResult result, int group) {
      // until makes the end exclusive: a group from 3 to 7 gives 3..6. An unmatched group has
      // start and end of -1, which gives an empty range.
      return RangesKt.until(result.start(group), result.end(group));
   }

   public static final IntRange groupRange(MatchResult result, int group) {
      return toRange(result, group);
   }
}
