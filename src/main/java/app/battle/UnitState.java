/*
 * Wraps a shared Character reference with per-unit state: a progress position, a completion flag,
 * a unique id and four stat overrides. Every stat read goes through calcValue, where a positive
 * override wins; otherwise the character's stat at a position is scaled by durability and raised
 * by flagged active parts, capped at 99999. The item bonus methods start from a character base
 * value and add from active parts, or from the parts a Friend's message selects. load reads fields
 * in the same order save writes them, and any constructor must run first because it fills the
 * shared gameData.
 */
package app.battle;

import app.friend.model.Friend;
import app.game.Character;
import app.game.Status;
import game2.Game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

public final class UnitState {
  /**
   * Cached once by the first constructor call and shared by all instances; calcValue, load and the
   * bonus methods read it without a null check.
   */
  private static Game gameData;

  public Character level;
  /** The same as level (set together with it). */
  public Character monster;
  public boolean complete;
  public int position;
  public boolean flagged;

  /**
   * Taken from gameData.rng.state[28], which initialize treats as a running id counter.
   */
  public int index;

  /**
   * Per-type overrides for types 0 to 3: a value above zero replaces the whole computed stat,
   * while zero or less falls through to the character's stat.
   */
  public int bonusA;
  public int bonusB;
  public int bonusC;
  public int bonusD;

  public UnitState() {
    this.initialize();
  }

  public UnitState(Character character) {
    this.initialize();
    this.level = character;
    this.monster = character;
    this.position = 1;
  }

  /**
   * Example for type 1 with bonusB 0: levelStat gives 100, durability 3 and perLevelIncrement 5
   * add 5*2 for 110, then each active part whose status carries the type-1 flag adds its value,
   * with the sum capped at 99999.
   */
  private int calcValue(boolean includeBonuses, int type, int atPosition) {
    int value;
    if (type == 0 && this.bonusA > 0) {
      value = this.bonusA;
    } else if (type == 1 && this.bonusB > 0) {
      value = this.bonusB;
    } else if (type == 2 && this.bonusC > 0) {
      value = this.bonusC;
    } else if (type == 3 && this.bonusD > 0) {
      value = this.bonusD;
    } else {
      value = this.level.levelStat(type, atPosition);
      if (includeBonuses) {
        if (this.level.durability > 1) {
          value += this.level.perLevelIncrement(type) * (this.level.durability - 1);
        }

        for (int part = 0; part < this.level.partsTable.length; ++part) {
          // Column 3 equal to 1 marks an active part, and column 0 indexes gameData.statuses.
          if (this.level.partsTable[part][3] == 1) {
            Status status = gameData.statuses[this.level.partsTable[part][0]];
            if (type == 0 && status.hasFlag(4294967296L)) {
              value = Game.min(value + status.value, 99999);
            }

            if (type == 1 && status.hasFlag(8589934592L)) {
              value = Game.min(value + status.value, 99999);
            }

            if (type == 2 && status.hasFlag(17179869184L)) {
              value = Game.min(value + status.value, 99999);
            }

            if (type == 3 && status.hasFlag(34359738368L)) {
              value = Game.min(value + status.value, 99999);
            }
          }
        }
      }
    }

    return value;
  }

  private void initialize() {
    boolean free;
    if (gameData == null) {
      gameData = Game.getInstance();
    }

    // Without an rng, index keeps its default 0 and the counter is left alone.
    if (gameData.rng != null) {
      // The unit takes the counter's current value, then the counter moves on to a value no unit
      // in armyList holds. For example, counter 5 with units 6 and 7 gives index 5 and leaves the
      // counter at 8. The modulo wraps it back to 0 instead of overflowing.
      this.index = gameData.rng.state[28];

      // advance the counter until it holds an id that no existing unit uses
      do {
        gameData.rng.state[28] = (gameData.rng.state[28] + 1) % Integer.MAX_VALUE;
        free = true;

        for (int i = 0; i < gameData.armyList.size(); ++i) {
          if (gameData.armyList.elementAt(i).index == gameData.rng.state[28]) {
            free = false;
            break;
          }
        }
      } while (!free);
    }

  }

  public final int getValue(int type) {
    return this.getLevelValue(true, type);
  }

  public final int getScaledValue(int type, int atPosition) {
    return this.calcValue(true, type, atPosition);
  }

  /**
   * With no friend, every active part whose status has flag 2048 adds its value. With a friend,
   * this applies only to kind 0 characters: the message is split on '&' and an entry "1" selects
   * the part at the same index, so "1&0&1" checks parts 0 and 2. A non-numeric entry makes
   * parseInt throw. Every sum is capped at Character.maxRateAt(5).
   */
  public final int getItemBonus(Friend friend) {
    int bonus = this.level.valueE;
    int i;
    int flag;
    String[] flags;
    if (friend == null) {
      for (i = 0; i < this.level.partsTable.length; ++i) {
        if (this.level.partsTable[i][3] == 1) {
          Status status = gameData.statuses[this.level.partsTable[i][0]];
          if (status.hasFlag(2048L)) {
            bonus = Game.min(bonus + status.value, Character.maxRateAt(5));
          }
        }
      }
    } else if (this.level.kind == 0) {
      flags = StringUtil.split(friend.message.toString(), "&", true, false);

      for (i = 0; i < flags.length && i < this.level.partsTable.length; ++i) {
        flag = Integer.parseInt(flags[i]);
        if (flag == 1) {
          int[] part = this.level.partsTable[i];
          Status status = gameData.statuses[part[0]];
          if (status.hasFlagBit(2048L)) {
            bonus = Game.min(bonus + status.value, Character.maxRateAt(5));
          }
        }
      }
    }

    return bonus;
  }

  public final int getLevelValue(boolean includeBonuses, int type) {
    return this.calcValue(includeBonuses, type, this.position);
  }

  /**
   * Position is clamped to maxLevel. complete is set when the new position is periodic and still
   * below the maximum. stage records the highest position reached on the shared Character, so
   * other units holding the same character see it.
   */
  public final void advance() {
    this.position = Game.min(this.position + 1, this.level.maxLevel);
    this.complete = this.level.isPeriodic(this.position) && this.position < this.level.maxLevel;
    if (this.position > this.level.stage) {
      this.level.stage = this.position;
    }

  }

  public final void setBonuses(int a, int b, int c, int d) {
    this.bonusA = a;
    this.bonusB = b;
    this.bonusC = c;
    this.bonusD = d;
  }

  /**
   * A -1 character index leaves level and monster as they were, which is null for a new unit.
   */
  public final void load(InputStream stream) {
    this.index = DataIO.readInt(stream);
    int characterIndex = DataIO.readInt(stream);
    if (characterIndex != -1) {
      this.level = gameData.buildings2[characterIndex];
      this.monster = this.level;
    }

    this.position = DataIO.readInt(stream);
    this.complete = DataIO.readBoolean(stream);
    this.bonusA = DataIO.readInt(stream);
    this.bonusB = DataIO.readInt(stream);
    this.bonusC = DataIO.readInt(stream);
    this.bonusD = DataIO.readInt(stream);
  }

  public final void save(OutputStream stream) throws IOException {
    DataIO.write(stream, this.index);
    // Written with writeInt rather than write, while load reads this value as an index into
    // buildings2.
    DataIO.writeInt(stream, this.level.key);
    DataIO.write(stream, this.position);
    DataIO.write(stream, this.complete);
    DataIO.write(stream, this.bonusA);
    DataIO.write(stream, this.bonusB);
    DataIO.write(stream, this.bonusC);
    DataIO.write(stream, this.bonusD);
  }

  public final int getSlotCount() {
    return this.level.getDepth();
  }

  /**
   * Uses the portraits table with flag 4096. With no friend, each matching part adds exactly 1,
   * not its value. The friend path adds status.value as in getItemBonus.
   */
  public final int getItemBonusB(Friend friend) {
    int bonus = this.level.valueF;
    int i;
    int flag;
    String[] flags;
    if (friend == null) {
      for (i = 0; i < this.level.partsTable.length; ++i) {
        if (this.level.partsTable[i][3] == 1) {
          Status status = gameData.portraits[this.level.partsTable[i][0]];
          if (status.hasFlag(4096L)) {
            ++bonus;
            bonus = Game.min(bonus, Character.maxRateAt(5));
          }
        }
      }
    } else if (this.level.kind == 0) {
      flags = StringUtil.split(friend.message.toString(), "&", true, false);

      for (i = 0; i < flags.length && i < this.level.partsTable.length; ++i) {
        flag = Integer.parseInt(flags[i]);
        if (flag == 1) {
          int[] part = this.level.partsTable[i];
          Status status = gameData.portraits[part[0]];
          if (status.hasFlagBit(4096L)) {
            bonus = Game.min(bonus + status.value, Character.maxRateAt(5));
          }
        }
      }
    }

    return bonus;
  }

  /**
   * Same as getItemBonusB, but with base valueG and flag 8192.
   */
  public final int getItemBonusC(Friend friend) {
    int bonus = this.level.valueG;
    int i;
    int flag;
    String[] flags;
    if (friend == null) {
      for (i = 0; i < this.level.partsTable.length; ++i) {
        if (this.level.partsTable[i][3] == 1) {
          Status status = gameData.portraits[this.level.partsTable[i][0]];
          if (status.hasFlag(8192L)) {
            ++bonus;
            bonus = Game.min(bonus, Character.maxRateAt(5));
          }
        }
      }
    } else if (this.level.kind == 0) {
      flags = StringUtil.split(friend.message.toString(), "&", true, false);

      for (i = 0; i < flags.length && i < this.level.partsTable.length; ++i) {
        flag = Integer.parseInt(flags[i]);
        if (flag == 1) {
          int[] part = this.level.partsTable[i];
          Status status = gameData.portraits[part[0]];
          if (status.hasFlagBit(8192L)) {
            bonus = Game.min(bonus + status.value, Character.maxRateAt(5));
          }
        }
      }
    }

    return bonus;
  }

  public final String getName() {
    return this.level.name;
  }

  public final int getCurrentIndex() {
    // Returns -1 once position reaches maxLevel.
    return this.position >= this.level.maxLevel ? -1 : this.position;
  }

  public final int getCurrentRound() {
    // Uses integer division: position 7 with depth 3 gives 7/3-1 = 1. A position below the depth
    // gives -1, the same value as the finished marker.
    return this.position >= this.level.maxLevel ? -1 : this.position / this.level.getDepth() - 1;
  }

  public final int getStatA() {
    return this.level.getBaseStat();
  }

  public final int getStatB() {
    return this.level.getFirstStat();
  }

  public final int getStatC() {
    return this.level.getSecondStat();
  }

  public final int getStatD() {
    return this.level.getThirdStat();
  }

  public final Status getItem() {
    return this.level.getOverrideItem();
  }
}
