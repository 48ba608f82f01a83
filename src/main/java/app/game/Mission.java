/*
 * Parses tab-separated mission records and finds missions in the shared Game's shapes array,
 * either by kind or by flag 2. sharedCache is set only by the parsing constructor, and the static
 * finders read it, so at least one Mission must be parsed before they are called.
 * secondsUntilDeadline counts down to midnight of the current day, and does so only for missions
 * whose first range row marks a deadline.
 */
package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class Mission extends Entity {
   public static Game sharedCache;
   public String title;
   public int kind;
   public int reward;
   public int target;
   public int duration;
   public int step;
   public String text;
   public int[][] ranges;
   public int[] ids;
   public int count;
   public int amount;

   public Mission() {
   }

   /**
    * The line needs at least 11 columns. The recordId argument is overwritten by column 0, column
    * 8 is read by RangeTable.parseRanges and column 9 by Game.parseIntArray.
    */
   public Mission(int recordId, String line) {
      this.key = recordId;
      if (sharedCache == null) {
         sharedCache = Game.getInstance();
      }

      String[] fields = StringUtil.split(line, "\t", true, false);
      this.key = Integer.parseInt(fields[0]);
      this.title = fields[1];
      this.kind = Integer.parseInt(fields[2]);
      this.reward = Integer.parseInt(fields[3]);
      this.target = Integer.parseInt(fields[4]);
      this.duration = Integer.parseInt(fields[5]);
      this.step = Integer.parseInt(fields[6]);
      this.text = fields[7];
      this.ranges = RangeTable.parseRanges(fields[8]);
      this.ids = Game.parseIntArray(fields[9]);
      this.extra = Integer.parseInt(fields[10]);
   }

   public static Mission findKind2() {
      // Each finder scans the array in order, skips null slots and returns the first match, or
      // null when nothing matches.
      for(int index = 0; index < sharedCache.shapes.length; ++index) {
         if (sharedCache.shapes[index] != null && sharedCache.shapes[index].kind == 2) {
            return sharedCache.shapes[index];
         }
      }

      return null;
   }

   public static Mission findActive() {
      for(int index = 0; index < sharedCache.shapes.length; ++index) {
         if (sharedCache.shapes[index] != null && sharedCache.shapes[index].hasFlag(2)) {
            return sharedCache.shapes[index];
         }
      }

      return null;
   }

   public static Mission findKind1() {
      for(int index = 0; index < sharedCache.shapes.length; ++index) {
         if (sharedCache.shapes[index] != null && sharedCache.shapes[index].kind == 1) {
            return sharedCache.shapes[index];
         }
      }

      return null;
   }

   /**
    * Only missions whose first range row has second value 10 have a deadline. Every other mission
    * returns -1, and that row needs at least two values. At 22:30:15 the formula gives 1*3600 +
    * 29*60 + 45 = 5385.
    */
   public final long secondsUntilDeadline() {
      return this.ranges.length != 0 && this.ranges[0][1] == 10
              ? (23 - Game.currentHour()) * 60 * 60 + (59 - Game.currentMinute()) * 60 + (60 - Game.currentSecond())
              : -1L;
   }
}
