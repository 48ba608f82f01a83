/*
 * Parses a recipe record of key, id, index, an int list and extra, and looks a recipe up by its id
 * and index pair in the Game's recipes array.
 */
package app.game;

import game2.Game;
import ralrarex.android.util.StringUtil;

public final class Recipe extends Entity {
   public static Game sharedCache;
   public int id;
   public int index;
   public int[] values;

   public Recipe() {
   }

   public Recipe(int recordId, String line) {
      this.key = recordId;
      if (sharedCache == null) {
         sharedCache = Game.getInstance();
      }

      // The line needs at least five columns. The recordId argument is overwritten by column 0.
      String[] fields = StringUtil.split(line, "\t", true, false);
      this.key = Integer.parseInt(fields[0]);
      this.id = Integer.parseInt(fields[1]);
      this.index = Integer.parseInt(fields[2]);
      this.values = Game.parseIntArray(fields[3]);
      this.extra = Integer.parseInt(fields[4]);
   }

   public static Recipe find(int id, int index) {
      // Uses Game.getInstance directly, so no recipe has to be parsed first. Returns the first
      // non-null match in array order, or null.
      Game game = Game.getInstance();

      for(int slot = 0; slot < game.recipes.length; ++slot) {
         if (game.recipes[slot] != null && game.recipes[slot].id == id
                 && game.recipes[slot].index == index) {
            return game.recipes[slot];
         }
      }

      return null;
   }
}
