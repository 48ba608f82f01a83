/*
 * Parses a 50-column tab-separated record into a character's stats, then derives level-scaled
 * stats and action and counter values from how a primary and a secondary value match its favoured
 * and disliked tiers and bonuses. reset, or readState, builds the per-instance partsTable; the
 * skill, part and save methods read that table, so one of the two must run before them, and
 * writeState saves it in the layout readState expects. Drawing, rating and portrait lookups go
 * through the static sharedCache Game, which the first parsing constructor sets. Which branch
 * draws the character depends on kind.
 */
package app.game;

import game2.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Vector;
import ralrarex.android.ui.Canvas;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

public final class Character extends Entity {
   /**
    * Shared by every Character and set only by the parsing constructor. A Character made with the
    * no-argument constructor can draw or look up records only after some other Character has been
    * parsed.
    */
   public static Game sharedCache;
   public static final int[] zeroSlot = new int[]{0};
   public static final int[] zeroTriple = new int[]{0, 0, 0};
   public static final int[] rangeIndex = new int[]{0, 1, 2, 3};
   public static final int[] rangeIndexCopy = new int[]{0, 1, 2, 3};
   public static final int[] levelOrder = new int[]{-1, 3, 1, 0, 2, 4};
   public static final String[] slotNames = new String[]{"变身服装", "交通工具", "帽子", "首饰"};
   public static final String[] gradeNames = new String[]{"", "F", "E", "D", "C", "B", "A", "S"};
   public static final String[] roleNames = new String[]{"擅长", "执着"};
   /**
    * Six entries, read by index 0..5 through baseRate, maxMorale and gaugeRates; any other index
    * throws ArrayIndexOutOfBoundsException.
    */
   public static final int[] baseRates = new int[]{100, 100, 100, 100, 100, 100};
   public static final int[] rateLimits = new int[]{100, 100, 75, 50, 35, 25};
   /**
    * priceTable and maxPrices also have six entries each, read by price or gaugeLength and by
    * maxPrice or maxSkillGauge.
    */
   public static final int[] priceTable = new int[]{400, 800, 600, 400, 200, 100};
   public static final int[] maxPrices = new int[]{800, 800, 600, 400, 320, 200};
   public static int counterA;
   public static Vector<int[]> pendingEntries;
   public static Vector<int[]> historyEntries;
   public static int[] slotIds;
   public static int[] slotLevels;
   public static int counterB;
   public static int counterC;
   public static int counterD;
   public static int counterE;
   public static int counterF;
   public static int counterG;
   public static int counterH;
   public static int counterI;
   public int kind;
   public String name;
   public int id;
   public int strength;
   public int agility;
   public int intellect;
   public int stamina;
   public int baseAttack;
   public int baseDefense;
   public int partSlot;
   public int partSlotAlt;
   public int minLevel;
   public int growthRate;
   public int growthBonus;
   public int hitRate;
   public int extraN;
   public int extraO;
   public int cooldown;
   public int[][] skillTable;
   public int[][] rangeTable;
   public int stage;
   public int tierTop;
   public int tierBottom;
   public int bonusHigh;
   public int bonusLow;
   public int statWidth;
   public int statHeight;
   public int statDepth;
   public int statWeight;
   public int valueE;
   public int valueF;
   public int valueG;
   public int valueH;
   public int valueI;
   public int valueJ;
   public int critRate;
   public int dodgeRate;
   public int maxLevel;
   public int level;
   public boolean active;
   public int fatigue;
   public int durability;
   /**
    * A value of -1 means there is no current item. getOverrideItem then returns null unless extraR
    * is set, and reset replaces the value with the first skill's id when the record has skills.
    */
   public int currentItemId = -1;
   public int coins;
   public int experience;
   public boolean flagLocked = false;
   public int reserveValue;
   public int valueA;
   public int valueB;
   public int valueC;
   public int valueD;
   public int posX;
   public int posY;
   public int modeFlag;
   public int extraP;
   public int extraQ;
   public int extraR;
   public int extraT;
   public int extraU;
   public int extraV;
   public int extraW;
   public int extraX;
   public int extraY;
   /**
    * Each row built by reset has five columns: item id, two values copied from the skill row, an
    * active flag that getSkills and markPart use, and the source row index. Rows restored by
    * readState keep whatever length was saved.
    */
   public int[][] partsTable;
   /** The same table as partsTable (set together with it). */
   public int[][] skillSlots;
   /** As a monster (a soul): posX/posY its draw offset, hitRate its accuracy, dodgeRate its escape rate, rangeTable its drops ({item, rate} rows). */
   public int offsetX, offsetY, accuracy, escapeRate;
   public int[][] drops;
   /** The same table as baseRates. */
   public static final int[] gaugeRates = baseRates;

   public Character() {
   }

   /**
    * The line needs at least 50 tab-separated columns in the order assigned below, and a
    * non-numeric column throws NumberFormatException. The id argument is kept in id, while key
    * comes from column 0. Columns 41 and 48 are lists in the '&' and ',' format read by
    * RangeTable.parseRanges.
    */
   public Character(int id, String line) {
      this.id = id;
      if (sharedCache == null) {
         sharedCache = Game.getInstance();
      }

      String[] fields = StringUtil.split(line, "\t", true, false);
      this.key = Integer.parseInt(fields[0]);
      this.name = fields[1];
      this.kind = Integer.parseInt(fields[2]);
      this.baseAttack = Integer.parseInt(fields[3]);
      this.baseDefense = Integer.parseInt(fields[4]);
      this.growthRate = Integer.parseInt(fields[5]);
      this.growthBonus = Integer.parseInt(fields[6]);
      this.partSlot = Integer.parseInt(fields[7]);
      this.partSlotAlt = Integer.parseInt(fields[8]);
      this.minLevel = Integer.parseInt(fields[9]);
      this.maxLevel = Integer.parseInt(fields[10]);
      this.cooldown = Integer.parseInt(fields[11]);
      this.hitRate = Integer.parseInt(fields[12]);
      this.dodgeRate = Integer.parseInt(fields[13]);
      this.critRate = Integer.parseInt(fields[14]);
      this.tierTop = Integer.parseInt(fields[15]);
      this.tierBottom = Integer.parseInt(fields[16]);
      this.bonusHigh = Integer.parseInt(fields[17]);
      this.bonusLow = Integer.parseInt(fields[18]);
      this.statWidth = Integer.parseInt(fields[19]);
      this.statHeight = Integer.parseInt(fields[20]);
      this.statDepth = Integer.parseInt(fields[21]);
      this.statWeight = Integer.parseInt(fields[22]);
      this.valueA = Integer.parseInt(fields[23]);
      this.valueB = Integer.parseInt(fields[24]);
      this.valueC = Integer.parseInt(fields[25]);
      this.valueD = Integer.parseInt(fields[26]);
      this.valueE = Integer.parseInt(fields[27]);
      this.valueF = Integer.parseInt(fields[28]);
      this.valueG = Integer.parseInt(fields[29]);
      this.valueH = Integer.parseInt(fields[30]);
      this.valueI = Integer.parseInt(fields[31]);
      this.valueJ = Integer.parseInt(fields[32]);
      this.posX = Integer.parseInt(fields[33]);
      this.posY = Integer.parseInt(fields[34]);
      this.modeFlag = Integer.parseInt(fields[35]);
      this.extraN = Integer.parseInt(fields[36]);
      this.extraO = Integer.parseInt(fields[37]);
      this.extraP = Integer.parseInt(fields[38]);
      this.extraQ = Integer.parseInt(fields[39]);
      this.extraR = Integer.parseInt(fields[40]);
      this.skillTable = RangeTable.parseRanges(fields[41]);
      this.extraT = Integer.parseInt(fields[42]);
      this.extraU = Integer.parseInt(fields[43]);
      this.extraV = Integer.parseInt(fields[44]);
      this.extraW = Integer.parseInt(fields[45]);
      this.extraX = Integer.parseInt(fields[46]);
      this.extraY = Integer.parseInt(fields[47]);
      this.rangeTable = RangeTable.parseRanges(fields[48]);
      this.extra = Integer.parseInt(fields[49]);
      // These four are copied values, while drops refers to the same array as rangeTable, so a row
      // changed through one name shows through the other.
      this.offsetX = this.posX;
      this.offsetY = this.posY;
      this.accuracy = this.hitRate;
      this.escapeRate = this.dodgeRate;
      this.drops = this.rangeTable;
   }

   // +1 / -1 for each favoured or disliked tier and bonus that matches
   private int computeModifier(int primary, int secondary) {
      // The result lies in -2..2. If tierTop equals tierBottom, a primary that matches both
      // cancels to 0, and the same holds for the bonuses. Example: primary equal to tierTop and
      // secondary equal to bonusLow give 1 - 1 = 0.
      return (primary == this.tierTop ? 1 : 0)
              + (primary == this.tierBottom ? -1 : 0)
              + (secondary == this.bonusHigh ? 1 : 0)
              + (secondary == this.bonusLow ? -1 : 0);
   }

   /**
    * baseRate, price and maxPrice index six-entry tables, so index must be 0..5.
    */
   public static int baseRate(int index) {
      return baseRates[index];
   }

   public static int price(int index) {
      return priceTable[index];
   }

   public static int maxPrice(int index) {
      return maxPrices[index];
   }

   public static int defaultValue() {
      return 50;
   }

   // interpolates between the level-1 value and the value reached at level 500
   public final int levelStat(int stat, int targetLevel) {
      // A stat of 0..3 picks a base and cap pair. Any other stat leaves both at 0, so the result
      // is 0. Level 1 returns the base exactly, and a level below 1 extrapolates past it.
      int cap = 0;
      int base = 0;
      if (stat == 0) {
         base = this.statWidth;
         cap = this.valueA;
      } else if (stat == 1) {
         base = this.statHeight;
         cap = this.valueB;
      } else if (stat == 2) {
         base = this.statDepth;
         cap = this.valueC;
      } else if (stat == 3) {
         base = this.statWeight;
         cap = this.valueD;
      }

      // The per-level step is a float: with base 10 and cap 1000 it is 990/499, and level 250
      // gives 504.
      int value = base + (int)((float)(cap - base) / 499 * (targetLevel - 1));
      // Returning cap from level 500 on makes that level exact despite the float rounding, and
      // keeps higher levels from running past the cap.
      return targetLevel < 500 ? value : cap;
   }

   public final int actionValue(int primary, int secondary, int amount) {
      // Shifting by 2 moves the modifier into 0..4, so a full match adds 4 and a double mismatch
      // adds nothing.
      int modifier = this.computeModifier(primary, secondary) + 2;
      int result;
      // A favoured tier takes a third of amount plus 25% of it plus 4, a disliked tier takes a
      // fifth minus 25% plus 1, and anything else takes a quarter plus 2. Example: amount 30 with
      // primary equal to tierTop and secondary equal to bonusHigh (both pairs distinct) gives
      // modifier 4, raw 14, bonus 3 and result 21.
      if (primary == this.tierTop) {
         int raw = amount / 3 + modifier;
         int bonus = raw * 25 / 100;
         result = (bonus < 0 ? 1 : bonus) + raw + 4;
      } else if (primary == this.tierBottom) {
         int raw = amount / 5 + modifier;
         int bonus = raw * 25 / 100;
         result = raw - (bonus < 0 ? 1 : bonus) + 1;
      } else {
         result = modifier + amount / 4 + 2;
      }

      int total = 0;

      // Only non-null entries add their rating to the sum.
      for(int index = 0; index < sharedCache.ratingEntries.length; ++index) {
         if (sharedCache.ratingEntries[index] != null) {
            total += sharedCache.ratingEntries[index].rating;
         }
      }

      // The divisor is the full array length, including null slots, and uses integer division, so
      // null slots pull the average down and the array must not be empty. Continuing the example,
      // ratings that sum to 12 over 4 slots average 3, which gives 63 before baseAttack is
      // applied.
      int value = result * (total / sharedCache.ratingEntries.length);
      if (primary == this.tierTop) {
         value += this.baseAttack * 2;
      } else if (primary == this.tierBottom) {
         value -= this.baseAttack * 2;
      }

      // The floor of 1 holds even when the baseAttack penalty drives the value to zero or below.
      return value > 0 ? value : 1;
   }

   /**
    * Rebuilds runtime state from the parsed record. skillTable is never null after parsing, but
    * each of its rows needs at least three values. computeBaseStats runs last, so the four stats
    * go back to their base values.
    */
   public final void reset() {
      this.level = 0;
      this.active = true;
      // Flag 1 starts the character at level 1 instead of 0. Flag 2 sets durability to 1; without
      // it, durability keeps whatever value it had.
      if (this.hasFlag(1)) {
         this.level = 1;
      }

      if (this.hasFlag(2)) {
         this.durability = 1;
      }

      int[] dimensions = new int[]{0, 0};
      // When there are no skills the table has zero rows rather than being null, so the loops and
      // length reads below and in other methods still work.
      this.partsTable = (int[][])Array.newInstance(Integer.TYPE, dimensions);
      if (this.skillTable.length > 0) {
         dimensions = new int[]{this.skillTable.length, 5};
         this.partsTable = (int[][])Array.newInstance(Integer.TYPE, dimensions);
      }
      // skillSlots is reassigned here so both names keep pointing at the same rows.
      this.skillSlots = this.partsTable;

      for(int index = 0; index < this.skillTable.length; ++index) {
         this.partsTable[index][0] = this.skillTable[index][0];
         this.partsTable[index][1] = this.skillTable[index][1];
         this.partsTable[index][2] = this.skillTable[index][2];
         this.partsTable[index][4] = index;
         // A skill whose second value is 0 starts active and is listed by getSkills at once. Any
         // other skill waits for markPart.
         if (this.skillTable[index][1] == 0) {
            this.partsTable[index][3] = 1;
         } else {
            this.partsTable[index][3] = 0;
         }
      }

      if (this.skillTable.length > 0) {
         // With no skills, currentItemId keeps its previous value, which is -1 on a fresh
         // instance.
         this.currentItemId = this.skillTable[0][0];
      }

      this.stage = 1;
      this.computeBaseStats();
   }

   public final void addStats(int strengthDelta, int agilityDelta, int intellectDelta, int staminaDelta) {
      this.strength += strengthDelta;
      this.agility += agilityDelta;
      this.intellect += intellectDelta;
      this.stamina += staminaDelta;
   }

   /**
    * Reads fields in exactly the order writeState writes them, so the two must change together.
    * skillTable must have at least as many rows as the saved table.
    */
   public final void readState(InputStream stream) {
      // The level, the row count and each row length occupy one signed byte each, so they
      // round-trip only within 0..127.
      this.level = DataIO.readBytes(stream, 1)[0];
      this.active = DataIO.readBoolean(stream);
      this.strength = DataIO.readInt(stream);
      this.agility = DataIO.readInt(stream);
      this.intellect = DataIO.readInt(stream);
      this.stamina = DataIO.readInt(stream);
      this.fatigue = DataIO.readInt(stream);
      this.durability = DataIO.readInt(stream);
      this.experience = DataIO.readInt(stream);
      this.stage = DataIO.readInt(stream);
      this.flagLocked = DataIO.readBoolean(stream);
      this.currentItemId = DataIO.readInt(stream);
      this.coins = DataIO.readInt(stream);
      byte count = DataIO.readBytes(stream, 1)[0];
      this.partsTable = new int[count][];
      this.skillSlots = this.partsTable;

      for(int row = 0; row < count; ++row) {
         byte length = DataIO.readBytes(stream, 1)[0];
         this.partsTable[row] = new int[length];

         for(int column = 0; column < this.partsTable[row].length; ++column) {
            this.partsTable[row][column] = DataIO.readInt(stream);
         }

         // Column 0 is replaced by the record's own skill id for that row, so the saved id is not
         // used. Each saved row therefore needs at least one value.
         this.partsTable[row][0] = this.skillTable[row][0];
      }

   }

   /**
    * Writes the level byte, the active flag, eight ints from strength through stage, flagLocked,
    * currentItemId and coins, then the table as a row-count byte followed, for each row, by a
    * length byte and its ints. partsTable must already be set by reset or readState.
    */
   public final void writeState(OutputStream stream) throws IOException {
      stream.write((byte)this.level);
      DataIO.writeBoolean(stream, this.active);
      DataIO.writeInt(stream, this.strength);
      DataIO.writeInt(stream, this.agility);
      DataIO.writeInt(stream, this.intellect);
      DataIO.writeInt(stream, this.stamina);
      DataIO.writeInt(stream, this.fatigue);
      DataIO.writeInt(stream, this.durability);
      DataIO.writeInt(stream, this.experience);
      DataIO.writeInt(stream, this.stage);
      DataIO.writeBoolean(stream, this.flagLocked);
      DataIO.writeInt(stream, this.currentItemId);
      DataIO.writeInt(stream, this.coins);
      stream.write((byte)this.partsTable.length);

      for(int row = 0; row < this.partsTable.length; ++row) {
         stream.write((byte)this.partsTable[row].length);

         for(int column = 0; column < this.partsTable[row].length; ++column) {
            DataIO.writeInt(stream, this.partsTable[row][column]);
         }
      }

   }

   public final void draw(Canvas canvas, int x, int y) {
      if (this.kind != 0) {
         int currentKind = this.kind;
      }

      // Kind 0 uses motion 21, frame 0 at scale 100. Kind 1 draws the icon of
      // animationRecords[growthBonus] with sprite offset 4. Any other kind plays frames 0..10 of
      // effect 135 over events[partSlot]'s image, offset by posX and posY.
      if (this.kind == 0) {
         this.draw(canvas, x, y, 21, 0, 100);
      } else if (this.kind == 1) {
         // Kind 1 needs growthBonus to be a valid animRecords index here.
         AnimationRecord record = sharedCache.animRecords[this.growthBonus];
         sharedCache.drawIcon(canvas, x, y, record.spriteId + 4, 1);
      } else {
         int[] frames = sharedCache.effectBank.frames[135].getPart(0, 10);
         // partSlot must index events, and that event's first requirement value is used as the
         // image id.
         int imageId = sharedCache.events[this.partSlot].requirementAt(0);
         Game.drawSprite(canvas, this.posX + x, this.posY + y, sharedCache.imageBank.images[imageId], frames, 250);
      }

   }

   public final void draw(Canvas canvas, int x, int y, int motion) {
      this.draw(canvas, x, y, motion, true);
   }

   public final void draw(Canvas canvas, int x, int y, int motion, int frame) {
      // The frame wraps to the motion's frame count, so with 5 frames frame 7 draws frame 2,
      // always at scale 100.
      this.draw(canvas, x, y, motion, frame % sharedCache.motionBank.frames[motion].getFrameCount(), 100);
   }

   public final void draw(Canvas canvas, int x, int y, int motion, int frame, int scale) {
      // Every call passes valueH as the look argument, and -1 as the overlay mode, so no overlay
      // is drawn.
      sharedCache.drawCharacter(canvas, x, y, motion, frame, this.valueH, scale, -1);
   }

   public final void draw(Canvas canvas, int x, int y, int motion, boolean withOverlay) {
      // A kind other than 0 builds a layered avatar from the equipment of the
      // sharedCache.buttons[11] record; kind 0 draws the plain character with an overlay mode.
      if (this.kind != 0) {
         CharacterRecord record = sharedCache.buttons[11];
         int weaponImage;
         // An equipment id of -1 becomes image -1 (that layer is left empty); any other id takes
         // the first requirement value of its event.
         if (record.weaponId != -1) {
            weaponImage = sharedCache.events[record.weaponId].requirementAt(0);
         } else {
            weaponImage = -1;
         }

         // The second weapon layer comes from requirement 1 of the same weapon event.
         int weaponImageAlt = record.weaponId != -1 ? sharedCache.events[record.weaponId].requirementAt(1) : -1;
         int speedImage = record.baseSpeed != -1 ? sharedCache.events[record.baseSpeed].requirementAt(0) : -1;
         int armorImage = record.armorId != -1 ? sharedCache.events[record.armorId].requirementAt(0) : -1;
         int accessoryImage;
         if (record.accessoryId != -1) {
            accessoryImage = sharedCache.events[record.accessoryId].requirementAt(0);
         } else {
            accessoryImage = -1;
         }

         int goldImage;
         if (record.costGold != -1) {
            goldImage = sharedCache.events[record.costGold].requirementAt(0);
         } else {
            goldImage = -1;
         }

         // Kinds 2 and 3 replace one layer with this character's own partSlot image, the accessory
         // layer for kind 2 and the gold layer for kind 3, so partSlot must index events for them.
         if (this.kind == 2) {
            accessoryImage = sharedCache.events[this.partSlot].requirementAt(0);
         } else if (this.kind == 3) {
            goldImage = sharedCache.events[this.partSlot].requirementAt(0);
         }

         int avatarId = record.key;
         int rank = record.rank;
         // The last argument is 0 only when an overlay was asked for and a weapon image exists;
         // otherwise it is -1.
         sharedCache.drawAvatar(canvas, avatarId, x, y, motion, weaponImage, record.growthRate, speedImage, armorImage,
                 weaponImageAlt, accessoryImage, goldImage, withOverlay ? (weaponImage != -1 ? 0 : -1) : -1);
      } else {
         int overlayMode;
         // A modeFlag of 2 gives mode 2, 0 gives mode 1 and any other value gives mode 0, while a
         // call without overlay passes -1.
         if (withOverlay) {
            overlayMode = 0;
            if (this.modeFlag == 2) {
               overlayMode = 2;
            } else if (this.modeFlag == 0) {
               overlayMode = 1;
            }
         } else {
            overlayMode = -1;
         }

         sharedCache.drawCharacter(canvas, x, y, motion, 0, this.valueH, 100, overlayMode);
      }

   }

   public final int statByIndex(int index) {
      int value = 0;
      // Indexes 0..3 map to strength, agility, intellect and stamina; any other index returns 0.
      if (index == 0) {
         value = this.strength;
      } else if (index == 1) {
         value = this.agility;
      } else if (index == 2) {
         value = this.intellect;
      } else if (index == 3) {
         value = this.stamina;
      }

      return value;
   }

   public final int resultKind(int primary, int secondary) {
      int modifier = this.computeModifier(primary, secondary);
      // Maps the modifier range -2..2 onto 0..4, the same value actionValue gets by adding 2.
      // Example: a primary that matches only tierBottom gives -1, which maps to 1.
      return modifier == -2 ? 0 : (modifier == -1 ? 1 : (modifier == 0 ? 2 : (modifier == 1 ? 3 : (modifier == 2 ? 4 : 2))));
   }

   /**
    * Follows the actionValue formula but branches on secondary against bonusHigh and bonusLow. It
    * multiplies by the single rating at ratingEntries[bonusHigh] instead of an average, so that
    * entry must be non-null. Example: amount 20 with no matches gives modifier 2 and result 2 + 5
    * + 2 = 9 before the rating.
    */
   public final int counterValue(int primary, int secondary, int amount) {
      int modifier = this.computeModifier(primary, secondary) + 2;
      int result;
      if (secondary == this.bonusHigh) {
         int raw = amount / 3 + modifier;
         int bonus = raw * 25 / 100;
         result = (bonus < 0 ? 1 : bonus) + raw + 4;
      } else if (secondary == this.bonusLow) {
         int raw = amount / 5 + modifier;
         int bonus = raw * 25 / 100;
         result = raw - (bonus < 0 ? 1 : bonus) + 1;
      } else {
         result = modifier + amount / 4 + 2;
      }

      result *= sharedCache.ratingEntries[this.bonusHigh].rating;
      if (secondary == this.bonusHigh) {
         result += this.baseAttack * 2;
      } else if (secondary == this.bonusLow) {
         result -= this.baseAttack * 2;
      }

      // The floor of 1 holds even when the baseAttack penalty drives the result to zero or below.
      return result > 0 ? result : 1;
   }

   public final void markActive() {
      // Has the same effect on level as flag 1 in reset.
      this.level = 1;
   }

   public final int getValueH() {
      return this.valueH;
   }

   public final int rangeSpan(int stat) {
      // The gain from level 1 to level 6 (five steps), so base 10 and cap 1000 give 9.
      return this.growthRate == 1 ? this.levelStat(stat, 6) - this.levelStat(stat, 1) : this.levelStat(stat, 6) - this.levelStat(stat, 1);
   }

   public final int getValueJ() {
      return this.valueJ;
   }

   public final boolean isPeriodic(int tick) {
      // cooldown must be non-zero, or the remainder throws ArithmeticException. With cooldown 3
      // this is true at ticks 0, 3, 6 and so on.
      return tick % this.cooldown == 0;
   }

   public final int getStat() {
      return this.valueI;
   }

   public final void addExperience(int amount) {
      this.experience = Game.min(this.experience + amount, 1000);
   }

   public final int getPosX() {
      return this.posX;
   }

   public final int getPosY() {
      return this.posY;
   }

   public final int getModeFlag() {
      return this.modeFlag;
   }

   public final int getExtraN() {
      return this.extraN;
   }

   public final void reduceDurability(int amount) {
      this.durability = Game.clampInt(this.durability - amount, 0, 10);
      // Coins drop by a flat 100 whatever amount is, so one call from 50 coins leaves 0.
      this.coins = Game.max(this.coins - 100, 0);
   }

   public final int getExtraO() {
      return this.extraO;
   }

   public final void addCoins(int amount) {
      this.coins = Game.min(this.coins + amount, 9999);
   }

   public final int getCooldown() {
      return this.cooldown;
   }

   public final void markPart(int index) {
      // The row must exist. Setting its active column makes getSkills list it.
      this.partsTable[index][3] = 1;
   }

   public final int getBonusLevel() {
      // Only kind 0 has a bonus level; every other kind returns 0.
      return this.kind == 0 ? this.baseDefense : 0;
   }

   public final Status getItemAt(int index) {
      // index is a partsTable row, not an item id; that row's column 0 selects the portrait.
      return sharedCache.portraits[this.partsTable[index][0]];
   }

   public final Status getOverrideItem() {
      // extraR, when not -1, takes precedence over currentItemId; with both at -1 the result is
      // null.
      return this.extraR != -1 ? sharedCache.portraits[this.extraR] : (this.currentItemId == -1 ? null : sharedCache.portraits[this.currentItemId]);
   }

   public final void recover() {
      this.durability = Game.clampInt(this.durability + 1, 0, 10);
      this.addCoins(100);
   }

   public final int getPartWidth() {
      // getPartWidth and getPartHeight both return 1 when growthBonus is -1, and read the
      // animation record otherwise.
      return this.growthBonus != -1 ? sharedCache.animRecords[this.growthBonus].offsetY : 1;
   }

   public final int getPartHeight() {
      return this.growthBonus != -1 ? sharedCache.animRecords[this.growthBonus].flags : 1;
   }

   public final void computeBaseStats() {
      // Restores the four parsed base values and clears fatigue; reset relies on this as its last
      // step.
      this.strength = this.statWidth;
      this.agility = this.statHeight;
      this.intellect = this.statDepth;
      this.stamina = this.statWeight;
      this.fatigue = 0;
   }

   public final Vector<Status> listActiveParts() {
      Vector<Status> result = new Vector<>();
      // Only kind 0 collects parts, and every row's id must index a non-null portrait. Other kinds
      // get an empty vector.
      if (this.kind == 0) {
         for(int index = 0; index < this.partsTable.length; ++index) {
            int itemId = this.partsTable[index][0];
            if (sharedCache.portraits[itemId].hasFlag(8)) {
               result.addElement(sharedCache.portraits[itemId]);
            }
         }
      }

      return result;
   }

   /** The same as getCooldown. */
   public final int getDepth() {
      return getCooldown();
   }

   /** The same as rangeSpan. */
   public final int perLevelIncrement(int stat) {
      return rangeSpan(stat);
   }

   /** rateLimits[i]. */
   public static int maxRateAt(int i) {
      // rateLimits has six entries, so i must be 0..5.
      return rateLimits[i];
   }

   /** The same as statByIndex(0). */
   public final int getBaseStat() {
      return statByIndex(0);
   }

   /** The same as statByIndex(1). */
   public final int getFirstStat() {
      return statByIndex(1);
   }

   /** The same as statByIndex(2). */
   public final int getSecondStat() {
      return statByIndex(2);
   }

   /** The same as statByIndex(3). */
   public final int getThirdStat() {
      return statByIndex(3);
   }

   /** Trait bits of the monster (column 38): 8 swift, 16 heavy, 224 drops. */
   public final boolean hasTrait(int bits) {
      // True when any of the given bits is set; a bits value of 0 is always false.
      return (this.extraP & bits) != 0;
   }

   /** The monster's sprite in the battle set (column 39). */
   public final int getSprite() {
      return this.extraQ;
   }

   /** The monster's element, 1..5 (column 42). */
   public final int getElement() {
      return this.extraT;
   }

   /** The monster's size class (column 43): 2 or more is big. */
   public final int getSize() {
      return this.extraU;
   }

   /** The draw scale in percent: the size class (1 or 2) times 100, big monsters at twice the scale. */
   public final int getScale() {
      return 100 * getSize();
   }

   /** The monster's height (column 44). */
   public final int getHeight() {
      return this.extraV;
   }

   /** The width of its shadow (column 45). */
   public final int getShadowWidth() {
      return this.extraW;
   }

   /** How high it floats (column 46). */
   public final int getFloatOffset() {
      return this.extraX;
   }

   /** Its first skill (the first row of its skill table), or null. */
   public final Status getSkill() {
      // Reads the parsed skillTable rather than partsTable, so the result does not depend on
      // reset, readState or markPart.
      return this.skillTable.length == 0 ? null : sharedCache.portraits[this.skillTable[0][0]];
   }

   /** The skills of its active rows (partsTable rows with [3] == 1). */
   public final Vector<Status> getSkills() {
      Vector<Status> skills = new Vector<Status>();
      // The null checks let this run before reset or readState and return an empty vector.
      for (int i = 0; this.partsTable != null && i < this.partsTable.length; i++) {
         if (this.partsTable[i] != null && this.partsTable[i][3] == 1) {
            skills.addElement(sharedCache.portraits[this.partsTable[i][0]]);
         }
      }
      return skills;
   }

   /** The same as price: the gauge length of a range value (priceTable). */
   public static int gaugeLength(int range) {
      // gaugeLength, maxSkillGauge and maxMorale forward to six-entry tables, so their argument
      // must be 0..5.
      return price(range);
   }

   /** The same as maxPrice: the skill gauge of a rank (0..5). */
   public static int maxSkillGauge(int rank) {
      return maxPrice(rank);
   }

   /** The same as baseRate: the morale of a rank (0..5). */
   public static int maxMorale(int rank) {
      return baseRate(rank);
   }
}
