/*
 * Parses a curve record with a table of pairs and a factor list, and finds curves by id and index.
 * levelsFor lazily builds two sets of eight tables from the pairs and returns the set and row
 * chosen by a character's growthRate and baseAttack.
 */
package app.game;

import game2.Game;
import java.lang.reflect.Array;
import ralrarex.android.util.StringUtil;

public final class SkillCurve extends Entity {
   public static Game sharedCache;
   public int id;
   public int index;
   private int[][] base;
   private int[] factors;
   private int[][][] levels;
   private int[][][] levelsScaled;

   public SkillCurve() {
   }

   public SkillCurve(int recordId, String line) {
      this.key = recordId;
      if (sharedCache == null) {
         sharedCache = Game.getInstance();
      }

      // The line needs at least six columns; column 3 is a '&' and ',' list and column 4 an int
      // list.
      String[] fields = StringUtil.split(line, "\t", true, false);
      this.key = Integer.parseInt(fields[0]);
      this.id = Integer.parseInt(fields[1]);
      this.index = Integer.parseInt(fields[2]);
      this.base = RangeTable.parseRanges(fields[3]);
      this.factors = Game.parseIntArray(fields[4]);
      this.extra = Integer.parseInt(fields[5]);
   }

   public static SkillCurve find(int id, int index) {
      Game game = Game.getInstance();

      // Uses Game.getInstance directly and returns the first non-null slot whose id and index both
      // match, or null.
      for(int slot = 0; slot < game.skillCurves.length; ++slot) {
         if (game.skillCurves[slot] != null && game.skillCurves[slot].id == id
                 && game.skillCurves[slot].index == index) {
            return game.skillCurves[slot];
         }
      }

      return null;
   }

   /**
    * Both caches are filled once, one table per baseAttack (0..7) with that row's factor added,
    * and later calls reuse them. The result is chosen by baseAttack, which must be 0..7. The
    * returned arrays are the cached ones, so changes made by a caller persist.
    */
   public final int[][] levelsFor(Character character) {
      int row;
      int entry;
      // Each base row needs at least two values, and factors needs at least eight entries. Only
      // the first two columns are kept, and row r adds factors[r] to the second value.
      if (this.levels == null) {
         int[] dimensions = new int[]{8, this.base.length, 2};
         this.levels = (int[][][])Array.newInstance(Integer.TYPE, dimensions);

         for(row = 0; row < this.levels.length; ++row) {
            for(entry = 0; entry < this.base.length; ++entry) {
               this.levels[row][entry][0] = this.base[entry][0];
               this.levels[row][entry][1] = this.base[entry][1];
               this.levels[row][entry][1] += this.factors[row];
            }
         }
      }

      if (this.levelsScaled == null) {
         int[] dimensions = new int[]{8, this.base.length, 2};
         this.levelsScaled = (int[][][])Array.newInstance(Integer.TYPE, dimensions);

         for(row = 0; row < this.levelsScaled.length; ++row) {
            for(entry = 0; entry < this.base.length; ++entry) {
               this.levelsScaled[row][entry][0] = this.base[entry][0];
               this.levelsScaled[row][entry][1] = this.base[entry][1];
               // The scaled value is two thirds of the base, truncated and raised to at least 1,
               // before the factor is added. Example: base 4 with factor 2 gives 2 + 2 = 4 here
               // but 6 in levels, while base 1 becomes 0, then 1, then 3.
               this.levelsScaled[row][entry][1] = this.levelsScaled[row][entry][1] * 2 / 3;
               if (this.levelsScaled[row][entry][1] <= 0) {
                  this.levelsScaled[row][entry][1] = 1;
               }

               this.levelsScaled[row][entry][1] += this.factors[row];
            }
         }
      }

      // A growthRate of 1 selects the unscaled tables; any other value selects the scaled ones.
      return character.growthRate == 1 ? this.levels[character.baseAttack] : this.levelsScaled[character.baseAttack];
   }
}
