/*
 * Runs one battle unit on top of its persistent Unit record: position, animation mode, script
 * lists, status effects, gauges and drawing. Each frame, update runs the scripts in queue and then
 * in actions through runScripts and runStep. It then advances the mode frame, fills gauges and
 * queues attacks once the action gauge reaches getActionCost, ticks statuses and applies velocity,
 * and updateTimers resolves delayed heals and cures; updateMode, called on its own, drives
 * per-mode sequences such as knockback, defeat, escape and awakening. An attack goes through act
 * and computeDamage to the target's performAttack and applyDamage, and a lethal hit ends in
 * takeTurn, which handles loot, spawns and team defeat. readState and writeState must keep the
 * same field order, and restoreState must follow readState to relink the unit.
 */
package app.battle;

import app.effects.Renderer;
import app.game.Character;
import app.game.CharacterRecord;
import app.game.Item;
import app.game.Status;
import game2.Game;
import app.scene.BattleScreen2;
import ralrarex.android.calc.trig.MathFunc;
import ralrarex.android.geom.vector.Vector2;
import ralrarex.android.math.Interpolation;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Combatant
{
  /**
   * Shared by every instance. Each constructor reassigns it, and readState and writeState set it
   * when it is still null, so an instance that is only deserialised still finds the game.
   */
  private static Game             game;
  private static int              lastId = -1;

  /**
   * Second script list, run after queue on each update. Poison ticks push their hold and damage
   * scripts here, so clearQueue, which only empties queue, does not drop them.
   */
  public Vector<int[]>            actions;
  public int                      targetIndex;
  /**
   * Running animations owned by this combatant: update advances them through game.updateEffects,
   * drawFull draws them at the unit, poison ticks add to them, and readState and writeState carry
   * them.
   */
  public Vector<int[]>            effects;
  /**
   * Start values for the 16-frame bar animations; getDisplayHp, getDisplaySkillGauge and
   * getDisplayMorale interpolate from these to the live value while the matching timer counts
   * down.
   */
  public int                      prevHp;
  public int                      prevSpeed;
  public int                      prevMorale;
  /**
   * Frames of flinch shake, set to 2 on side 1 and 10 on side 0 by performAttack and counted down
   * at the end of update. While it is above zero isBusy is true and layout offsets the sprite.
   */
  public int                      stunTimer;

  // combos
  public int                      comboCount;
  /**
   * Set to 60 whenever a combo hit lands and counted down in update while the unit is active.
   */
  public int                      comboTimer;

  /**
   * Rows of {kind, ticks, delay, amount} consumed by updateTimers once the delay reaches zero:
   * kind 0 heals, 4 raises skill gauge or morale, and 1 to 3 strip poison, stun or both.
   */
  public Vector<int[]>            delayedEffects;
  public int                      rest;
  /**
   * Rows of {sourceIndex, power, remainingFrames, statusIndex}; addStatus appends them,
   * sumStatusBonus and getStatuses filter them by flag mask, and update counts the frames down and
   * drops a row at zero.
   */
  public Vector<int[]>            statusEffects;

  // action gauge
  public int                      actionGauge;
  public int                      auxValue;

  /**
   * Skill a side-1 unit fires when its gauge is full. The mode-14 charge stores pickTarget's
   * choice here, and pickTarget skips whatever is stored, so consecutive skills differ when the
   * list allows it.
   */
  public Status                   pendingSkill;
  /**
   * Set after a successful steal; it blocks further steals from this unit and the random-chance
   * drop in takeTurn.
   */
  public boolean                  sneakAttempted;
  /**
   * Taken from the counter in game.saveData.values[14] by initState, or read back by readState.
   */
  public int                      uid;
  /** The same as uid (set together with it). */
  public int                      id;
  /**
   * Id of the unit as written by writeState and read back by readState; restoreState looks the
   * unit up again with it.
   */
  private int                     savedStateId;
  /**
   * Mode, animation index and frame that layout records on every call outside mode 7, so mode 7
   * keeps showing the last pose and drawFull picks its branch from the mode before it.
   */
  private int                     lastMode;
  private int                     savedFrameIndex;
  private int                     savedFrameStep;

  /**
   * Index into game.characterRecords and the sprite sets; -1 makes getRecord return null.
   */
  public int                      infoIndex;
  /**
   * 1 for units that aim at BattleManager.getHeroes, drop loot and give score when hit; 0 for
   * units kept in game.formation that fill their gauges in mode 2.
   */
  public int                      side;

  /**
   * Ground position. layout subtracts jumpOffset from y when placing the sprite.
   */
  public float                    x;
  public float                    y;
  /**
   * Height above ground. Knockback and defeat arcs and the side-0 stun bounce raise it, spawned
   * monsters start at 240 so they drop in, and update eases it back to 0.
   */
  public float                    jumpOffset;
  /**
   * Height captured by setMode on entering mode 4 or 5, so the knockback and defeat arcs start
   * from where the unit was.
   */
  public float                    jumpStart;
  /**
   * Per-frame velocity set by move scripts. update adds it to x and y, turns facing toward it and
   * then zeroes it, so movement lasts only while a move script keeps setting it.
   */
  public float                    dx;
  public float                    dy;

  /**
   * 1 after moving right and 2 after moving left. It is added to base indices to pick animations,
   * and the lying pose rotates 90 or 270 degrees by it.
   */
  public int                      facing;
  /**
   * Frame count inside the current mode; setMode resets it to 0, and update advances it per mode,
   * wrapping only in mode 0.
   */
  public int                      frame;
  /**
   * Counter advanced on every update, regardless of mode changes, that drives blinking and looping
   * overlays.
   */
  public int                      tickFrame;
  /**
   * Bit flags. 4096 marks the transformed form, 8192 is set by awaken, 16384 makes the end of the
   * defeat fall call awaken, and 65536 marks an escaped unit. 32768 stops gauge filling and the
   * return to the formation slot.
   */
  public int                      status;
  public boolean                  enabled;
  /**
   * Behaviour and animation state. Values used here include 0 and 2 idle, 1 and 6 inactive, 3
   * attack pose, 4 knockback, 5 defeat fall, 7 and 20 team defeat, 14 skill charge, 15 skill, 17
   * support volley, 18 awakening zoom and 19 escape.
   */
  public int                      mode;
  /**
   * Timer for moveSlot: updateTimers counts moveDelay down first, then advances moveStep and
   * clears moveSlot once moveStep reaches moveDuration.
   */
  public int                      moveStep;
  public int                      moveDuration;
  public int                      moveDelay;
  /**
   * Set to 1 once layout has computed the draw slot and the label position.
   */
  public int                      ready;
  /**
   * Label anchor and vertical extent computed by layout from the last part of the current
   * animation frame; hit, miss and damage texts are placed from them.
   */
  public int                      labelX;
  public int                      labelY;
  public int                      width;

  /**
   * Main script list, run first on each update; the first element of each int array selects the
   * action in runStep.
   */
  public Vector<int[]>            queue;

  /**
   * Ring buffer of the last two recorded positions. historyIndex is the next slot to write and
   * historyCount how many entries are valid; getSmoothX and getSmoothY read it.
   */
  private int                     historyIndex = 0;
  private int                     historyCount = 0;
  private float[][]               history;

  /**
   * Draw command rows; layout fills only slots[0], as {17, -1, footLine, animation, frame, x, y}.
   */
  public int[][]                  slots;

  /**
   * Countdown for the HP bar animation: 16 after a hit or a delayed heal, and 0 after setHp so the
   * bar jumps straight to the new value.
   */
  public int                      hpBarTimer;
  public int                      hpBarAux;
  public int                      speedTimer;
  public int                      moraleTimer;
  /**
   * When positive, it replaces getScale in getDisplayScale; enterResultPose and the mode-18 zoom
   * set it to enlarge the unit.
   */
  public int                      levelOverride;
  /**
   * Keys into the stage's coin, gem and drop tables; takeTurn and performAttack try skillSlot
   * first and itemSlot when that yields nothing. Both start at -1.
   */
  public int                      skillSlot;
  public int                      itemSlot;

  /**
   * Reused by every getHitRect call, so a caller that keeps the result sees it change on the next
   * call.
   */
  private int[]                   anchor;
  private int                     forcedSprite;    // forced animation index, -1 when unused
  /**
   * Key set by startMove or a type-6 script; -1 while no move timer runs.
   */
  public int                      moveSlot;
  /**
   * When not -1, enqueue inserts scripts for queue at this index and moves it on, so scripts
   * pushed while a step runs land ahead of the older ones, in push order.
   */
  public int                      insertPos;
  /**
   * Persistent unit data: HP, morale, skill gauge, souls and equipment. Most getters here read or
   * write it directly.
   */
  public Unit                     state;

  /**
   * Leaves the script and status lists null; readState creates them, so an instance built this way
   * must be read before use.
   */
  public Combatant()
  {
    history = new float[2][2];
    slots = new int[3][15];
    hpBarTimer = 0;
    hpBarAux = 0;
    speedTimer = 0;
    moraleTimer = 0;
    levelOverride = 0;
    skillSlot = -1;
    itemSlot = -1;
    anchor = new int[4];
    game = Game.getInstance();
    forcedSprite = -1;
    moveSlot = -1;
    insertPos = -1;
  }

  /**
   * Binds the unit first; initState then assigns a fresh id, sets the side and record index,
   * enters mode 1 and creates empty script and status lists.
   */
  public Combatant(int side, Unit unit)
  {
    history = new float[2][2];
    slots = new int[3][15];
    hpBarTimer = 0;
    hpBarAux = 0;
    speedTimer = 0;
    moraleTimer = 0;
    levelOverride = 0;
    skillSlot = -1;
    itemSlot = -1;
    anchor = new int[4];
    game = Game.getInstance();
    forcedSprite = -1;
    moveSlot = -1;
    insertPos = -1;
    this.state = unit;
    initState(side, unit.recordIndex);
  }

  /**
   * Effect 2 spawns a coin sprite carrying the amount, 0 an item sprite carrying the drop key, and
   * 1 a ring of count sprites through spawnRing. Ring requests with value -1 or a count of zero
   * are ignored.
   */
  private void playEffect(int effectId, int value, int count)
  {
    if (effectId == 2)
    {
      BattleManager.addSpriteSimple(effectId, value);
    }
    else if (effectId == 0)
    {
      BattleManager.addSprite(effectId, x, y, x, y, value);
    }
    else if (effectId == 1 && value != -1 && count > 0)
    {
      spawnRing(value, count);
    }
  }

  /**
   * Without force, re-entering the current mode does nothing, so the frame counter keeps running;
   * force restarts it. Leaving mode 15 clears the battle manager's skill effect fields.
   */
  private void setMode(int modeId, boolean force)
  {
    if (force || mode != modeId)
    {
      if (mode == 15 && game.battleManager != null)
      {
        game.battleManager.effectSkill = -1;
        game.battleManager.effectFrame = -1;
        game.battleManager.effectY = -1;
        game.battleManager.effectSoundId = -1;
      }
      frame = 0;
      mode = modeId;
      if (mode == 4 || mode == 5)
      {
        // Knockback and defeat arcs are added on top of jumpStart, so the height at the moment of
        // the switch becomes their base.
        jumpStart = jumpOffset;
      }
      if (mode == 14)
      {
        game.playSound(24);
      }
    }
  }

  // handles this combatant being defeated by the given attacker
  private void takeTurn(Combatant target)
  {
    // setHp also stops the HP bar animation, so the bar empties at once. Both script lists and all
    // statuses are cleared so nothing already queued runs after the defeat.
    setHp(0);
    clearQueue();
    clearActions();
    statusEffects.removeAllElements();
    delayedEffects.removeAllElements();
    // Loot, spawns and team-defeat rules apply only to side-1 units.
    if (side == 1)
    {
      boolean dropLoot = true;
      // A unit already in a defeat animation drops no loot.
      if (mode == 5 || mode == 7 || mode == 20)
      {
        dropLoot = false;
      }
      if (game.battleManager.isRunning())
      {
        // Under stage rule 2, once getLiveAllies is empty and this unit lacks bit 8192, the leader
        // is made to awaken. Another unit's defeat puts the leader into mode 5 and awakens it at
        // once, while the leader's own defeat sets 16384, so updateMode calls awaken when its fall
        // ends. Neither case drops loot.
        if (game.battleManager.getLiveAllies().size() == 0 && game.stage.hasRule(2) && !BitFlags.has(status, 8192))
        {
          Combatant leader = game.battleManager.getLeader();
          if (this != leader)
          {
            leader.setMode(5, false);
            leader.awaken();
            dropLoot = false;
          }
          else
          {
            leader.status = BitFlags.set(leader.status, 16384);
            dropLoot = false;
          }
        }
        // Without rule 2, the leader's defeat ends the side: it plays mode 7 and every other
        // side-1 unit still above 0 HP is defeated as well. With rule 2 the same cascade follows
        // when a unit with 8192 but no pending 16384 falls, and it plays mode 20.
        boolean needFullTeamDeath = false;
        if (!game.stage.hasRule(2))
        {
          if (this != game.battleManager.getLeader())
          {
            needFullTeamDeath = false;
          }
          else
          {
            setMode(7, false);
            needFullTeamDeath = true;
          }
        }
        else if (BitFlags.has(status, 8192) && !BitFlags.has(status, 16384))
        {
          setMode(20, false);
          needFullTeamDeath = true;
        }
        if (needFullTeamDeath)
        {
          game.battleManager.timedEffects.removeAllElements();
          // Each recursive call sets that unit's HP to 0 before anything else, so the HP test
          // skips units already handled and the loop does not defeat them twice.
          for (int i = 0; i < game.combatants.size(); i++)
          {
            Combatant c = game.combatants.elementAt(i);
            c.statusEffects.removeAllElements();
            if (c.side == 1 && c.state.hp > 0)
            {
              c.takeTurn(target);
            }
          }
        }
      }
      // Count of defeated side-1 units kept in the save data.
      game.saveData.values[36] = Game.min(game.saveData.values[36] + 1, Integer.MAX_VALUE);
      // Only while this defeated unit is transformed and a coin flip passes: an attacker whose
      // unit has no heroInfo gets a record for its first soul's monster. An existing row counts up
      // to at most 10, so {id, 9} becomes {id, 10} and then stays, and a new row starts at 1.
      if (isTransformed() && Game.randomInt(2) == 0 && target.state != null && target.state.heroInfo == null)
      {
        boolean challengeUpdated = false;
        for (int i = 0; i < game.defeatRecords.size(); i++)
        {
          int[] record = game.defeatRecords.elementAt(i);
          if (target.state.souls[0].monster.id != record[0])
            continue;
          if (record[1] < 10)
          {
            record[1]++;
          }
          challengeUpdated = true;
          break;
        }
        if (!challengeUpdated)
        {
          game.defeatRecords.addElement(new int[] {target.state.souls[0].monster.id, 1});
        }
      }
      if (dropLoot)
      {
        // Coins come from the skill slot, or from the item slot when that gives 0. The attacker's
        // bonus adds a percentage, and at least 1 coin when the rate is positive but the integer
        // share rounds to 0: 30 coins at rate 3 gives 30*3/100 = 0, so 31 are shown, while rate 10
        // gives 33.
        int coins = game.stage.getCoinBySkill(skillSlot);
        if (coins == 0)
        {
          coins = game.stage.getCoinByItem(itemSlot);
        }
        if (coins > 0)
        {
          int bonusRate = target.sumStatusBonus(262144L);
          int bonus = coins * bonusRate / 100;
          playEffect(2, (bonusRate > 0 && bonus <= 0 ? 1 : bonus) + coins, 1);
        }
        // Unlike coins, the item-slot gem value wins here, and the skill value is used only when
        // the item value is not positive.
        int gemsBySkill = game.stage.getGemBySkill(skillSlot);
        int gems = game.stage.getGemByItem(itemSlot);
        if (gems <= 0)
        {
          gems = gemsBySkill;
        }
        int pieces = Game.random(2) + 2;
        // Gems are split into pieces worth at least 1 each: 10 gems over 3 pieces gives 3 each,
        // and 2 gems over 3 pieces gives 1 each. The bonus rule matches the coin rule above.
        if (gems > 0)
        {
          int perPiece = gems / pieces;
          if (perPiece <= 0)
          {
            perPiece = 1;
          }
          int bonusRate = target.sumStatusBonus(524288L);
          int bonus = perPiece * bonusRate / 100;
          playEffect(1, perPiece + (bonusRate > 0 && bonus <= 0 ? 1 : bonus), pieces);
        }
        // The attacker's 1024 bonus is passed to the drop roll; the skill table is tried before
        // the item table.
        Item drop = game.stage.getDropBySkill(skillSlot, target.sumStatusBonus(1024L));
        if (drop == null)
        {
          drop = game.stage.getDropByItem(itemSlot, target.sumStatusBonus(1024L));
        }
        if (drop != null)
        {
          playEffect(0, drop.key, 1);
        }
        // When monster.hasTrait(224) holds, one random entry of its drop table always drops and
        // the help event shows once. Otherwise a rare drop happens only if Game.random(200) gives
        // 0 or less and nothing was stolen from this unit.
        Character monster = state.getMonster();
        if (monster != null && monster.hasTrait(224))
        {
          int index = Game.random(monster.drops.length);
          Animation anim = BattleManager.addSprite(0, x, y, x, y, index);
          anim.showName = true;
          anim.extra = monster.id;
          anim.start(0);
          if (!game.isHelpShown(135))
          {
            game.showEvent(135, null, null);
          }
        }
        else if (!sneakAttempted && Game.random(200) <= 0 && monster != null)
        {
          int index = Game.randomInt(monster.drops.length);
          Animation anim = BattleManager.addSprite(0, x, y, x, y, index);
          anim.showName = true;
          anim.extra = monster.id;
          anim.setState(0);
          if (!game.isHelpShown(135))
          {
            game.showEvent(135, null, null);
          }
        }
      }
      // In stage mode 1 each defeat counts toward maxCount. While both that count and the summon
      // list stay below it, a replacement spawns here and falls from height 240. The spawn that
      // fills the last summon slot comes from the boss groups: with maxCount 5, the spawn made
      // while four summons exist is a boss.
      if (game.stage.mode == 1)
      {
        game.stage.spawnedCount++;
        game.battleManager.getLiveAllies();
        if (game.stage.spawnedCount < game.stage.maxCount && game.battleManager.summons.size() < game.stage.maxCount)
        {
          if (game.battleManager.summons.size() == game.stage.maxCount - 1)
          {
            Character[][] groups = game.stage.getBossGroups();
            Combatant combatant = game.battleManager.spawnMonster(x, y, groups, true);
            combatant.jumpOffset = 240.0F;
            game.battleManager.summons.addElement(combatant);
            game.items.addElement(combatant.state);
            game.combatants.addElement(combatant);
          }
          else
          {
            Character[][] groups = game.stage.getMonsterGroups();
            Combatant combatant = game.battleManager.spawnMonster(x, y, groups, false);
            combatant.jumpOffset = 240.0F;
            game.battleManager.summons.addElement(combatant);
            game.items.addElement(combatant.state);
            game.combatants.addElement(combatant);
          }
        }
      }
    }
    // Starts the fall only if no defeat animation was chosen above.
    if (mode != 5 && mode != 7 && mode != 20)
    {
      setMode(5, false);
    }
  }

  /**
   * Plain hit without the assist flag; only a direct performAttack call can set assist.
   */
  private void attackWith(Combatant attacker, int damage, boolean flinch, boolean critical, boolean combo, boolean announce, Status skill, boolean periodic)
  {
    performAttack(attacker, damage, flinch, critical, combo, announce, skill, periodic, false);
  }

  /**
   * Only queue honours insertPos. With insertPos 0, three pushes land at 0, 1 and 2, so they run
   * in push order ahead of the older scripts; other lists, or insertPos -1, append at the end.
   */
  private void enqueue(Vector<int[]> queueRef, int[] scripts)
  {
    if (queueRef == queue && insertPos != -1)
    {
      queueRef.insertElementAt(scripts, insertPos);
      insertPos++;
    }
    else
    {
      queueRef.addElement(scripts);
    }
  }

  private float baseMultiplier()
  {
    if (BitFlags.has(status, 1024))
    {
    }
    // Default per-frame speed for a move script whose speed is at least 0 and below 0.1.
    return 2.23F;
  }

  /**
   * Every mode leaves the result at frame, so this returns the current mode frame; layout uses it
   * as the starting animation frame.
   */
  private int getIdleFrame()
  {
    int animFrame = frame;
    switch (mode)
    {
      case 0:
        animFrame = frame;
        break;
      case 1:
        animFrame = frame;
        break;
      case 5:
        animFrame = frame;
        break;
      case 6:
        animFrame = frame;
        break;
      case 3:
        animFrame = frame;
        break;
      case 4:
        break;
      default:
        animFrame = frame;
        break;
    }
    return animFrame;
  }

  /**
   * Skill power of the unit, in its transformed variant when transformed. Skill damage and poison
   * ticks scale from it.
   */
  private int computeDamageBase()
  {
    boolean isEquipType = isTransformed();
    return state.getMagicPower(isEquipType);
  }

  /**
   * Returns a skill, not a combatant. A unit without a monster gets status 1 on side 1 and null on
   * side 0. Side 0 uses its first soul's skill, or the portrait chosen by the hero's hat index;
   * side 1 takes its first skill under stage rule 4 and otherwise scans its skills from a random
   * start.
   */
  private Status pickTarget()
  {
    Character character = state.getMonster();

    Status target = null;
    if (character == null)
    {
      if (side == 1)
      {
        target = game.statuses[1];
      }
    }
    else if (side == 0)
    {
      if (state.heroInfo == null)
      {
        target = state.souls[0].monster.getSkill();
      }
      else
      {
        target = game.portraits[state.heroInfo.hatIndex.get()];
      }
    }
    else
    {
      Vector<Status> hits = character.getSkills();
      if (game.stage.hasRule(4))
      {
        target = hits.firstElement();
      }
      else
      {
        int startIndex = Game.random(hits.size());
        // Wraps round the list once, skipping skills with flag 16 and the pending one: with three
        // skills and start 2 it tries 2, 0, 1. It returns null when every skill is excluded.
        for (int c = 0; c < hits.size(); c++)
        {
          int listIndex = (startIndex + c) % hits.size();
          target = hits.elementAt(listIndex);
          if (!target.hasFlag(16) && pendingSkill != target)
          {
            return target;
          }
        }
        return null;
      }
    }
    return target;
  }

  // picks an attack target from the opposing living side
  private Combatant chooseNearestTarget()
  {
    // Candidates always come from BattleManager.getHeroes. Heroes with a positive 32 bonus draw
    // every attack, and one of them is picked at random.
    Vector<Combatant> chars = BattleManager.getHeroes();
    if (chars.size() == 0)
    {
      return null;
    }

    Vector<Combatant> liveChars = new Vector<Combatant>();
    for (int c = 0; c < chars.size(); c++)
    {
      Combatant combatant = chars.elementAt(c);
      if (combatant.sumStatusBonus(32L) > 0)
      {
        liveChars.addElement(combatant);
      }
    }

    if (liveChars.size() > 0)
    {
      int index = Game.random(liveChars.size());
      return liveChars.elementAt(index);
    }
    else
    {
      // Otherwise the stage's targetRule applies with a targetRate percent chance. When the rule
      // finds nothing, or the roll fails, a random hero is chosen.
      if (Game.random(100) < game.stage.targetRate)
      {
        switch (game.stage.targetRule)
        {
          case 1:
          { // prefer targets weak to this element, then neutral ones
            // Both scans start at the same random index and wrap, so ties between suitable heroes
            // break randomly. Relation 0 means this unit's element has the advantage, and 2 means
            // neutral.
            int c = Game.random(chars.size());
            Combatant selectedTarget;

            for (int c2 = 0; c2 < chars.size(); c2++)
            {
              int listIndex = (c2 + c + chars.size()) % chars.size();
              selectedTarget = chars.elementAt(listIndex);
              if (relation(getElement(), selectedTarget.getElement()) == 0)
              {
                return selectedTarget;
              }
            }
            for (int c2 = 0; c2 < chars.size(); c2++)
            {
              int listIndex = (c2 + c + chars.size()) % chars.size();
              selectedTarget = chars.elementAt(listIndex);
              if (relation(getElement(), selectedTarget.getElement()) == 2)
              {
                return selectedTarget;
              }
            }
            break;
          }
          case 2:
          { // target with the lowest HP
            // The strict less-than keeps the first hero found among equal HP values.
            Combatant selectedTarget = null;
            for (int c2 = 0; c2 < chars.size(); c2++)
            {
              Combatant selectedTarget2 = chars.elementAt(c2);
              if (selectedTarget == null || selectedTarget2.state.hp < selectedTarget.state.hp)
                selectedTarget = selectedTarget2;
            }
            if (selectedTarget != null)
            {
              return selectedTarget;
            }
            break;
          }
          case 3:
          { // the marked target
            // Applies only while the marked target is still among the heroes.
            if (chars.contains(game.battleManager.focusTarget))
            {
              return game.battleManager.focusTarget;
            }
            break;
          }
        }
      }
      int charListIndex = Game.random(chars.size());
      return chars.elementAt(charListIndex);
    }
  }

  /**
   * Speed rank lowered by the 128 bonus, kept at least 1, raised by the 2048 bonus and capped at
   * 5. Rank 3 with a 128 bonus of 2 and a 2048 bonus of 1 gives max(1,1)+1 = 2; rank 1 with a 2048
   * bonus of 5 gives min(6,5) = 5. The result indexes the gauge tables.
   */
  private int getRangeValue()
  {
    return Game.min(Game.max(state.getSpeedRank(isTransformed()) - sumStatusBonus(128L), 1) + sumStatusBonus(2048L), 5);
  }

  /**
   * Runs the first script of the list.
   * @return true while the script is still running
   */
  private boolean runStep(Vector<int[]> buf)
  {
    // The list must not be empty: firstScript returns null for an empty one, and reading its type
    // throws before the try. A step that finishes removes its own script and returns false, so
    // runScripts goes on to the next script in the same frame.
    int[] scr = firstScript(buf);
    int type = scr[0];
    try
    {
      if (type == 13)
      { // slide to a point over five frames
        // Slide script {13, step, startX, startY, destX, destY}. The start is read before step 1
        // overwrites it with the current position, so frame 1 interpolates from the position
        // stored at push time and later frames from the first frame's position. At step 5 of 5 the
        // unit stands on the destination and the script ends.
        float startX = scr[2];
        float startY = scr[3];
        float destX = scr[4];
        float destY = scr[5];
        float duration = 5;
        scr[1] += 1;
        int step = scr[1];

        if (scr[1] == 1)
        {
          scr[2] = (int)x;
          scr[3] = (int)y;
        }

        x = Interpolation.interpolateFloat(startX, destX, duration, step, 0);
        y = Interpolation.interpolateFloat(startY, destY, duration, step, 0);

        boolean end = scr[1] >= duration;
        if (end)
        {
          buf.removeElementAt(0);
          return false;
        }
        else
        {
          return true;
        }
      }
      if (type == 0)
      { // move
        // Move script {0, x, y, speed}. A negative speed jumps straight there, and within half a
        // pixel the unit snaps and the script ends. Otherwise only dx and dy are set, and update
        // moves the unit after the scripts have run.
        float tx = scr[1];
        float ty = scr[2];

        float v = scr[3];
        if (0 <= v && v < 0.1F)
        {
          v = baseMultiplier();
        }

        float distX = tx - x;
        float distY = ty - y;
        boolean b;
        if (v < 0)
        {
          x = tx;
          y = ty;
          b = true;
        }
        else
        {
          float f = distX * distX + distY * distY;
          if (f < 0.5F * 0.5F)
          {
            x = tx;
            y = ty;
            b = true;
          }
          else
          {
            // When the target is closer than one step, the speed shrinks to the remaining distance
            // so the unit lands on it: from 3 px away at speed 2.23 it moves 2.23, then 0.77, and
            // on the next frame it snaps and the script ends.
            if (f < v * v)
            {
              if (MathFunc.intSqrt(f) >= 0)
              {
                v = (float)Math.sqrt(f);
              }
            }

            Vector2 axis = new Vector2(distX, distY);
            axis.normalize();
            this.dx = axis.x * v;
            this.dy = v * axis.y;
            b = false;
          }
        }
        if (b)
        {
          buf.removeElementAt(0);
          return false;
        }
        return true;
      }
      if (type == 2)
      { // change mode
        // Mode change, the script that pushWait produces.
        setMode(scr[1], false);
        buf.removeElementAt(0);
        return false;
      }
      if (type == 3)
      {
        // Never finishes, so it holds its list at this point until the list is cleared.
        return true;
      }
      if (type == 4)
      { // wait
        // Wait script {4, frames, pin}. With pin set, the mode frame is kept at 0 so the pose
        // holds still; pushFlag(queue, 10, true) holds for ten updates.
        if (scr[2] == 1)
        {
          frame = 0;
        }
        scr[1] -= 1;
        boolean flag = scr[1] <= 0;
        if (flag)
        {
          buf.removeElementAt(0);
          return false;
        }
        else
        {
          return true;
        }
      }
      if (type == 1)
      { // dir change
        facing = scr[1];
        buf.removeElementAt(0);
        return false;
      }
      if (type == 6)
      { // move target
        // Same as startMove, except that moveDelay keeps its value.
        moveSlot = scr[1];
        moveDuration = scr[2];
        moveStep = 0;
        buf.removeElementAt(0);
        return false;
      }
      if (type == 7)
      { // message
        // Shows event scr[1] with the first save string and this unit's name joined by a tab.
        game.showEvent(scr[1], game.saveData.strings[0] + "\t" + getName(), null);
        buf.removeElementAt(0);
        return false;
      }
      if (type == 8)
      { // switch status
        // Replaces every status bit, whereas types 9 and 10 only set or clear the given bits.
        status = scr[1];
        buf.removeElementAt(0);
        return false;
      }
      if (type == 9)
      {
        status = BitFlags.set(status, scr[1]);
        buf.removeElementAt(0);
        return false;
      }
      if (type == 10)
      {
        status = BitFlags.clear(status, scr[1]);
        buf.removeElementAt(0);
        return false;
      }
      if (type == 11)
      {
        setMode(0, false);
        buf.removeElementAt(0);
        return false;
      }
      if (type == 12)
      {
        // Hands the script without its type element to game.runCommand.
        int[] msgScr = new int[scr.length - 1];
        System.arraycopy(scr, 1, msgScr, 0, msgScr.length);
        game.runCommand(msgScr);
        buf.removeElementAt(0);
        return false;
      }
      if (type == 16)
      {
        // Attack script {16, targetIndex}. With a positive 64 bonus the unit attacks every living
        // opponent instead: queueAttack staggers the attacks six frames apart, and a wait of six
        // frames per attack follows.
        int target = scr[1];
        if (sumStatusBonus(64L) > 0)
        {
          if (side == 0 && !BitFlags.has(status, 32768))
          {
            clearQueue();
            setMode(3, false);
          }
          int c = 0;
          for (int c2 = 0; c2 < game.combatants.size(); c2++)
          {
            Combatant combatant = game.combatants.elementAt(c2);
            if (combatant.side != side && combatant.state.hp > 0 && !combatant.isFallen())
            {
              game.battleManager.queueAttack(game.combatants.indexOf(this), game.combatants.indexOf(combatant), c * 6);
              c++;
            }
          }
          pushFlag(queue, c * 6, false);
          if (side == 0 && !BitFlags.has(status, 32768))
          {
            pushWait(queue, 2);
            pushFlag(queue, 15, false);
            pushWait(queue, 2);
            // On side 0 without bit 32768 the queue was cleared, which removed this script;
            // clearQueue also set insertPos to 0, so the new scripts sit at the front. Returning
            // without removing index 0 keeps the first of them when the script ran from queue.
            return false;
          }
        }
        else
        {
          // A fallen target is swapped for a fresh one, from chooseNearestTarget on side 1 and
          // from the battle manager's choice on side 0; if there is none, no attack happens.
          Combatant target2 = game.combatants.elementAt(target);
          if (target2.isFallen())
          {
            if (side == 1)
            {
              target2 = chooseNearestTarget();
            }
            else
            {
              target2 = game.battleManager.chooseTarget();
            }
          }
          if (target2 != null)
          {
            act(target2, false, true);
          }
        }
        buf.removeElementAt(0);
        return false;
      }
      if (type == 22)
      {
        // Same single-target attack as type 16, without the all-opponent branch.
        int targetIndex = scr[1];
        Combatant target = game.combatants.elementAt(targetIndex);
        if (target.isFallen())
        {
          if (side == 1)
          {
            target = chooseNearestTarget();
          }
          else
          {
            target = game.battleManager.chooseTarget();
          }
        }
        if (target != null)
        {
          act(target, false, true);
        }
        buf.removeElementAt(0);
        return false;
      }

      if (type == 17)
      {
        // Hit script {17, attackerIndex, damage, critical, statusIndex}: this combatant takes the
        // damage from the combatant at scr[1], with flinch and announcement. The hit can empty the
        // list (a critical clears queue), hence the size check before removing.
        int i = scr[1];
        int value = scr[2];
        int onHit = scr[3];
        int idEffect = scr[4];
        Status e = idEffect != -1 ? game.statuses[idEffect] : null;
        attackWith(game.combatants.elementAt(i), value, true, onHit == 1, false, true, e, false);
        if (buf.size() > 0)
          buf.removeElementAt(0);
        return false;
      }
      if (type == 19)
      {
        // Periodic damage {19, sourceIndex, damage} from poison: no flinch, no critical and no
        // message.
        int targetIndex = scr[1];
        int value = scr[2];
        attackWith(game.combatants.elementAt(targetIndex), value, false, false, false, false, null, true);
        game.playSound(49);
        if (buf.size() > 0)
          buf.removeElementAt(0);
        return false;
      }
      if (type == 18)
      {
        // Status script {18, sourceIndex, power, duration, chance, statusIndex, silent}, in which
        // this combatant is the one affected. The chance falls by its 16384 bonus for statuses
        // with flag 4, or by its 32768 bonus for flag 2: a chance of 80 against a resistance of 30
        // succeeds when the roll is below 50.
        int target = scr[1];
        int pow = scr[2];
        int duration = scr[3];
        int hit = scr[4];
        int idEffect = scr[5];
        int silent = scr[6];

        Status e = game.statuses[idEffect];
        int chance = e.hasFlag(4L) ? hit - sumStatusBonus(16384L) : e.hasFlag(2L) ? hit - sumStatusBonus(32768L) : hit;
        boolean flag = Game.random(100) < chance;
        // Any status with flag 512 blocks the new status outright. On success the status is added
        // with the source index, the queue is cleared and, unless silent, the unit is knocked into
        // mode 4.
        if (getStatuses(512L).size() == 0 && flag)
        {
          Combatant target2 = game.combatants.elementAt(target);
          if (silent == 0)
          {
            if (e.hasFlag(4L))
            { // poison
              String messages = side == 0 ? "中毒，体力暂时减少…" : "毒攻击中了！！";
              game.battleManager.showMessage(messages, target2, this, 0, -1);
            }
            else if (e.hasFlag(2L))
            { // stun
              String messages = side == 0 ? "眩晕，暂时无法行动……" : "中了眩晕攻击！！";
              game.battleManager.showMessage(messages, target2, this, 1, -1);
            }
          }
          addStatus(target, pow, duration, idEffect);
          clearQueue();
          if (silent == 0)
          {
            setMode(4, false);
          }
        }
        else
        {
          Combatant target2 = game.combatants.elementAt(target);
          if (silent == 0)
          {
            if (e.hasFlagBit(4L))
            {
              String messages = side == 0 ? "防御了毒攻击！！" : "回避了毒攻击！！";
              game.battleManager.showMessage(messages, target2, this, -1, -1);
            }
            else if (e.hasFlagBit(2L))
            {
              String messages = side == 0 ? "防御了眩晕攻击！！" : "回避了眩晕攻击！！";
              game.battleManager.addMessage(messages, target2, this, -1, -1);
            }

            // A failed attempt also shows a miss text near the label, but only when not silent.
            int offsetX = labelX + Game.randomSigned(10);
            int offsetY = (int)y + width / 2;
            int offsetX2 = offsetX + Game.randomSigned(6);
            int offsetY2 = offsetY + Game.randomSigned(16);
            Game.addMissText(game.screen.effectList, offsetX2, offsetY2);
          }
        }
        game.playSound(49);
        buf.removeElementAt(0);
        return false;
      }
      if (type == 20)
      {
        // Status script {20, statusIndex}, applied to this combatant with the status's own value
        // and duration. Flag 32 also makes a side-1 unit the battle manager's activeUnit, and flag
        // 64 announces an all-opponent attack.
        int i = scr[1];
        Status equipEffect = game.statuses[i];
        if (equipEffect.hasFlag(32L))
        {
          if (side == 1)
          {
            game.battleManager.activeUnit = this;
          }
          game.battleManager.showMessage("吸引攻击！", this, null, 9, -1);
        }
        if (equipEffect.hasFlag(64L))
        {
          game.battleManager.showMessage("攻击全体化!", this, null, 10, -1);
        }
        addStatus(-1, equipEffect.value, equipEffect.duration, equipEffect.key);
        buf.removeElementAt(0);
        return false;
      }
      // Unknown types report running, so their list stops there.
      if (type != 21)
      {
        return true;
      }
      // steal
      int target = scr[1];
      // Steal script {21, otherIndex, statusIndex}; the chance is that status's stealRate. Only a
      // unit with a monster that has not been stolen from can lose an item. A random row of its
      // drop table is taken: kind 9 names an entry of game.buildingList, kind 19 one of
      // game.treasures, and any other kind keeps the default message.
      int pow = scr[2];
      int chance = game.statuses[pow].stealRate;
      String v = "没能偷走…";
      if (!sneakAttempted && Game.random(100) < chance && state.getMonster() != null)
      {
        setMode(4, false);
        Character c = state.getMonster();
        int i = Game.random(c.drops.length);
        int[] attack = c.drops[i];
        String stolen = attack[0] == 9 ? StringUtil.format("偷走了<0>!", game.buildingList[attack[1]].name)
            : "没能偷走…";
        v = attack[0] == 19 ? StringUtil.format("偷走了<0>!", game.treasures[attack[1]].name) : stolen;
        Animation o = BattleManager.addSprite(0, x, y, x, y, i);
        o.showName = true;
        o.extra = c.id;
        o.start(0);
        sneakAttempted = true;
      }
      Combatant target2 = game.combatants.elementAt(target);
      game.battleManager.showMessage(v, target2, this, -1, -1);
      game.playSound(49);
      buf.removeElementAt(0);
    }
    catch (Exception exception)
    {
      // A step that throws stays at the head of its list and reports running, so it is tried again
      // on the next update.
      String s = "Human scrId:" + type + "\ttrace:0";
      exception.printStackTrace();
      return true;
    }
    finally {
      // insertPos goes back to -1 after every step, so pushes made outside a step append normally.
      insertPos = -1;
      targetIndex = -1;
    }
    // Only the steal branch gets here, after it has removed its script.
    return false;
  }

  private static int[] firstScript(Vector<int[]> list)
  {
    if (list.size() == 0)
    {
      return null;
    }
    else
    {
      return list.firstElement();
    }
  }

  private void initState(int sp, int infoIndex)
  {
    // Without save data the id is left unset. The current counter becomes this unit's id, then the
    // counter moves on until no unit in game.items has it: counter 7 with an item holding 8 gives
    // id 7 and leaves the counter at 9. The modulo wraps the counter to 0 instead of letting it go
    // negative.
    if (game.saveData != null)
    {
      this.uid = game.saveData.values[14];
      this.id = this.uid;
      // advance the id counter until it is not used by any unit
      while (true)
      {
        game.saveData.values[14] = (game.saveData.values[14] + 1) % Integer.MAX_VALUE;
        boolean unused = true;
        for (int c = 0; c < game.items.size(); c++)
        {
          if (game.items.elementAt(c).id == game.saveData.values[14])
          {
            unused = false;
            break;
          }
        }
        if (unused)
        {
          break;
        }
      }
    }

    this.infoIndex = infoIndex;
    this.side = sp;

    moveSlot = -1;
    forcedSprite = -1;
    facing = 2;
    insertPos = -1;
    targetIndex = -1;
    // Mode 1 keeps isActive false until a later mode change.
    setMode(1, false);
    queue = new Vector<int[]>();
    actions = new Vector<int[]>();
    effects = new Vector<int[]>();
    delayedEffects = new Vector<int[]>();
    statusEffects = new Vector<int[]>();
    skillSlot = -1;
    itemSlot = -1;
  }

  /**
   * Starts the move timer with no initial delay.
   */
  private void startMove(int slot, int duration)
  {
    this.moveSlot = slot;
    this.moveDuration = duration;
    moveStep = 0;
    moveDelay = 0;
  }

  /**
   * Gains of 1, the per-frame trickle, and gains equal to the maximum skip the 16-frame bar
   * animation; other gains restart it from the old value. The result is capped at getMaxMorale.
   */
  private int addMorale(int amount)
  {
    if (amount != 1 && amount != getMaxMorale())
    {
      prevMorale = state.morale;
      moraleTimer = 16;
    }
    state.morale = Game.min(state.morale + amount, getMaxMorale());
    return state.morale;
  }

  /**
   * 0 when the first element has the advantage, 1 when both are the same, and 2 otherwise. -1 and
   * 0 are neutral against anything, element 5 and any other element have the advantage over each
   * other, and 3 beats 4, 4 beats 1, 1 beats 2 and 2 beats 3. So relation(3,4) is 0, relation(4,3)
   * is 2 and relation(5,5) is 1.
   */
  private static int relation(int relic, int relic2)
  {
    int ret;
    if (relic == -1 || relic2 == -1)
    {
      ret = 2;
    }
    else if (relic == 0 || relic2 == 0)
    {
      ret = 2;
    }
    else if (relic == 5 && relic2 != 5)
    {
      ret = 0;
    }
    else if (relic != 5 && relic2 == 5)
    {
      ret = 0;
    }
    else if (relic == 3 && relic2 == 4)
    {
      ret = 0;
    }
    else if (relic == 4 && relic2 == 1)
    {
      ret = 0;
    }
    else if (relic == 1 && relic2 == 2)
    {
      ret = 0;
    }
    else if (relic == 2 && relic2 == 3)
    {
      ret = 0;
    }
    else if (relic == relic2)
    {
      ret = 1;
    }
    else
    {
      ret = 2;
    }
    return ret;
  }

  /**
   * count must be positive, which playEffect checks. Sprites spread evenly round the unit, so four
   * sit 90 degrees apart. Below six sprites the ring gets a random turn in 30-degree steps and a
   * random radius instead of 80, and the vertical offset is divided by three so the ring lies
   * flat.
   */
  private void spawnRing(int animIndex, int count)
  {
    int angleStep = 360 / count;
    int offset = count < 6 ? Game.random(6) * 30 : 0;
    for (int c2 = 0; c2 < count; c2++)
    {
      double angle = 3.141592653589793 * ((angleStep * c2 + offset) / 180.0);
      int radius1 = 80;
      if (count < 6)
      {
        radius1 = Game.random(24) + 16;
      }
      double offsetX = radius1 * Math.cos(angle);
      double offsetY = radius1 * Math.sin(angle);
      BattleManager.addSprite(1, x, y, (float)(offsetX + x), (float)(y + offsetY / 3.0), animIndex);
    }
  }

  /** The same as clearActions(). */
  public final void clearQueueFlags()
  {
    clearActions();
  }

  /**
   * targetIndex drops to 0 unless it is -1.
   */
  public final void clearActions()
  {
    actions.removeAllElements();
    if (targetIndex != -1)
    {
      targetIndex = 0;
    }
  }

  public final CharacterRecord getRecord()
  {
    if (infoIndex == -1)
    {
      return null;
    }
    else
    {
      return game.characterRecords[infoIndex];
    }
  }

  /** The same as getRecord(): the body record. */
  public final CharacterRecord getInfo()
  {
    return getRecord();
  }

  /**
   * Side 1 shows the monster name, or the record title when it has no monster; side 0 shows the
   * unit's own name.
   */
  public final String getName()
  {
    String name = side == 1 ? (state.getMonster() == null ? game.characterRecords[infoIndex].getTitle() : state.getMonster().name) : state.getName();
    return name;
  }

  public final int getHp()
  {
    return state.hp;
  }

  /**
   * Side-1 HP scales by a stage percentage: awakenedHpRate when bit 8192 is set, otherwise
   * specialHpRate or baseHpRate according to the unit's 4096 flag. A base of 1000 at rate 150
   * gives 1500; side 0 is not scaled.
   */
  public final int getMaxHp()
  {
    int maxHpValue = state.getMaxHp(true);

    if (side == 1 && game.stage != null && BitFlags.has(status, 8192))
    {
      maxHpValue = maxHpValue * game.stage.awakenedHpRate / 100;
    }
    else if (side == 1 && game.stage != null && BitFlags.has(state.statusFlags, 4096))
    {
      maxHpValue = maxHpValue * game.stage.specialHpRate / 100;
    }
    else if (side == 1 && game.stage != null && !BitFlags.has(state.statusFlags, 4096))
    {
      maxHpValue = maxHpValue * game.stage.baseHpRate / 100;
    }
    return maxHpValue;
  }

  /**
   * During the 16-frame timer the bar moves from prevHp to the live HP; with 12 frames left it
   * shows step 4 of 16.
   */
  public final int getDisplayHp()
  {
    return hpBarTimer <= 0 ? state.hp : Interpolation.interpolateInt(prevHp, state.hp, 16, 16 - hpBarTimer, 0);
  }

  public final int getDisplaySkillGauge()
  {
    return speedTimer <= 0 ? state.skillGauge : Interpolation.interpolateInt(prevSpeed, state.skillGauge, 16, 16 - speedTimer, 0);
  }

  public final int getSkillGauge()
  {
    return state.skillGauge;
  }

  /** The same as getMaxSkillGauge(). */
  public final int getMaxAgility()
  {
    return getMaxSkillGauge();
  }

  /**
   * Skill rank plus the 8192 bonus, capped at 5, picks the maximum.
   */
  public final int getMaxSkillGauge()
  {
    return Character.maxSkillGauge(Game.min(state.getSkillRank() + sumStatusBonus(8192L), 5));
  }

  public final int getDisplayMorale()
  {
    return moraleTimer <= 0 ? state.morale : Interpolation.interpolateInt(prevMorale, state.morale, 16, 16 - moraleTimer, 0);
  }

  public final void resetMorale()
  {
    moraleTimer = 0;
    state.morale = 0;
  }

  public final int getMorale()
  {
    return state.morale;
  }

  /**
   * Same rule for morale, using the 4096 bonus.
   */
  public final int getMaxMorale()
  {
    return Character.maxMorale(Game.min(state.getMoraleRank() + sumStatusBonus(4096L), 5));
  }

  /**
   * Defense plus the 268435456 bonus, scaled by 100 minus the 16 bonus percent, plus the top-bit
   * bonus while below half HP, never below 50 percent. Defense 40 with a penalty of 70 gives 30
   * percent, which is raised to 50, so the result is 20.
   */
  public final int getDefense()
  {
    int eva = 50;
    boolean isEquipType = isTransformed();

    int level = state.getDefense(isEquipType);
    int armor = sumStatusBonus(268435456L) + level;
    int armorPercent = 100 - sumStatusBonus(16L);
    if (isWeak())
    {
      armorPercent += sumStatusBonus(-2147483648L);
    }
    armorPercent = (armorPercent >= 50 ? armorPercent : eva);
    return (armorPercent * armor / 100);
  }

  /** The same as getElement(). */
  public final int getFaction()
  {
    return getElement();
  }

  /**
   * Only a transformed unit with a monster has an element; otherwise 0, which relation treats as
   * neutral.
   */
  public final int getElement()
  {
    int relic = 0;
    if (isTransformed())
    {
      Character character = state.getMonster();
      if (character != null)
        relic = character.getElement();
    }
    return relic;
  }

  /**
   * True while shaking, or in knockback, defeat, down, escape or team-defeat modes.
   */
  public final boolean isBusy()
  {
    return stunTimer > 0 || mode == 4 || mode == 5 || mode == 6 || mode == 19 || mode == 7;
  }

  /**
   * Skill charge or use, knockback, and any status with flag 2 each block acting.
   */
  public final boolean canAct()
  {
    return mode != 14 && mode != 15 && !isHurt() && !hasBuffTwo();
  }

  public final boolean hasBuffTwo()
  {
    Vector<int[]> effects = getStatuses(2L);
    return effects.size() > 0;
  }

  public final boolean isPoisoned()
  {
    Vector<int[]> effects = getStatuses(4L);

    return effects.size() > 0;
  }

  public final boolean isHurt()
  {
    return mode == 4;
  }

  /**
   * Down means no HP in a defeat mode, or escaping at any HP.
   */
  public final boolean isFallen()
  {
    return state.hp <= 0 && (mode == 6 || mode == 5 || mode == 7) || mode == 19;
  }

  /** The same as getLevel(). */
  public final int getSkillLevel()
  {
    return getLevel();
  }

  public final int getLevel()
  {
    int level = 0;
    Character character = state.getMonster();
    if (character != null)
    {
      level = character.level;
    }
    return level;
  }

  public final int getScale()
  {
    // Transformed units use the monster scale, others the record scale.
    return isTransformed() ? state.getMonster().getScale() : getRecord().getScale();
  }

  public final int getDisplayScale()
  {
    return levelOverride > 0 ? levelOverride : getScale();
  }

  public final int getGaugeLength()
  {
    int actionSlotCost = Character.gaugeLength(getRangeValue());
    return actionSlotCost;
  }

  // rebuilds the permanent statuses granted by souls, accessories and items
  public final void applyPassives()
  {
    // Clears every status, timed ones such as poison included, before re-adding the permanent ones
    // with duration Integer.MAX_VALUE.
    statusEffects.removeAllElements();
    if (state.heroInfo == null)
    {
      // For units without heroInfo, soul 0 on side 0 adds the statuses of skill slots whose fourth
      // column is 1 and that carry flag 32; every other soul adds its own skill.
      for (int c = 0; c < state.souls.length; c++)
      {
        if (state.souls[c] != null)
        {
          if (c == 0)
          {
            if (side == 0)
            {
              for (int i = 0; i < state.souls[c].monster.skillSlots.length; i++)
              {
                int[] equip = state.souls[c].monster.skillSlots[i];
                if (equip[3] == 1)
                {
                  Status e = game.statuses[equip[0]];
                  if (e.hasFlag(32))
                  {
                    addStatus(-1, e.value, Integer.MAX_VALUE, e.key);
                  }
                }
              }
            }
          }
          else
          {
            Status r = state.souls[c].monster.getSkill();
            if (r != null)
            {
              addStatus(-1, r.value, Integer.MAX_VALUE, r.key);
            }
          }
        }
      }
    }
    else
    {
      for (int c = 0; c < state.equipSlots.length; c++)
      {
        if (state.souls[c] == null)
          continue;
        if (c == 0)
        {
          // For heroes the active slots come from heroInfo.message split on '&': "1&0&1" enables
          // slots 0 and 2. An entry that is not an integer makes parseInt throw.
          String[] vec = StringUtil.split(state.heroInfo.message.toString(), "&", true, false);
          for (int i = 0; i < vec.length && i < state.souls[c].monster.skillSlots.length; i++)
          {
            if (Integer.parseInt(vec[i]) == 1)
            {
              int[] v = state.souls[c].monster.skillSlots[i];
              Status e = game.statuses[v[0]];
              if (e.hasFlag(32))
              {
                addStatus(-1, e.value, Integer.MAX_VALUE, e.key);
              }
            }
          }
        }
        else
        {
          Status e = state.souls[c].monster.getSkill();
          if (e != null)
          {
            addStatus(-1, e.value, Integer.MAX_VALUE, e.key);
          }
        }
      }
    }
    // Equipped accessories and owned buildings that carry a skill add its status for the whole
    // battle.
    for (int c = 0; c < game.accessories.length; c++)
    {
      if (game.accessories[c] != null && game.accessories[c].equipped && game.accessories[c].skillIndex != -1)
      {
        Status e = game.statuses[game.accessories[c].skillIndex];
        addStatus(-1, e.value, Integer.MAX_VALUE, e.key);
      }
    }
    for (int c = 0; c < game.buildingList.length; c++)
    {
      if (game.buildingList[c] != null && game.buildingList[c].count > 0 && game.buildingList[c].skillIndex >= 0)
      {
        Status item = game.portraits[game.buildingList[c].skillIndex];
        addStatus(-1, item.value, Integer.MAX_VALUE, item.key);
      }
    }
    // A unit with bit 8192 also gets the second status whose portrait carries flag 64; the first
    // match is skipped, and the method returns after adding.
    if (BitFlags.has(status, 8192))
    {
      int found = 0;
      for (int c = 0; c < game.statuses.length; c++)
      {
        if (game.portraits[c] != null && Status.testBits(game.portraits[c].flags, 64L))
        {
          if (found != 0)
          {
            addStatus(-1, game.portraits[c].value, Integer.MAX_VALUE, game.portraits[c].key);
            return;
          }
          found++;
        }
      }
    }
  }

  /** The same as sumStatusBonus. */
  public final int countEffects(long v)
  {
    return sumStatusBonus(v);
  }

  /**
   * Adds up the power of every status whose flags match the mask: rows of power 10 and 15 that
   * match 64 give 25. Callers use the sum as a percentage or a flat amount.
   */
  public final int sumStatusBonus(long v)
  {
    int total = 0;
    for (int c = statusEffects.size() - 1; c >= 0; c--)
    {
      int[] status = statusEffects.elementAt(c);
      total = game.portraits[status[3]].hasFlagBit(v) ? status[1] + total : total;
    }
    return total;
  }

  /**
   * Computes the damage of an attack on the target.
   */
  /** The same as computeDamage. */
  public final int computeSkillValue(Combatant target, Status equipment)
  {
    return computeDamage(target, equipment);
  }

  public final int computeDamage(Combatant target, Status equipment)
  {
    float ret = 1.0F;
    int extra = 0; // combo bonus
    boolean isEquipType = isTransformed();
    // Base attack plus the 134217728 bonus, scaled by 100 minus the 8 bonus percent (plus the
    // 1073741824 bonus while below half HP), never below 50 percent.
    int attack = state.getAttack(isEquipType);

    attack = sumStatusBonus(134217728L) + attack;

    int attackPercent = 100 - sumStatusBonus(8L);

    if (isWeak())
    {
      attackPercent += sumStatusBonus(1073741824L);
    }
    int damageStart = (attackPercent < 50 ? 50 : attackPercent) * attack / 100;

    // A skill replaces the base with skill power, scaled by its value percent when it has flag 1.
    // A plain attack under the all-opponent bonus is scaled by that bonus percent instead.
    if (equipment != null)
    {
      damageStart = computeDamageBase();
      if (equipment != null && equipment.hasFlag(1L))
      {
        damageStart = damageStart * equipment.value / 100;
      }
    }
    else
    {
      int allTargets = sumStatusBonus(64L);
      if (allTargets > 0)
      {
        damageStart = damageStart * allTargets / 100;
      }
    }

    int defense = target.getDefense();

    int friend = getElement();
    // A skill with an element of its own attacks with that element. Advantage multiplies by 1.5
    // and the same element halves.
    int relation = relation(equipment != null && equipment.element != -1 ? equipment.element : friend, target.getElement());

    if (relation == 0)
    {
      damageStart = damageStart * 150 / 100;
    }
    else if (relation == 1)
    {
      damageStart = damageStart * 50 / 100;
    }

    // Attack 100 against defense 30 gives 100/5 - 30/6 + 100/2/(30/5) = 20 - 5 + 8.33 = 23.33.
    // Defense is kept at least 1 in the divisor, so 0 defense does not divide by zero, and
    // negative results become 0.
    float damage = damageStart / 5.0F - defense / 6.0F + damageStart / 2.0F / (Game.max(defense, 1) / 5.0F);
    damage = (damage < 0.0F ? 0.0F : damage) + 0.0F;
    // Units with a first soul add a flat amount: side 0 adds its first slot's position plus 10,
    // side 1 an eighth of the base.
    if (state.souls[0] != null)
    {
      if (side == 0)
      {
        damage += (float)(state.equipSlots[0].position + 10);
      }
      else
      {
        damage += (float)(damageStart / 8);
      }
    }
    // Random spread first, then resistances: the target's 4194304 statuses whose element matches
    // the attacker's cut the damage by their power percent, and 100 or more cancels it.
    damage = damage * (Game.random(20) + 80) / 100.0F;
    Vector<int[]> resists = target.getStatuses(4194304L);
    int resistAmount = 0;
    for (int c = 0; c < resists.size(); c++)
    {
      int[] status = resists.elementAt(c);
      if (game.statuses[status[3]].element == getElement())
      {
        resistAmount += status[1];
      }
    }
    if (resistAmount > 0)
    {
      damage = Game.max(100 - resistAmount, 0) * damage / 100.0F;
    }
    // A transformed side-0 attacker that continues the combo in its element adds 20 percent per
    // combo step, at least 1: a combo of 3 adds 60 percent.
    if (side == 0 && isTransformed() && game.battleManager.comboCount > 0)
    {
      if (equipment != null)
      {
        if (equipment.element == game.battleManager.comboElement)
        {
          extra = game.battleManager.comboCount * 20;
        }
      }
      else if (getElement() == game.battleManager.comboElement)
      {
        extra = game.battleManager.comboCount * 20;
      }
      if (extra > 0)
      {
        float rand = extra * damage / 100.0F;
        damage += rand < 1.0F ? 1.0F : rand;
      }
    }
    // Results below 1 keep the starting value of 1, so every hit deals at least 1; larger results
    // are truncated.
    if (!(damage < 1.0F))
    {
      ret = damage;
    }
    // Shows the element help event the first time an advantage or same-element hit is computed.
    if ((relation == 0 || relation == 1) && !game.isHelpShown(29))
    {
      game.showEvent(29, null, null);
    }
    return (int)ret;
  }

  /**
   * Relinks state to the unit whose id readState stored, since the stream holds only that id.
   */
  public final void restoreState()
  {
    if (savedStateId != -1)
    {
      state = game.findItem(savedStateId);
    }
  }

  public final void enterMode(int modeId)
  {
    setMode(modeId, false);
  }

  /**
   * Queues a delayed heal.
   * @param amount heal amount
   * @param delay frames before it applies
   */
  /** The same as addHeal. */
  public final void addDamageEvent(int amount, int delay)
  {
    addHeal(amount, delay);
  }

  public final void addHeal(int amount, int delay)
  {
    // Heal row of kind 0; updateTimers applies it after delay frames, capped at max HP.
    delayedEffects.addElement(new int[] {0, 0, delay, amount});
  }

  /**
   * Adds a status effect.
   * @param source index of the combatant that caused it, -1 for passives
   * @param power effect strength
   * @param duration remaining frames
   * @param type status index
   */
  public final void addStatus(int source, int power, int duration, int type)
  {
    // When the new status passes hasFlag(68), statuses matching its flags are removed first, so
    // that kind replaces the old one instead of stacking.
    Status item = game.statuses[type];
    if (item.hasFlag(68L))
    {
      removeStatuses(item.flags);
    }
    statusEffects.addElement(new int[] {source, power, duration, type});
  }

  public final void takeHit(Combatant attacker, int damage)
  {
    // Combo hit: it flinches, shows no message and adds to comboCount.
    attackWith(attacker, damage, true, false, true, false, null, false);
  }

  /**
   * Applies an attack of the given attacker to this combatant.
   */
  public final void performAttack(Combatant attacker, int damage, boolean flinch, boolean critical, boolean combo, boolean announce, Status skill, boolean periodic, boolean assist)
  {
    if (side == 0)
    {
      game.playSound(46);
    }
    else
    {
      game.playSound(13);
    }
    // Texts are placed at the label with jitter. Units with bit 8192 use fixed screen positions,
    // centred by the renderer width against BattleScreen2.referenceWidth.
    int offsetX = labelX + Game.randomMod(10);
    int offsetY = (int)y + width / 2;
    if (BitFlags.has(status, 8192))
    {
      offsetX = side == 1 ? (Renderer.getInstance().getWidth() - BattleScreen2.referenceWidth) / 2 + 15 + Game.randomSigned(36) + 61
          : (Renderer.getInstance().getWidth() - BattleScreen2.referenceWidth) / 2 + 15 + Game.randomSigned(36) + 360 - 122 - 15;
      offsetY = Game.randomSigned(12) + 152 - 70;
    }
    // A status with flag 512, or skill charge or use, makes the unit unhittable: no damage is
    // dealt, and a miss text appears except in screen state 11.
    boolean hittable = getStatuses(512L).size() <= 0 && mode != 14 && mode != 15;
    if (!hittable && game.screen.state != 11)
    {
      int missX = Game.randomSigned(6) + offsetX;
      int missY = Game.randomSigned(16) + offsetY;
      Game.addMissText(game.screen.effectList, missX, missY);
    }
    else
    {
      int oldHp = state.hp;
      applyDamage(damage);
      if (combo)
      {
        comboCount += damage;
        comboTimer = 60;
      }
      // Text font and hit effect depend on the attacker's element and the relation: bases 42 for
      // advantage, 36 for the same element and 30 for neutral, each offset by the element.
      int friend = attacker.getElement();
      int relation = relation(friend, getElement());
      int font = -1;

      if (relation == 0)
      {
        font = friend + 42;
      }
      else if (relation == 1)
      {
        font = friend + 36;
      }
      else if (relation == 2)
      {
        font = friend + 30;
      }

      if (flinch)
      {
        if (relation == 0)
        {
          game.addEffect(game.screen.effectList, friend + 156, offsetX, offsetY, 0);
        }
        else if (relation == 2)
        {
          game.addEffect(game.screen.effectList, friend + 150, offsetX, offsetY, 0);
        }
      }
      // Plain hits from transformed attackers whose monster has trait 16 or trait 8 show an extra
      // impact.
      if (!periodic && !combo && skill == null)
      {
        Character cha;
        boolean heavyHit = attacker.isTransformed() && (cha = attacker.state.getMonster()) != null && cha.hasTrait(16);
        if (heavyHit)
        {
          game.addEffect(game.screen.effectList, 31, offsetX, offsetY, 0);
        }
        else
        {
          Character cha2;
          boolean swiftHit = attacker.isTransformed() && (cha2 = attacker.state.getMonster()) != null && cha2.hasTrait(8);
          if (swiftHit)
          {
            game.addEffect(game.screen.effectList, 32, offsetX, offsetY, 0);
          }
        }
      }
      if (side == 1)
      {
        // Side-1 units give score per damage point by relation, plus rates for a critical, a skill
        // and a transformed attacker. The attacker's 536870912 bonus adds a percentage, and an
        // active combo adds comboCount+10 percent: 100 points with a bonus of 10 and a combo of 5
        // give 110 + 16 = 126.
        int points = 0;
        if (relation == 0)
        {
          points = BattleManager.scoreRates[1] * damage;
        }
        else if (relation == 1)
        {
          points = BattleManager.scoreRates[2] * damage;
        }
        else if (relation == 2)
        {
          points = BattleManager.scoreRates[0] * damage;
        }
        if (critical)
        {
          points += BattleManager.scoreRates[10] * damage;
        }
        if (skill != null)
        {
          points += BattleManager.scoreRates[3] * damage;
        }
        if (attacker != null && attacker.isTransformed())
        {
          points += BattleManager.scoreRates[4] * damage;
        }
        int total = points + attacker.sumStatusBonus(536870912L) * points / 100;
        if (game.battleManager.comboCount > 0)
        {
          total += (game.battleManager.comboCount + 10) * total / 100;
        }
        if (total > 0)
        {
          game.battleManager.addScore(total);
        }
      }

      // Criticals use the critical text in the advantage font of the attacker's element.
      if (!critical)
      {
        Game.addDamageText(game.screen.effectList, offsetX, offsetY, damage, font, side == 0 ? 1 : 0);
      }
      else
      {
        Game.addCriticalText(game.screen.effectList, offsetX, offsetY, damage, friend + 42);
      }
      String msg = null;
      int show = -1;
      // Only announced hits produce messages. For plain hits a living target gets a line for the
      // element outcome, or a random hit line; skills use their label, and assists and criticals
      // have lines of their own. A defeat line appears only when HP went from positive to 0, so
      // later hits on a dead unit say nothing.
      if (announce)
      {
        if (side == 1)
        {
          if (state.hp > 0)
          {
            if (!critical && !combo && !assist || skill != null)
            {
              if (relation == 0)
              {
                msg = "攻击弱点属性！！";
                show = 2;
              }
              else if (relation == 1)
              {
                msg = "攻击不管用！？";
                show = 3;
              }
              else
              {
                String[] v5 = { "英雄拳炸裂！！", "英雄踢命中！！", "英雄手刀HIT!!" };
                msg = v5[Game.random(v5.length)];
              }
              if (skill != null)
              {
                msg = skill.label + "!!";
              }
            }
            else if (assist)
            {
              msg = StringUtil.format("援护射击!!", String.valueOf(damage));
              show = 5;
            }
            else if (combo)
            {
              msg = null;
            }
            else if (critical)
            {
              msg = StringUtil.format("会心一击！！", String.valueOf(damage));
              show = 4;
            }
          }
          else if (oldHp > 0)
          {
            msg = StringUtil.format("<0>被打倒了!!", getName());
          }
        }
        else if (state.hp > 0)
        {
          if (!critical && !combo || skill != null)
          {
            if (relation == 0)
            {
              msg = "被命中了弱点";
              show = 2;
            }
            else if (relation == 1)
            {
              msg = "接下了攻击";
              show = 3;
            }
            else
            {
              String[] v1 = { "中了敌人的拳攻击", "中了敌人的踢攻击", "中了敌人的撞击" };
              msg = v1[Game.random(v1.length)];
            }
            if (skill != null)
            {
              msg = skill.label + "!!";
            }
          }
          else if (combo)
          {
            msg = null;
          }
          else if (critical && skill == null)
          {
            msg = "会心一击…";
            show = 4;
          }
        }
        else if (oldHp > 0)
        {
          msg = StringUtil.format("<0>倒下了…", getName());
        }
        if (msg != null)
        {
          if (!assist)
          {
            game.battleManager.showMessage(msg, attacker, this, show, damage);
          }
          else
          {
            game.battleManager.showMessage(msg, null, this, show, damage);
          }
        }
      }
      if (state.hp <= 0)
      {
        if (combo)
        {
          if (this == game.battleManager.getLeader() && (combo || game.screen.state == 11))
          {
            if (!BattleManager.hasSaid(game.lines[23]))
            {
              game.battleManager.say(game.lines[23], attacker);
            }
          }
        }
        else if (!isFallen())
        {
          // Only the first lethal non-combo hit on a unit not yet down runs the defeat: voice
          // lines, an impact, then takeTurn.
          if (side == 1)
          {
            if (skill != null)
            {
              game.battleManager.say(game.lines[22], attacker);
            }
            if (!game.stage.hasRule(2))
            {
              if (this == game.battleManager.getLeader())
              {
                if (combo || game.screen.state == 11)
                {
                  if (!BattleManager.hasSaid(game.lines[23]))
                  {
                    game.battleManager.say(game.lines[23], attacker);
                  }
                }
                if (attacker != null && BitFlags.has(attacker.status, 32768))
                {
                  if (!BattleManager.hasSaid(game.lines[24]))
                  {
                    game.battleManager.say(game.lines[24], attacker);
                  }
                }
              }
            }
            else if (this == game.battleManager.getLeader() && BitFlags.has(status, 8192))
            {
              if (combo || game.screen.state == 11)
              {
                if (!BattleManager.hasSaid(game.lines[23]))
                {
                  game.battleManager.say(game.lines[23], attacker);
                }
              }
              if (attacker != null && BitFlags.has(attacker.status, 32768))
              {
                if (!BattleManager.hasSaid(game.lines[24]))
                {
                  game.battleManager.say(game.lines[24], attacker);
                }
              }
            }
          }
          else
          {
            game.battleManager.say(game.lines[25], this);
          }
          if (!BitFlags.has(status, 8192))
          {
            int effectX = (int)x + Game.randomSigned(24);
            int effectY = labelY + Game.randomSigned(12);
            Game.addImpact(game.screen.effectList, effectX, effectY, 29);
          }
          takeTurn(attacker);
        }
      }
      else if (flinch)
      {
        // Surviving flinch hits: a critical clears the queue and forces knockback. Otherwise side
        // 1 shakes for 2 frames, and side 0 for 10 with a 10-frame held wait put at the head of
        // its queue, so its next script waits out the shake.
        if (critical)
        {
          clearQueue();
          if (mode != 4)
          {
            setMode(4, true);
          }
        }
        else if (mode != 4)
        {
          if (side == 1)
          {
            stunTimer = 2;
          }
          else
          {
            stunTimer = 10;
            insertPos = 0;
            pushFlag(queue, 10, true);
            insertPos = -1;
          }
        }
      }
      if (side == 1)
      {
        // Non-combo hits from transformed attackers spawn element orbs: 2 on advantage, 1 on
        // neutral, none on the same element, doubled when the 65536 bonus roll passes.
        if (!combo && attacker.isTransformed())
        {
          int run = 0;
          if (relation == 0)
          {
            run = 2;
          }
          if (relation == 2)
          {
            run = 1;
          }
          int doubleRate = sumStatusBonus(65536L);
          if (Game.random(100) < doubleRate)
          {
            run *= 2;
          }
          for (int c = 0; c < run; c++)
          {
            game.battleManager.spawnOrb((int)x, (int)y, getElement());
          }
        }
        // Critical or knocked-back non-skill hits may throw a single gem sprite when the stage
        // gives gems for this unit.
        if ((critical || mode == 4) && skill == null)
        {
          int gems = game.stage.getGemBySkill(skillSlot);
          if (gems == 0)
          {
            gems = game.stage.getGemByItem(itemSlot);
          }
          if (gems > 0 && Game.random(2) == 0 && gems > 0)
          {
            spawnRing(gems, 1);
          }
        }
        // Combo chain: a hit in the chain's element adds one and shows the count. A new element
        // restarts the chain at 1 unless the attacker has bit 32768, and a plain attack from an
        // untransformed or element-0 attacker ends it. The chain timer is set to 40 frames.
        if (!combo && !periodic && !assist)
        {
          if (skill != null)
          {
            if (skill.element != -1)
            {
              if (game.battleManager.comboElement == skill.element)
              {
                if (game.battleManager.comboCount > 0)
                {
                  Game.addComboText(game.screen.effectList, offsetX, offsetY - 16, game.battleManager.comboCount);
                }
                game.battleManager.comboCount++;
                game.battleManager.comboTimer = 40;
              }
              else if (!BitFlags.has(attacker.status, 32768))
              {
                game.battleManager.comboTimer = 40;
                game.battleManager.comboCount = 1;
                game.battleManager.comboElement = skill.element;
              }
            }
          }
          else if (attacker != null)
          {
            if (attacker.isTransformed() && attacker.getElement() != 0)
            {
              if (game.battleManager.comboElement == attacker.getElement())
              {
                if (game.battleManager.comboCount > 0)
                {
                  Game.addComboText(game.screen.effectList, offsetX, offsetY - 16, game.battleManager.comboCount);
                }
                game.battleManager.comboCount++;
                game.battleManager.comboTimer = 40;
              }
              else if (!BitFlags.has(attacker.status, 32768))
              {
                game.battleManager.comboTimer = 40;
                game.battleManager.comboCount = 1;
                game.battleManager.comboElement = attacker.getElement();
              }
            }
            else
            {
              game.battleManager.comboElement = -1;
              game.battleManager.comboCount = 0;
              game.battleManager.comboTimer = 0;
            }
          }
        }

        // Voice lines mark combo counts 6, 11 and every 5 after that, up to 51.
        if (game.battleManager.comboCount == 6)
          game.battleManager.say(game.lines[12], attacker);
        if (game.battleManager.comboCount == 11)
          game.battleManager.say(game.lines[13], attacker);
        if (game.battleManager.comboCount == 16)
          game.battleManager.say(game.lines[14], attacker);
        if (game.battleManager.comboCount == 21)
          game.battleManager.say(game.lines[15], attacker);
        if (game.battleManager.comboCount == 26)
          game.battleManager.say(game.lines[16], attacker);
        if (game.battleManager.comboCount == 31)
          game.battleManager.say(game.lines[17], attacker);
        if (game.battleManager.comboCount == 36)
          game.battleManager.say(game.lines[18], attacker);
        if (game.battleManager.comboCount == 41)
          game.battleManager.say(game.lines[19], attacker);
        if (game.battleManager.comboCount == 46)
          game.battleManager.say(game.lines[20], attacker);
        if (game.battleManager.comboCount == 51)
          game.battleManager.say(game.lines[21], attacker);
      }
      else if (!game.isHelpShown(129))
      {
        // Side-0 units show this help event the first time they are hit.
        game.showEvent(129, null, null);
      }
    }
  }

  /**
   * Reads the fields in the order writeState writes them, so a change must be made in both. The
   * unit comes back only as an id that restoreState relinks; side, facing, mode and list lengths
   * take one byte each.
   */
  public final void readState(InputStream dis)
  {
    if (game == null)
    {
      game = Game.getInstance();
    }

    uid = DataIO.readInt(dis);
    id = uid;
    this.infoIndex = DataIO.readShort(dis);
    side = DataIO.readBytes(dis, 1)[0];

    x = Float.intBitsToFloat(DataIO.readInt(dis));
    y = Float.intBitsToFloat(DataIO.readInt(dis));
    jumpOffset = Float.intBitsToFloat(DataIO.readInt(dis));
    dx = Float.intBitsToFloat(DataIO.readInt(dis));
    dy = Float.intBitsToFloat(DataIO.readInt(dis));
    facing = DataIO.readBytes(dis, 1)[0];
    frame = DataIO.readInt(dis);
    tickFrame = DataIO.readInt(dis);
    status = DataIO.readInt(dis);

    mode = DataIO.readBytes(dis, 1)[0];

    // Each list is a count byte followed by rows made of a length byte and that many ints.
    int vectorLen = DataIO.readBytes(dis, 1)[0];
    effects = new Vector<int[]>();
    for (int i = 0; i < vectorLen; i++) {
      int[] array = new int[DataIO.readByte(dis)];
      for (int j = 0; j < array.length; j++) {
        array[j] = DataIO.readInt(dis);
      }
      effects.addElement(array);
    }

    prevHp = DataIO.readInt(dis);
    hpBarTimer = DataIO.readInt(dis);
    savedStateId = DataIO.readInt(dis);
    stunTimer = DataIO.readInt(dis);
    comboCount = DataIO.readInt(dis);
    comboTimer = DataIO.readInt(dis);

    vectorLen = DataIO.readByte(dis);
    delayedEffects = new Vector<int[]>();
    for (int i = 0; i < vectorLen; i++) {
      int[] array = new int[DataIO.readByte(dis)];
      for (int j = 0; j < array.length; j++) {
        array[j] = DataIO.readInt(dis);
      }
      delayedEffects.addElement(array);
    }

    rest = DataIO.readInt(dis);

    vectorLen = DataIO.readByte(dis);
    statusEffects = new Vector<int[]>();
    for (int i = 0; i < vectorLen; i++) {
      int[] array = new int[DataIO.readByte(dis)];
      for (int j = 0; j < array.length; j++) {
        array[j] = DataIO.readInt(dis);
      }
      statusEffects.addElement(array);
    }

    levelOverride = DataIO.readInt(dis);
    actionGauge = DataIO.readInt(dis);
    auxValue = DataIO.readInt(dis);
    skillSlot = DataIO.readInt(dis);
    itemSlot = DataIO.readInt(dis);

    sneakAttempted = DataIO.readBoolean(dis);

    queue = Game.readIntArrays(dis);
    actions = Game.readIntArrays(dis);
  }

  /**
   * Writes the unit as its id only; every other field matches readState one for one.
   */
  public final void writeState(OutputStream dos) throws IOException
  {
    if (game == null)
    {
      game = Game.getInstance();
    }

    DataIO.writeInt(dos, uid);
    DataIO.writeShort(dos, (short)infoIndex);
    dos.write((byte)side);

    DataIO.writeFloat(dos, x);
    DataIO.writeFloat(dos, y);
    DataIO.writeFloat(dos, jumpOffset);
    DataIO.writeFloat(dos, dx);
    DataIO.writeFloat(dos, dy);

    dos.write((byte)facing);

    DataIO.writeInt(dos, frame);
    DataIO.writeInt(dos, tickFrame);
    DataIO.writeInt(dos, status);

    dos.write((byte)mode);

    dos.write((byte)effects.size());
    for (int j = 0; j < effects.size(); j++) {
      int[] info = effects.elementAt(j);
      dos.write((byte)info.length);
      for (int i = 0; i < info.length; i++) {
        DataIO.writeInt(dos, info[i]);
      }
    }

    DataIO.writeInt(dos, prevHp);
    DataIO.writeInt(dos, hpBarTimer);
    DataIO.writeInt(dos, state.id);
    DataIO.writeInt(dos, stunTimer);
    DataIO.writeInt(dos, comboCount);
    DataIO.writeInt(dos, comboTimer);

    dos.write((byte)delayedEffects.size());
    for (int j = 0; j < delayedEffects.size(); j++) {
      int[] info = delayedEffects.elementAt(j);
      dos.write((byte)info.length);
      for (int i = 0; i < info.length; i++) {
        DataIO.writeInt(dos, info[i]);
      }
    }

    DataIO.writeInt(dos, rest);

    dos.write((byte)statusEffects.size());
    for (int j = 0; j < statusEffects.size(); j++) {
      int[] info = statusEffects.elementAt(j);
      dos.write((byte)info.length);
      for (int i = 0; i < info.length; i++) {
        DataIO.writeInt(dos, info[i]);
      }
    }

    DataIO.writeInt(dos, levelOverride);
    DataIO.writeInt(dos, actionGauge);
    DataIO.writeInt(dos, auxValue);
    DataIO.writeInt(dos, skillSlot);
    DataIO.writeInt(dos, itemSlot);

    DataIO.writeBoolean(dos, sneakAttempted);

    Game.writeIntArrays(dos, queue);
    Game.writeIntArrays(dos, actions);
  }

  /**
   * Runs steps until one reports running or the list empties, so several instant scripts complete
   * in one update. insertPos 1 puts scripts pushed into queue during a step right behind the
   * running script, which that step then removes, so they run next in push order.
   */
  public final void runScripts(Vector<int[]> buf)
  {
    while (buf.size() > 0)
    {
      insertPos = 1;
      targetIndex = 1;
      int[] scr = firstScript(buf);
      int type = scr[0];
      try
      {
        if (runStep(buf))
        {
          return;
        }
      }
      catch (Exception exception)
      {
        // Exceptions that get past runStep are logged here; runStep itself catches most and
        // reports running.
        String s = "scrId:" + type;
        exception.printStackTrace();
      }
      finally
      {
        insertPos = -1;
        targetIndex = 1;
      }
    }
  }

  /**
   * Slide script: only the current position and the destination are stored, and the slide takes
   * five frames.
   */
  public final void pushMove(Vector<int[]> buf, float destX, float destY, float speed, float flag)
  {
    enqueue(buf, new int[] {13, 0, (int)x, (int)y, (int)destX, (int)destY});
  }

  /**
   * Queues a type-2 script, so delay is taken as the mode to enter; the callers here pass 14, 3, 2
   * and 18.
   */
  public final void pushWait(Vector<int[]> buf, int delay)
  {
    enqueue(buf, new int[] {2, delay});
  }

  /**
   * Queues a type-21 steal script: animation is read as the other combatant's index and delay as
   * the status whose stealRate applies.
   */
  public final void pushAnim(Vector<int[]> buf, int animation, int delay)
  {
    enqueue(buf, new int[] {21, animation, delay});
  }

  /**
   * Queues a type-17 hit marked critical; the combatant whose list runs it reads targetUnit as the
   * attacker's index.
   */
  public final void pushSkill(Vector<int[]> buf, int targetUnit, int skillSeq, int effect)
  {
    enqueue(buf, new int[] {17, targetUnit, skillSeq, 1, effect});
  }

  /**
   * Queues an announced type-18 status attempt: targetUnit is the source, damage the power, fx the
   * duration, animation the chance and status the status index.
   */
  public final void pushHit(Vector<int[]> buf, int targetUnit, int damage, int fx, int animation, int status)
  {
    enqueue(buf, new int[] {18, targetUnit, damage, fx, animation, status, 0});
  }

  /**
   * Queues a type-4 wait lasting frames updates; flag holds the mode frame at 0 meanwhile.
   */
  public final void pushFlag(Vector<int[]> buf, int frames, boolean flag)
  {
    enqueue(buf, new int[] {4, frames, !flag ? 0 : 1});
  }

  /**
   * Draws at scale 100 with a variant id that starts at 1 and becomes -1 without a weapon. The id
   * is then overridden: 0 for a transformed unit with a first soul, 2 for record category 1, 1 for
   * category 2. Each equipment piece's look comes from the requirements of its game.events entry.
   */
  public final void drawPiece(Canvas canvas, int x, int y, int anim, int frame)
  {
    CharacterRecord char1 = getRecord();
    int rank = char1.rank;
    int id = 1;

    if (state.getWeapon() == -1)
    {
      id = -1;
    }
    if (state.souls[0] != null && isTransformed())
    {
      id = 0;
    }
    else if (char1.category == 1)
    {
      id = 2;
    }
    else if (char1.category == 2)
    {
      id = 1;
    }

    int weapon = state.getWeapon() != -1 ? game.events[state.getWeapon()].requirementAt(0) : -1;
    int weaponTip = state.getWeapon() != -1 ? game.events[state.getWeapon()].requirementAt(1) : -1;
    int gloves = state.getGloves() != -1 ? game.events[state.getGloves()].requirementAt(0) : -1;
    int belt = state.getBelt() != -1 ? game.events[state.getBelt()].requirementAt(0) : -1;
    int shoe = state.getShoes() != -1 ? game.events[state.getShoes()].requirementAt(0) : -1;
    int glass = state.getGlasses() != -1 ? game.events[state.getGlasses()].requirementAt(0) : -1;

    if (!isTransformed())
    {
      game.drawCharacter(canvas, infoIndex, x, y, anim, frame, weapon, state.hairColor, gloves, belt, weaponTip, shoe, glass, state.skinColor, state.eyeColor, -1, 100, id);
    }
    else
    {
      Character person = state.getMonster();
      game.drawMonster(canvas, x, y, anim, frame, person.getSprite(), 100, id);
    }
  }

  public final void drawFull(Canvas canvas, int x, int y, int anim, int animFrame, int scale)
  {
    CharacterRecord char1 = getRecord();
    int rank = char1.rank;
    state.getWeapon();
    if ((state.equipSlots[0] == null || !isTransformed()) && char1.category != 1)
    {
      int gender = char1.category;
    }

    int weapon = state.getWeapon() != -1 ? game.events[state.getWeapon()].requirementAt(0) : -1;
    int weaponTip = state.getWeapon() != -1 ? game.events[state.getWeapon()].requirementAt(1) : -1;
    int gloves = state.getGloves() != -1 ? game.events[state.getGloves()].requirementAt(0) : -1;
    int belt = state.getBelt() != -1 ? game.events[state.getBelt()].requirementAt(0) : -1;
    int shoe = state.getShoes() != -1 ? game.events[state.getShoes()].requirementAt(0) : -1;
    int glass = state.getGlasses() != -1 ? game.events[state.getGlasses()].requirementAt(0) : -1;

    // Mode 7 draws as the mode before it, which layout recorded.
    int mode = this.mode;
    if (this.mode == 7)
    {
      mode = lastMode;
    }

    int f7;
    // Escape fades the unit out over 10 frames through the canvas blend.
    if (mode == 19)
    {
      f7 = Interpolation.interpolateInt(255, 0, 10, frame, 80);
    }
    else
    {
      f7 = 255;
    }

    if (f7 != 255)
    {
      canvas.setBlend(1, f7, 255 - f7);
    }

    // aura when the skill gauge is full
    if (this.state.hp > 0 && (isTransformed() && getDisplaySkillGauge() == getMaxSkillGauge() || mode == 15))
    {
      // Units in skill mode 15 get the aura too. It follows the horizontal shift of part 3 between
      // frame 0 and the current frame and cycles three frames per element every four ticks; units
      // of size 2 or more get it at double scale.
      SpriteSet mh26 = game.getSpriteSet(this.infoIndex);
      int epT = mh26.animations[anim].getPart(0, 3)[6];
      int epY = mh26.animations[anim].getPart(animFrame, 3)[6];
      int cnt = getElement() * 3 + tickFrame / 4 % 3;
      int auraScale = getScale() >= 2 ? scale * 2 : scale;
      int x2 = (epY - epT) * scale / 100 + x;
      Game.drawAnimation(canvas, x2, y, game.auraSprites.animations[12], cnt, auraScale);
    }

    // Upright pose unless in knockback, defeat or under a flag-2 status, which use the lying pose
    // below.
    if (mode != 4 && mode != 5 && !hasBuffTwo())
    {
      boolean BSS_x2 = false;
      boolean BSS_x3;
      if (side == 0)
      {
        // near death
        if (state.hp <= getMaxHp() * 25 / 100)
        {
          BSS_x2 = true;
        }

        // Side-0 units below half HP blink a weakness icon every 10 ticks; the near-death mark
        // appears at 25 percent.
        if (isWeak())
        {
          BSS_x3 = tickFrame / 10 % 2 == 0;
        }
        else
        {
          BSS_x3 = false;
        }
      }
      else
      {
        BSS_x3 = false;
      }

      if (!isTransformed())
      {
        game.drawCharacter(canvas, this.infoIndex, x, y, anim, animFrame, weapon, state.hairColor, gloves, belt, weaponTip, shoe, glass, state.skinColor, state.eyeColor, -1, scale, -1);
      }
      else
      {
        Character person = state.getMonster();
        game.drawMonster(canvas, x, y, anim, animFrame, person.getSprite(), scale, -1);

        // flashing while the team falls
        if (this.mode == 7)
        {
          // While the team falls in mode 7, the monster is drawn a second time with blend mode 1
          // to flash: on 4 of every 8 frames from frame 40, and 2 of every 4 from frame 64.
          if (frame >= 64)
          {
            int b2 = frame % 4;
            if (b2 >= 0 && b2 < 2)
            {
              canvas.setBlend(1, 255, 255);
              game.drawMonster(canvas, x, y, anim, animFrame, person.getSprite(), scale, -1);
            }
          }
          else if (frame >= 40)
          {
            int b2 = frame % 8;
            if (b2 >= 0 && b2 < 4)
            {
              canvas.setBlend(1, 255, 255);
              game.drawMonster(canvas, x, y, anim, animFrame, person.getSprite(), scale, -1);
            }
          }
        }
      }

      if (BSS_x3)
      {
        Game.drawAnimation(canvas, x, width + y + 10, game.iconSprites.animations[34], facing, scale);
      }

      // near death
      if (BSS_x2)
      {
        // Offset by size: 6 px for size 0, 40 for size 2 or more and 13 otherwise, mirrored by
        // facing.
        int size = u_size();
        int sign = 1;
        if (facing == 2)
        {
          sign = -1;
        }
        int dist;
        int bb;
        if (size == 0)
        {
          dist = sign * 6;
          bb = -6;
        }
        else if (size >= 2)
        {
          dist = sign * 40;
          bb = -20;
        }
        else
        {
          dist = sign * 13;
          bb = -7;
        }
        int d = game.iconSprites.animations[35].frameCount();
        Game.drawAnimation(canvas, dist + x, bb + (width + y) + 10, game.iconSprites.animations[35], frame % d, scale);
      }

      // Full morale on an untransformed side-0 unit shows a looping aura chosen by size.
      if (side == 0 && state.hp > 0 && state.morale == getMaxMorale() && !isTransformed())
      {
        int tp = game.effectSprites.animations[getSize() / 2 + 111].frameCount();
        Game.drawAnimation(canvas, x, y, game.effectSprites.animations[getSize() / 2 + 111], tickFrame % tp, scale);
      }

      if (hasBuffTwo())
      {
        Game.drawAnimation(canvas, x, width + y, game.effectSprites.animations[130], tickFrame % game.effectSprites.animations[130].frameCount(), scale);
      }
    }
    else
    {
      // knocked down: draw rotated
      Matrix tr = canvas.getMatrix();
      // The canvas matrix is restored in finally, so drawing that throws cannot leave later
      // drawing rotated.
      try
      {
        int size = getSize();
        int sign = 1;
        if (facing == 2)
        {
          sign = -1;
        }
        int dist;
        int bb;
        if (size == 0)
        {
          dist = sign * 6;
          bb = -6;
        }
        else if (size >= 2)
        {
          dist = sign * 40;
          bb = -20;
        }
        else
        {
          dist = sign * 13;
          bb = -7;
        }

        Matrix transform = new Matrix();
        // Rotated 90 or 270 degrees by facing about the unit's position, then shifted by the same
        // size offsets as the near-death mark.
        transform.postRotate(facing == 2 ? 90.0F : 270.0F, x, y);
        transform.postTranslate(dist, bb);
        canvas.setMatrix(transform);
        int f8;
        // From frame 30, mode 5 fades the body over 10 frames unless an awakening is pending.
        if (mode == 5 && frame >= 30 && !BitFlags.has(status, 16384))
        {
          f8 = Interpolation.interpolateInt(255, 0, 10, frame - 30, 0);
        }
        else
        {
          f8 = 255;
        }
        if (f8 != 255)
        {
          canvas.setBlend(1, f8, 255 - f8);
        }
        if (!isTransformed())
        {
          game.drawCharacter(canvas, this.infoIndex, x, y, anim, animFrame, weapon, state.hairColor, gloves, belt, weaponTip, shoe, glass, state.skinColor, state.eyeColor, -1, scale, -1);
        }
        else
        {
          Character person = state.getMonster();
          game.drawMonster(canvas, x, y, anim, animFrame, person.getSprite(), scale, -1);
        }
        if (f8 != 255)
        {
          canvas.setBlend(0, 255, 0);
        }
      }
      finally
      {
        canvas.setMatrix(tr);
      }
      if (hasBuffTwo())
      {
        Game.drawAnimation(canvas, x, width / 2 + y, game.effectSprites.animations[130], tickFrame % game.effectSprites.animations[130].frameCount(), scale);
      }
    }

    // Selection marker on living side-0 units while the player is choosing.
    if (side == 0 && !isFallen() && game.battleManager.selecting)
    {
      int cnt = game.frameCounter % game.effectSprites.animations[164].frameCount();
      game.effectSprites.animations[164].draw(canvas, x, y, game.effectSprites.image, cnt);
    }
    if (this.effects != null)
    {
      game.drawEffects(canvas, x, y, this.effects);
    }
    if (f7 != 255)
    {
      canvas.setBlend(0, 255, 0);
    }
    // Resets the blend left by the mode-7 flash.
    if (this.mode == 7)
    {
      canvas.setBlend(0, 255, 0);
    }
  }

  private int u_size()
  {
    return getSize();
  }

  /**
   * Without the skill, side 0 attacks every living opponent under the all-opponent bonus and
   * otherwise the battle manager's choice; with the skill it aims at findActiveUnit. Side 1 aims
   * at chooseNearestTarget and enters the attack pose only for plain attacks.
   */
  public final void chooseAndAct(boolean useHeateblade)
  {
    if (side == 0)
    {
      if (!useHeateblade)
      {
        if (sumStatusBonus(64L) > 0)
        {
          for (int i = 0; i < game.combatants.size(); i++)
          {
            Combatant comb = game.combatants.elementAt(i);
            if (comb.side != side && comb.state.hp > 0 && !comb.isFallen())
            {
              act(comb, useHeateblade, true);
            }
          }
        }
        else
        {
          act(game.battleManager.chooseTarget(), useHeateblade, true);
        }
      }
      else
      {
        act(game.battleManager.findActiveUnit(), useHeateblade, true);
      }
    }
    else
    {
      act(chooseNearestTarget(), useHeateblade, !useHeateblade);
    }
  }

  /**
   * Normal attack.
   * @param t target
   * @param useHeateblade use the skill when the skill gauge is full
   * @param concentration enter the attack mode first
   */
  public final boolean act(Combatant t, boolean useHeateblade, boolean concentration)
  {
    boolean result;

    if (t == null)
    {
      return false;
    }
    if (concentration)
    {
      setMode(3, false);
    }

    boolean ignoreDeath = true;
    // When the skill gauge is exactly full and the skill is asked for, the skill starts instead:
    // side 1 uses pendingSkill and side 0 pickTarget. The gauge empties and the method returns
    // false without a plain hit.
    if (state.skillGauge == getMaxSkillGauge() && useHeateblade)
    {
      Status skill = side == 1 ? pendingSkill : pickTarget();
      setSkillGauge(0);
      game.battleManager.startSkill(this, t, skill);
      return false;
    }
    // A target in its attack pose is not flinched.
    if (t.mode == 3)
    {
      ignoreDeath = false;
    }

    // Stops the target's move timer.
    t.startMove(-1, -1);

    boolean hit = false;
    boolean isEquipType = isTransformed();
    Character ch = state.getMonster();
    // Critical chance: 3 without a monster, otherwise accuracy (halved when untransformed) plus
    // the 68719476736 bonus.
    int ghit2;
    if (ch == null)
    {
      ghit2 = 3;
    }
    else
    {
      int accuracy = ch.accuracy;
      ghit2 = (!isEquipType ? accuracy / 2 : accuracy) + sumStatusBonus(68719476736L);
    }

    // Type matchup: 0 means this unit has the edge, 1 the target has it, 2 neither. The edge adds
    // 20 to the critical chance and halves the target's dodge; the disadvantage halves the chance
    // and adds 20 to dodge. Accuracy 40 untransformed gives 20, or 40 with the edge.
    int ec;
    if (isAgile() && t.isNormalType())
    {
      ec = 0;
    }
    else if (isAgile() && t.isHeavy())
    {
      ec = 1;
    }
    else if (isHeavy() && t.isAgile())
    {
      ec = 0;
    }
    else if (isHeavy() && t.isNormalType())
    {
      ec = 1;
    }
    else if (isNormalType() && t.isHeavy())
    {
      ec = 0;
    }
    else if (isNormalType() && t.isAgile())
    {
      ec = 1;
    }
    else
    {
      ec = 2;
    }
    if (ec == 0)
      ghit2 += 20;
    int rate = ec == 1 ? ghit2 / 2 : ghit2;
    // Side 0 can land a critical only with at least 75 percent of its action gauge filled, unless
    // it has bit 32768 or the gauge length is 0; side 1 always qualifies.
    if ((side == 1 ? 100
        : BitFlags.has(status, 32768) ? 100 : Character.gaugeLength(getRangeValue()) == 0 ? 100 : actionGauge * 100 / Character.gaugeLength(getRangeValue()))
        >= 75 && Game.random(100) < rate)
    {
      hit = true;
    }

    boolean dodge;
    // There is no dodge against skills, by a target under a flag-2 status, or while this unit is
    // in knockback.
    if (!useHeateblade && !t.hasBuffTwo() && mode != 4)
    {
      int ec2 = t.sumStatusBonus(1048576L);
      if (ec == 0)
      {
        ec2 /= 2;
      }
      int chance = ec == 1 ? ec2 + 20 : ec2;
      dodge = Game.random(100) < chance;
    }
    else
    {
      dodge = false;
    }

    // A dodge shows a miss and, for side 0 without bit 32768, breaks the battle combo.
    if (dodge)
    {
      int offsetX = t.labelX + Game.randomSigned(10);
      int offsetY = (int)t.y + t.width / 2;
      int offsetX2 = offsetX + Game.randomMod(6);
      int offsetY2 = offsetY + Game.randomMod(16);
      Game.addMissText(game.screen.effectList, offsetX2, offsetY2);
      game.playSound(44);
      if (side == 0 && !BitFlags.has(status, 32768))
      {
        game.battleManager.comboElement = -1;
        game.battleManager.comboCount = 0;
        game.battleManager.comboTimer = 0;
      }
      result = false;
    }
    else
    {
      int type2 = Game.random(3);
      int offsetX2 = (int)x + Game.randomSigned(24);
      int offsetY2 = labelY + Game.randomSigned(12);
      if (BitFlags.has(status, 8192))
      {
        offsetX2 = (Renderer.getInstance().getWidth() - BattleScreen2.referenceWidth) / 2 + 15 + Game.randomSigned(36) + 61;
        offsetY2 = Game.randomSigned(12) + 152 - 70;
      }

      // Units with bit 8192 show no impact, and side 0 shows one only on a critical.
      if (!BitFlags.has(status, 8192) && (side != 0 || side == 0 && hit))
      {
        Game.addImpact(game.screen.effectList, offsetX2, offsetY2, type2 + 26);
      }

      // Damage is computed without a skill and applied to the target; the critical roll goes in as
      // its critical flag.
      t.attackWith(this, computeDamage(t, null), ignoreDeath, hit, false, true, null, false);
      result = true;
    }

    // Living side-0 attackers gain 5 skill gauge when transformed and the target is not in
    // knockback, or 5 morale when untransformed with a soul.
    if (side == 0 && state.hp > 0)
    {
      if (isTransformed())
      {
        if (t.mode != 4)
        {
          addSkillGauge(5);
        }
      }
      else if (state.souls[0] != null)
      {
        addMorale(5);
      }
    }

    return result;
  }

  /**
   * Strictly below half of the scaled max HP: 99 of 200 is weak, 100 is not.
   */
  public final boolean isWeak()
  {
    return state.hp < getMaxHp() * 50 / 100;
  }

  /**
   * Places the unit at slot 3 near the bottom of the view, resets it, rebuilds passives and sets
   * bits 4096, 8192 and 32768 (45056). It needs a first soul for its offsets. Units below size 2
   * grow to 5 times their scale; larger ones to 3 times, shifted left and down.
   */
  public final void enterResultPose()
  {
    int start = 3;
    float positionX = BattleManager.getSlotPosition(3)[0];
    float positionY = BattleScreen2.viewHeight - 218 + 180;
    x = positionX;
    y = positionY;
    reset();
    applyPassives();
    facing = 2;
    status = BitFlags.set(status, 45056);
    setMode(2, false);
    if (state.hp <= 0)
    {
      setMode(6, false);
    }
    int size = getSize();
    if (size < 2)
    {
      start = 5;
    }
    if (size >= 2)
    {
      x -= 35.0F;
      y += 45.0F;
    }
    x += (float)state.souls[0].monster.offsetX;
    y += (float)state.souls[0].monster.offsetY;
    levelOverride = start * getScale();
  }

  /**
   * Matching rows come back newest first. They are the live rows, so changing one changes the
   * status itself.
   */
  public final Vector<int[]> getStatuses(long v)
  {
    Vector<int[]> ret = new Vector<int[]>();
    for (int c = statusEffects.size() - 1; c >= 0 ; c--)
    {
      int[] status = statusEffects.elementAt(c);
      if (game.portraits[status[3]].hasFlagBit(v))
      {
        ret.addElement(status);
      }
    }
    return ret;
  }

  /**
   * Writes the current position into the two-entry ring and advances; after two calls both entries
   * are valid.
   */
  public final void recordHistory()
  {
    history[historyIndex][0] = x;
    history[historyIndex][1] = y;
    historyCount++;
    if (historyCount > history.length)
    {
      historyCount = history.length;
    }
    historyIndex = (historyIndex + 1) % history.length;
  }

  /** The same as applyDamage. */
  public final void takeDamage(int damage)
  {
    applyDamage(damage);
  }

  /**
   * Starts the 16-frame bar animation from the old HP; HP never goes below 0.
   */
  public final void applyDamage(int damage)
  {
    prevHp = state.hp;
    hpBarTimer = 16;
    hpBarAux = 16;
    state.hp = Game.max(state.hp - damage, 0);
  }

  /** The same as addMoraleDelayed. */
  public final void addHealEvent(int amount, int delay)
  {
    addMoraleDelayed(amount, delay);
  }

  /**
   * Row of kind 4: when applied it adds to the skill gauge if transformed, otherwise to morale.
   */
  public final void addMoraleDelayed(int amount, int delay)
  {
    delayedEffects.addElement(new int[] {4, 0, delay, amount});
  }

  public final void pushPause(Vector<int[]> buf, int frames)
  {
    pushFlag(buf, frames, true);
  }

  /**
   * Same as pushHit with silent set: no messages, no miss text and no knockback on success.
   */
  public final void pushHitSilent(Vector<int[]> buf, int targetUnit, int damage, int fx, int animation, int status)
  {
    enqueue(buf, new int[] {18, targetUnit, damage, fx, animation, status, 1});
  }

  /**
   * Like drawPiece, with the caller's scale, and the transformed variant tied to the first equip
   * slot.
   */
  public final void drawIcon(Canvas canvas, int x, int y, int anim, int frame, int scale)
  {
    CharacterRecord char1 = getRecord();
    int rank = char1.rank;
    int id = 1;

    if (state.getWeapon() == -1)
    {
      id = -1;
    }
    if (state.equipSlots[0] != null && isTransformed())
    {
      id = 0;
    }
    else if (char1.category == 1)
    {
      id = 2;
    }
    else if (char1.category == 2)
    {
      id = 1;
    }

    int weapon = state.getWeapon() != -1 ? game.events[state.getWeapon()].requirementAt(0) : -1;
    int weaponTip = state.getWeapon() != -1 ? game.events[state.getWeapon()].requirementAt(1) : -1;
    int gloves = state.getGloves() != -1 ? game.events[state.getGloves()].requirementAt(0) : -1;
    int belt = state.getBelt() != -1 ? game.events[state.getBelt()].requirementAt(0) : -1;
    int shoe = state.getShoes() != -1 ? game.events[state.getShoes()].requirementAt(0) : -1;
    int glass = state.getGlasses() != -1 ? game.events[state.getGlasses()].requirementAt(0) : -1;

    if (!isTransformed())
    {
      game.drawCharacter(canvas, infoIndex, x, y, anim, frame, weapon, state.hairColor, gloves, belt, weaponTip, shoe, glass, state.skinColor, state.eyeColor, -1, scale, id);
    }
    else
    {
      Character person = state.getMonster();
      game.drawMonster(canvas, x, y, anim, frame, person.getSprite(), scale, id);
    }
  }

  // averaged x position, rounded
  public final int getSmoothX()
  {
    // Averages the valid history entries, but a gap over 5 px from x, such as after a jump to a
    // slot, uses x itself. Rounds half away from zero: 10.2 and 11.0 average 10.6, which becomes
    // 11.
    float sum = 0.0F;
    for (int i = 0; i < historyCount; i++)
    {
      sum += history[(historyIndex + history.length - i - 1) % history.length][0];
    }
    if (historyCount > 0)
    {
      sum /= (float)historyCount;
    }
    float diff = sum - x;
    if (diff < -5.0F || 5.0F < diff)
    {
      sum = x;
    }
    float fraction = sum - (int)sum;
    if (0.5F <= fraction)
    {
      sum += 1.0F;
    }
    return (int)(fraction <= -0.5F ? sum - 1.0F : sum);
  }

  /**
   * Clamps to max HP and stops the bar animation, so the bar shows the new value at once.
   */
  public final void setHp(int hp)
  {
    hpBarTimer = 0;
    state.hp = Game.min(hp, getMaxHp());
  }

  // computes the draw parameters and label position
  public final void layout(int offsetX, int offsetY)
  {
    // Fills slots[0] and sets labelX, labelY and width. slot[2] holds the smoothed foot line, 15
    // higher for record category 1 and 1000 whenever the display scale is below 100.
    CharacterRecord record = getRecord();
    SpriteSet sprites = game.getSpriteSet(infoIndex);
    int baseX = getSmoothX();
    int baseY = getSmoothY();
    int scale = getDisplayScale();
    int floatOffset = 0;
    if (isTransformed())
    {
      floatOffset = state.getMonster().getFloatOffset();
    }
    int[] slot = slots[0];
    slot[1] = -1;
    slot[0] = 17;
    slot[5] = baseX + offsetX;
    slot[6] = baseY + offsetY - (int)jumpOffset;
    slot[2] = baseY + offsetY;
    slot[3] = facing + 20;
    slot[4] = getIdleFrame();
    if (record.category == 1)
    {
      slot[2] -= 15;
    }
    if (scale < 100)
    {
      slot[2] = 1000;
    }
    // Animation index: forcedSprite wins; otherwise facing plus a base chosen by mode (144 attack,
    // 148 charge, 140 hit), while mode 7 reuses the recorded pose.
    if (forcedSprite != -1)
    {
      slot[3] = forcedSprite;
    }
    else
    {
      if (mode == 0)
      {
        slot[3] = facing;
      }
      else if (mode == 3)
      {
        slot[3] = facing + 144;
        // The attack pose stops at its last frame instead of looping.
        if (slot[4] >= game.monsterSprites.animations[slot[3]].frameCount())
        {
          slot[4] = game.monsterSprites.animations[slot[3]].frameCount() - 1;
        }
      }
      else if (mode != 10)
      {
        if (mode == 14)
        {
          slot[3] = facing + 148;
          slot[4] = 0;
        }
        else if (mode == 15)
        {
          slot[3] = facing + 144;
          slot[4] = 0;
          if (frame >= 20)
          {
            slot[4] = sprites.animations[slot[3]].frameCount() - 1;
          }
        }
        else if (mode == 4)
        {
          slot[3] = facing + 140;
          slot[4] = 0;
        }
        else if (mode == 2)
        {
          slot[3] = facing + 148;
        }
        else if (mode == 5)
        {
          slot[3] = facing + 140;
          slot[4] = 0;
        }
        else if (mode == 7)
        {
          slot[3] = savedFrameIndex;
          slot[4] = savedFrameStep;
        }
        else if (mode == 20)
        {
          slot[3] = facing + 148;
          slot[4] = 0;
          // Mode 20 shakes two pixels on alternate frames.
          slot[5] += frame % 2 * 2;
        }
        else if (mode == 17)
        {
          // Mode 17 stands still for 20 frames, then holds frame 2 of the attack pose.
          if (frame < 20)
          {
            slot[3] = facing;
            slot[4] = 0;
          }
          else
          {
            slot[3] = facing + 144;
            slot[4] = 2;
          }
        }
        else if (mode == 19)
        {
          slot[3] = facing + 148;
          slot[4] = 0;
        }
      }
    }
    // Any flag-2 status freezes the frame, except in mode 17.
    if (mode != 17 && hasBuffTwo())
    {
      slot[4] = 0;
    }
    // Side-0 shake: over the 10 stun frames the sprite moves out up to 32 px in 6 steps and back
    // in 4. Side 1 just shifts 2 px left.
    if (stunTimer > 0)
    {
      if (side == 0)
      {
        int step = 10 - stunTimer;
        if (step < 6)
        {
          int startX = slot[5];
          slot[5] = Interpolation.interpolateInt(1, 32, 6, step, 80) + startX;
        }
        else
        {
          int startX = slot[5];
          step -= 6;
          slot[5] = Interpolation.interpolateInt(32, 0, 4, step, -80) + startX;
        }
        if (mode == 2)
        {
          slot[4] = 0;
        }
      }
      else
      {
        slot[5] -= 2;
      }
    }
    if (isTransformed())
    {
      sprites = game.monsterSprites;
    }
    // A missing animation falls back to 1 or 2 by facing, and the frame wraps to the animation
    // length. The last part of the frame gives the label offsets, scaled by the display scale, and
    // width also subtracts the jump.
    if (slot[3] != -1)
    {
      if (sprites.animations[slot[3]] == null)
      {
        slot[3] = facing == 1 ? 1 : 2;
      }
      slot[4] %= sprites.animations[slot[3]].frameCount();
      int[][] parts = sprites.animations[slot[3]].getFrameParts(slot[4]);
      int[] last = parts[parts.length - 1];
      labelX = slot[5] - offsetX + last[6];
      labelY = slot[6] - offsetY + (last[7] + floatOffset) * scale / 100;
      width = (floatOffset + last[7]) * scale / 100 - (int)jumpOffset;
    }
    else
    {
      int animIndex = facing == 1 ? 1 : 2;
      int[][] parts = sprites.animations[animIndex].getFrameParts(0);
      int[] last = parts[parts.length - 1];
      labelX = slot[5] - offsetX + last[6];
      labelY = slot[6] - offsetY + (last[7] + floatOffset) * scale / 100;
      width = (floatOffset + last[7]) * scale / 100 - (int)jumpOffset;
    }
    ready = 1;
    // Outside mode 7 the pose is recorded so mode 7 can keep drawing it.
    if (mode != 7)
    {
      savedFrameIndex = slot[3];
      savedFrameStep = slot[4];
      lastMode = mode;
    }
  }

  /**
   * Walks backwards so removing a row does not skip the next one.
   */
  public final void removeStatuses(long v)
  {
    for (int c = statusEffects.size() - 1; c >= 0; c--)
    {
      int[] status = statusEffects.elementAt(c);
      if (game.portraits[status[3]].hasFlagBit(v))
      {
        statusEffects.removeElementAt(c);
      }
    }
  }

  /**
   * Queues a type-16 attack on the combatant at targetUnit.
   */
  public final void pushTarget(Vector<int[]> buf, int targetUnit)
  {
    enqueue(buf, new int[] {16, targetUnit});
  }

  // averaged y position, rounded
  public final int getSmoothY()
  {
    // Same rule as getSmoothX, applied to y.
    float sum = 0.0F;
    for (int i = 0; i < historyCount; i++)
    {
      sum += history[(historyIndex + history.length - i - 1) % history.length][1];
    }
    if (historyCount > 0)
    {
      sum /= (float)historyCount;
    }
    float diff = sum - y;
    if (diff < -5.0F || 5.0F < diff)
    {
      sum = y;
    }
    float fraction = sum - (int)sum;
    if (0.5F <= fraction)
    {
      sum += 1.0F;
    }
    return (int)(fraction <= -0.5F ? sum - 1.0F : sum);
  }

  /**
   * Same rule as addMorale: gains of 1 and gains equal to the maximum skip the animation, and the
   * value is capped at the maximum.
   */
  public final int addSkillGauge(int amount)
  {
    if (amount != 1 && amount != getMaxSkillGauge())
    {
      prevSpeed = state.skillGauge;
      speedTimer = 16;
    }
    state.skillGauge = Game.min(state.skillGauge + amount, getMaxSkillGauge());
    return state.skillGauge;
  }

  /**
   * Queues a type-20 script that applies status type to this combatant.
   */
  public final void pushEnd(Vector<int[]> buf, int type)
  {
    enqueue(buf, new int[] {20, type});
  }

  /** The same as reset(). */
  public final void resetTurn()
  {
    reset();
  }

  /**
   * Returns to mode 0 with empty script lists and a full action gauge, and side 1 heals to max;
   * statusEffects and delayedEffects are kept. The mask -33025 is the complement of 32768 + 256.
   * The unit's 32768 flag brings bit 4096 back, so a transform made with applyTransform outlasts
   * resets.
   */
  public final void reset()
  {
    moveSlot = -1;
    forcedSprite = -1;
    insertPos = -1;

    setMode(0, false);
    clearQueue();
    jumpOffset = 0.0F;
    if (side == 1)
    {
      setHp(getMaxHp());
    }
    prevHp = 0;
    hpBarTimer = 0;
    prevSpeed = 0;
    speedTimer = 0;

    actionGauge = Character.gaugeLength(getRangeValue());
    queue = new Vector<int[]>();
    actions = new Vector<int[]>();
    effects = new Vector<int[]>();

    status = BitFlags.clear(status, -33025);
    if (BitFlags.has(state.statusFlags, 32768))
    {
      status = BitFlags.set(status, 4096);
    }
  }

  /**
   * Sets the gauge directly and stops its animation.
   */
  public final void setSkillGauge(int v)
  {
    speedTimer = 0;
    state.skillGauge = v;
  }

  public final void update()
  {
    // forcedSprite lasts a single frame.
    forcedSprite = -1;
    tickFrame = (tickFrame + 1) % Integer.MAX_VALUE;
    // Scripts run before the frame advances, so a mode entered by a script reaches frame 1 in this
    // same update.
    runScripts(queue);
    runScripts(actions);
    baseMultiplier();
    if (mode == 0)
    {
      frame = (frame + 1) % Integer.MAX_VALUE;
    }
    else if (mode == 3)
    {
      frame = frame + 1;
    }
    else if (mode == 4)
    {
      frame = frame + 1;
    }
    else if (mode == 2)
    {
      frame = frame + 1;
      // Side-0 units in mode 2 fill their gauges during battle (screen state 0, timer running,
      // live allies) unless they have bit 32768. The action gauge grows only while the queue is
      // empty and nothing is being selected, up to its length; each frame also adds one skill
      // gauge point if transformed, or one morale point otherwise.
      if (side == 0 && game.screen.state == 0 && game.screen.battleTimer > 0
          && game.battleManager.getLiveAllies().size() > 0 && !BitFlags.has(status, 32768))
      {
        if (queue.size() == 0 && !game.battleManager.selecting)
        {
          actionGauge = Game.min(actionGauge + 1, Character.gaugeLength(getRangeValue()));
        }
        if (isTransformed())
        {
          addSkillGauge(1);
        }
        else
        {
          addMorale(1);
        }
      }
      // return to the formation slot
      if (!game.battleManager.holdPosition && side == 0 && !BitFlags.has(status, 32768) && queue.size() == 0)
      {
        int i = game.formation.indexOf(this);
        game.formation.size();
        float[] positions = BattleManager.getSlotPosition(i);
        if (x != positions[0])
        {
          x += (positions[0] - x) / 4.0F;
        }
        if (y != positions[1])
        {
          y += (positions[1] - y) / 4.0F;
        }
        if (Math.abs(x - positions[0]) <= 1.0F)
        {
          x = positions[0];
        }
        if (Math.abs(y - positions[1]) <= 1.0F)
        {
          y = positions[1];
        }
      }
    }
    else if (mode == 10)
    {
      frame = frame + 1;
    }
    else if (mode == 5)
    {
      frame = frame + 1;
    }
    else if (mode == 7)
    {
      frame = frame + 1;
    }
    else if (mode == 14)
    {
      frame = frame + 1;
    }
    else if (mode == 15)
    {
      frame = frame + 1;
    }
    else if (mode == 17)
    {
      frame = frame + 1;
    }
    else if (mode == 18)
    {
      frame = frame + 1;
    }
    else if (mode == 20)
    {
      frame = frame + 1;
    }
    else if (mode == 19)
    {
      frame = frame + 1;
    }
    else
    {
      // Other modes hold frame 0.
      frame = 0;
    }

    // automatic action gauge
    if (!game.formation.contains(this) && game.screen.isActive() && mode == 2 && game.screen.state == 0 && !game.battleManager.isWaiting())
    {
      if (!BattleManager.isEventRunning() && isActive() && !isFallen())
      {
        if (!BattleManager.isDialogOpen() && (game.battleManager.focusTimer <= 0 || side != 1) && !(jumpOffset > 0.0F)
            && game.screen.state != 7 && game.screen.state != 8 && !hasBuffTwo()
            && (!BitFlags.has(status, 32768) || queue.size() <= 0 && !game.battleManager.selecting))
        {
          actionGauge++;
          addSkillGauge(1);
          // When the action gauge reaches the cost, side 1 may escape by the monster's escapeRate,
          // except in stage mode 1. Otherwise a full skill gauge queues the mode-14 charge and a
          // partial one the attack pose plus an attack on the target; either way the cost is paid.
          if (actionGauge >= getActionCost())
          {
            Combatant target = chooseNearestTarget();
            if (side == 0 && BitFlags.has(status, 32768))
            {
              target = game.battleManager.findActiveUnit();
            }

            boolean escaped = false;
            if (side == 1 && game.stage.mode != 1)
            {
              Character ch = state.getMonster();
              if (ch != null && Game.random(100) < ch.escapeRate)
              {
                setMode(19, false);
                game.battleManager.showMessage("被逃走了…", this, null, -1, -1);
                escaped = true;
              }
            }
            if (target != null && !escaped)
            {
              game.battleManager.isMarked(this);
              if (state.skillGauge >= getMaxSkillGauge())
              {
                if (side == 0)
                {
                  int rangeValue = getDisplayScale();
                  game.addAnimation(game.screen.effectList, 19, (int)x, (int)y, rangeValue, 0);
                }
                state.skillGauge = getMaxSkillGauge();
                pushWait(queue, 14);
                actionGauge -= getActionCost();
              }
              else
              {
                pushWait(queue, 3);
                pushTarget(queue, game.combatants.indexOf(target));
                actionGauge -= getActionCost();
              }
            }

            // Side 1 marks its target and holds the focus for 5 frames, which pauses the other
            // side-1 units.
            if (side == 1)
            {
              game.battleManager.focusTarget = target;
              game.battleManager.focusTimer = 5;
            }
          }
        }
      }
    }

    // Bar timers and status durations advance only while the unit is active.
    if (isActive())
    {
      if (hpBarTimer > 0)
      {
        hpBarTimer--;
      }
      if (hpBarAux > 0)
      {
        hpBarAux--;
      }
      if (speedTimer > 0)
      {
        speedTimer--;
      }
      if (moraleTimer > 0)
      {
        moraleTimer--;
      }
      if (comboTimer > 0)
      {
        comboTimer--;
      }
      if (state.hp > 0 && game.screen.isActive())
      {
        if (!BattleManager.isFrozen() && (mode == 2 || mode == 0 || mode == 3))
        {
          // poison ticks every 60 frames
          for (int c2 = statusEffects.size() - 1; c2 >= 0; c2--)
          {
            // Statuses tick only in idle or attack modes and while not frozen. A poison status
            // whose remaining frames are a multiple of 60 deals 10 percent of its source's skill
            // power, capped at 5 percent of max HP, or Game.random(3)+1 when that is 0. Power 300
            // against max HP 400 deals min(30, 20) = 20, queued in actions behind a 10-frame hold.
            int[] status = statusEffects.elementAt(c2);
            Status s2 = game.statuses[status[3]];
            if (status[2] % 60 == 0 && s2.hasFlag(4L))
            {
              Combatant ac = game.combatants.elementAt(status[0]);
              game.addAnimation(effects, 96, (int)x, (int)y, 200, 10);

              int damage = ac.computeDamageBase() * 10 / 100;
              if (damage > getMaxHp() * 5 / 100)
              {
                damage = getMaxHp() * 5 / 100;
              }
              if (damage == 0)
              {
                damage = Game.random(3) + 1;
              }
              pushFlag(actions, 10, true);
              enqueue(actions, new int[] {19, status[0], damage});
            }
            status[2]--;
            // Rows expire at 0; the permanent ones from applyPassives start at Integer.MAX_VALUE.
            if (status[2] <= 0)
            {
              statusEffects.removeElementAt(c2);
            }
          }
        }
      }
    }

    // Facing follows horizontal velocity; purely vertical movement leaves it as it was.
    if (dx != 0.0F || dy != 0.0F)
    {
      if (dx > 0.0F)
      {
        facing = 1;
      }
      if (dx < 0.0F)
      {
        facing = 2;
      }
    }
    x += dx;
    y += dy;

    // The side-0 shake lifts the unit 12 px and drops it over its first 4 frames; otherwise a
    // raised unit sinks toward the ground.
    if (mode != 4 && mode != 5)
    {
      if (stunTimer > 0 && side == 0)
      {
        int step = 10 - stunTimer;
        if (step < 4)
        {
          jumpOffset = Interpolation.interpolateInt(12, 0, 3, step, 0);
        }
      }
      else if (jumpOffset > 0.0F)
      {
        jumpOffset = Interpolation.interpolateFloat(jumpOffset, 0.0F, 10.0F, frame, 80.0F);
      }
    }
    // Velocity lasts one frame.
    dx = 0.0F;
    dy = 0.0F;
    if (stunTimer > 0)
    {
      stunTimer--;
    }
    updateTimers();
    if (effects != null)
    {
      game.updateEffects(effects);
    }
  }

  /**
   * Advances the move timer and the delayed effects.
   */
  public final void updateTimers()
  {
    // With moveDelay 0 and a duration of 40, moveSlot clears on the 40th update.
    if (moveSlot != -1)
    {
      if (moveDelay > 0)
      {
        moveDelay--;
      }
      else if (++moveStep >= moveDuration)
      {
        moveSlot = -1;
      }
    }
    // Walks backwards so removing rows keeps the indices valid. Each row waits out its delay, is
    // applied on the next update, and is removed at once.
    for (int c = delayedEffects.size() - 1; c >= 0; c--)
    {
      int[] effect = delayedEffects.elementAt(c);
      if (effect[2] > 0)
      {
        effect[2]--;
      }
      else
      {
        effect[1]++;
        if (effect[0] == 0)
        { // heal
          // The heal animates the bar and is capped at max HP.
          int amount = effect[3];
          prevHp = state.hp;
          hpBarTimer = 16;
          state.hp = Game.min(amount + state.hp, getMaxHp());
          delayedEffects.removeElementAt(c);
        }
        if (effect[0] == 4)
        {
          // Kind 4 feeds the skill gauge when transformed, otherwise morale.
          if (isTransformed())
          {
            addSkillGauge(effect[3]);
          }
          else
          {
            addMorale(effect[3]);
          }
          delayedEffects.removeElementAt(c);
        }
        if (effect[0] == 1) // poison
        {
          for (int c3 = statusEffects.size() - 1; c3 >= 0; c3--)
          {
            int[] debuff = statusEffects.elementAt(c3);
            if (game.portraits[debuff[3]].hasFlagBit(4L))
            {
              statusEffects.removeElementAt(c3);
            }
          }
          delayedEffects.removeElementAt(c);
        }
        if (effect[0] == 2) // stun
        {
          for (int c3 = statusEffects.size() - 1; c3 >= 0; c3--)
          {
            int[] debuff = statusEffects.elementAt(c3);
            if (game.portraits[debuff[3]].hasFlagBit(2L))
            {
              statusEffects.removeElementAt(c3);
            }
          }
          delayedEffects.removeElementAt(c);
        }
        if (effect[0] == 3) // poison and stun
        {
          for (int c3 = statusEffects.size() - 1; c3 >= 0; c3--)
          {
            int[] debuff = statusEffects.elementAt(c3);
            Status status = game.statuses[debuff[3]];
            if (status.hasFlag(4L))
            {
              statusEffects.removeElementAt(c3);
            }
            else if (status.hasFlag(2L))
            {
              statusEffects.removeElementAt(c3);
            }
          }
          delayedEffects.removeElementAt(c);
        }
      }
    }
  }

  // cure poison
  public final void curePoison()
  {
    // Zero delay, so the next updateTimers applies it.
    delayedEffects.addElement(new int[] {1, 0, 0, 0});
  }

  // cure stun
  public final void cureStun()
  {
    delayedEffects.addElement(new int[] {2, 0, 0, 0});
  }

  // cure poison and stun
  public final void cureAll()
  {
    delayedEffects.addElement(new int[] {3, 0, 0, 0});
  }

  public final void updateMode()
  {
    float f = 0.0F;
    int c = 0;
    getRecord();
    // Mode logic runs only while the main queue is empty, so queued scripts finish before a mode
    // moves on.
    if (queue.size() <= 0)
    {
      getIdleFrame();
      // Mode 0 becomes battle idle when the manager is waiting, and at once for side-1 units.
      if (mode == 0)
      {
        getRecord();
        if (game.battleManager.isWaiting())
        {
          setMode(2, false);
        }
        else if (side == 1)
        {
          setMode(2, false);
        }
      }
      else if (mode != 6 && mode != 2)
      {
        if (mode == 18)
        {
          // Mode 18 zoom: the unit is placed at the slot coordinates plus its first equip slot's
          // offsets, and its display scale grows from 1x to 5x (3x for size 2 or more) over 20
          // frames. After frame 30 it returns to mode 2.
          float positionX = BattleManager.getSlotCoords(0, 1)[0];
          float positionY = BattleScreen2.viewHeight - 218 + 180;
          x = positionX;
          y = positionY;
          int reach = getSize();
          int start = 5;
          if (reach >= 2)
          {
            start = 3;
          }
          if (reach >= 2)
          {
            x -= 37.0F;
            y += 22.0F;
          }
          x += (float)state.equipSlots[0].level.offsetX;
          y += (float)state.equipSlots[0].level.offsetY;
          levelOverride = Interpolation.interpolateInt(getScale(), start * getScale(), 20, frame, 0);
          if (frame > 30)
          {
            setMode(2, false);
            // mode 18 comes only from awaken: its cut-in (screen state 9) ends here, the battle goes on
            if (game.screen.state == 9)
            {
              game.screen.setState(0);
            }
          }
        }
        else if (mode == 17)
        {
          // Mode 17 support volley: from frame 20, every 4 frames for heroes times 3 volleys, the
          // first hero's update hits every active living monster, credited to each hero in turn.
          // With 2 heroes the volleys fall on frames 20, 24 and so on up to 40. Screen state 8
          // follows at frame hits*4+50.
          Vector<Combatant> heroes = BattleManager.getHeroes();
          int hits = heroes.size() * 3;
          if (frame == hits * 4 + 20 + 20 + 10)
          {
            game.screen.setState(8);
          }
          else if (frame >= 20 && frame < hits * 4 + 20)
          {
            if (heroes.firstElement() == this)
            {
              int step = frame - 20;
              if (step % 4 == 0)
              {
                Vector<Combatant> monsters = game.battleManager.getMonsters();
                for (int i = 0; i < monsters.size(); i++)
                {
                  Combatant monster = monsters.elementAt(i);
                  if (monster.isActive() && !monster.isFallen())
                  {
                    int power = game.supports[0].getPower();
                    int defense = monster.getDefense();
                    // Same formula as computeDamage, using support power: power 100 against
                    // defense 30 gives 8.33 + 15 + 12 = 35.33 before the random spread, and the
                    // result is at least 1.
                    float base = power / 2.0F / (Game.max(defense, 1) / 5.0F) + (power / 5.0F - defense / 6.0F);
                    if (base < 0.0F)
                    {
                      base = 0.0F;
                    }
                    float damage = (base + power / 8 + 0.0F) * (Game.random(20) + 80) / 100.0F;
                    if (damage < 1.0F)
                    {
                      damage = 1.0F;
                    }
                    int value = (int)damage;
                    monster.takeHit(heroes.elementAt(step / 4 % heroes.size()), value);
                  }
                }
              }
            }
          }
          else
          {
            // Outside the volley window, units left at 0 HP that are not yet falling or down run
            // takeTurn with this unit as the attacker.
            Vector<Combatant> monsters = game.battleManager.getUnits();
            for (; c < monsters.size(); c++)
            {
              Combatant monster = monsters.elementAt(c);
              if (monster.isActive() && monster.state.hp <= 0 && monster.mode != 5 && monster.mode != 6)
              {
                monster.takeTurn(this);
              }
            }
          }
        }
        else if (mode == 3)
        {
          // The attack pose lasts 5 frames.
          if (frame >= 5)
          {
            setMode(2, false);
          }
        }
        else if (mode == 4)
        { // knocked back
          // For 16 frames an arc lifts the unit, based on its start height for the first 9 steps
          // and on the ground after that, while a side-0 unit slides toward its slot. Frames 16 to
          // 23 bounce it 12 px; then it sinks and returns to mode 2 once on the ground.
          if (frame < 16)
          {
            int step = frame;
            if (step <= 8)
            {
              f = jumpStart;
            }
            jumpOffset = Game.arc(jumpStart - f + 30.0F, 16, step) + f;
            if (!game.battleManager.holdPosition && side == 0 && !BitFlags.has(status, 32768))
            {
              int index = game.formation.indexOf(this);
              game.formation.size();
              float[] positions = BattleManager.getSlotPosition(index);
              if (x != positions[0])
              {
                x += (positions[0] - x) / 16.0F * step;
              }
              if (y != positions[1])
              {
                float oldY = y;
                y = (positions[1] - y) / 16.0F * step + oldY;
              }
            }
          }
          else if (frame < 24)
          {
            jumpOffset = Game.arc(12.0F, 8, frame - 16);
          }
          else if (jumpOffset == 0.0F)
          {
            setMode(2, false);
          }
          else
          {
            jumpOffset = Interpolation.interpolateFloat(jumpOffset, 0.0F, 10.0F, frame - 24, 80.0F);
          }
        }
        else if (mode == 5)
        { // defeated
          int direction;
          // Side 0 drifts right and side 1 left through three shrinking arcs of 50, 16 and 6 px
          // over 16, 8 and 6 frames, moving 7.5, 4 and about 2.7 px per frame. At frame 40 it
          // awakens if bit 16384 is set, otherwise it lies down in mode 6.
          if (side == 0)
          {
            direction = 1;
          }
          else
          {
            direction = -1;
          }
          if (frame == 1)
          {
            if (side == 0)
            {
              game.playSound(20);
            }
            else
            {
              game.playSound(21);
            }
          }
          if (frame < 16)
          {
            int step = frame;
            x = direction * 60 * 2 / 16.0F + x;
            y += 0.0F;
            jumpOffset = jumpStart + Game.arc(50.0F, 16, step);
          }
          else if (frame < 24)
          {
            int step = frame - 16;
            x = direction * 16 * 2 / 8.0F + x;
            y += 0.0F;
            jumpOffset = jumpStart + Game.arc(16.0F, 8, step);
          }
          else if (frame < 30)
          {
            int step = frame - 24;
            x = direction * 8 * 2 / 6.0F + x;
            y += 0.0F;
            jumpOffset = jumpStart + Game.arc(6.0F, 6, step);
          }
          else if (frame >= 40)
          {
            if (BitFlags.has(status, 16384))
            {
              awaken();
            }
            else
            {
              setMode(6, false);
            }
            jumpOffset = 0.0F;
          }
        }
        else if (mode != 7 && mode != 20)
        {
          if (mode == 14)
          { // skill charge
            // Skill charge: frame 1 picks the skill, shows the effect at double scale and starts a
            // 40-frame move timer keyed by the skill. Once twice the effect's length has passed,
            // chooseAndAct uses the skill.
            int interval = game.effectSprites.animations[19].frameCount();
            if (frame == 1)
            {
              int v2 = getDisplayScale() * 200 / 100;
              Status picked = pickTarget();
              if (picked != null)
              {
                pendingSkill = picked;
              }
              game.addAnimation(game.screen.effectList, 19, (int)x, (int)y, v2, 0);
              startMove(pendingSkill.key + 1000, 40);
            }
            else if (frame >= interval * 2)
            {
              chooseAndAct(true);
            }
          }
          else if (mode != 15 && mode == 19)
          { // escaping
            // Escape slides the unit toward x = -100 over 10 frames; then it drops to 0 HP and
            // inactive mode 1 with bit 65536.
            x = Interpolation.interpolateFloat(x, -100.0F, 10.0F, frame, -80.0F);
            if (frame >= 10)
            {
              setHp(0);
              setMode(1, false);
              status = BitFlags.set(status, 65536);
            }
          }
        }
      }
    }
  }

  /**
   * Bit 8192 is set before healing, so getMaxHp already applies the awakened HP rate. In screen
   * state 0 the bond position grows by the stage's bondGain up to 500, HP fills and screen state 9
   * shows a cut-in. The queue then holds 30 frames before entering mode 18, and poison and stun
   * are removed before passives are rebuilt with the awakened extra.
   */
  public final void awaken()
  {
    status = BitFlags.clear(status, 16384);
    status = BitFlags.set(status, 8192);

    if (game.screen.state == 0)
    {
      state.equipSlots[0].position = Game.min(state.equipSlots[0].position + game.stage.bondGain, 500);
      setHp(getMaxHp());

      game.screen.setState(9);
      clearQueue();
      clearActions();
      pushFlag(queue, 30, true);
      pushWait(queue, 18);
      removeStatuses(4L);
      removeStatuses(2L);
      applyPassives();
    }
  }

  /** The same as getActionCost(). */
  public final int getTurnLimit()
  {
    return getActionCost();
  }

  /**
   * Gauge length times the rate percent for the range value, plus half when bit 8192 is set, never
   * below 1: length 100 at rate 80 gives 80, or 120 with the bit.
   */
  public final int getActionCost()
  {
    int bar = Character.gaugeLength(getRangeValue()) * Character.gaugeRates[getRangeValue()] / 100;
    if (BitFlags.has(status, 8192))
    {
      bar += bar * 50 / 100;
    }
    return bar <= 0 ? 1 : bar;
  }

  /**
   * Shows the ready effect only when the unit stands exactly on its slot; the help event shows
   * once.
   */
  public final void showReady()
  {
    int i = game.formation.indexOf(this);
    game.formation.size();
    float[] positions = BattleManager.getSlotPosition(i);
    if (positions[0] == x && positions[1] == y)
    {
      int offsetX = labelX;
      int offsetY = (int)y + width;
      game.addEffect(game.screen.effectList, 9, offsetX, offsetY, 0);
      if (!game.isHelpShown(22))
      {
        game.showEvent(22, null, null);
      }
    }
  }

  public final boolean isHeavy()
  {
    return isTransformed() && state.getMonster() != null ? state.getMonster().hasTrait(8) : false;
  }

  public final boolean isAgile()
  {
    return isTransformed() && state.getMonster() != null ? state.getMonster().hasTrait(16) : false;
  }

  /**
   * True unless the transformed monster passes hasTrait(24).
   */
  public final boolean isNormalType()
  {
    return !isTransformed() || state.getMonster() == null || !state.getMonster().hasTrait(24);
  }

  /**
   * Needs both a first soul and bit 4096.
   */
  public final boolean isTransformed()
  {
    return state.souls[0] != null && BitFlags.has(status, 4096);
  }

  public final void transform()
  {
    applyTransform();
  }

  /**
   * Sets this combatant's bit and the unit's 32768 flag, which reset turns back into 4096. It
   * refills the action gauge and plays voice lines for low HP and for matching element and
   * personality pairs.
   */
  public final void applyTransform()
  {
    status = BitFlags.set(status, 4096);
    state.statusFlags = BitFlags.set(state.statusFlags, 32768);
    game.battleManager.showMessage("变身提升力量！！！", this, null, 6, -1);

    actionGauge = Character.gaugeLength(getRangeValue());

    if (isWeak())
    {
      game.battleManager.say(game.lines[3], this);
    }

    if (getElement() == 3 && state.personality == 0)
    {
      game.battleManager.say(game.lines[6], this);
    }

    if (getElement() == 2 && state.personality == 3)
    {
      game.battleManager.say(game.lines[7], this);
    }

    if (getElement() == 1 && state.personality == 2)
    {
      game.battleManager.say(game.lines[8], this);
    }

    if (getElement() == 4 && state.personality == 4)
    {
      game.battleManager.say(game.lines[9], this);
    }

    if (getElement() == 5 && state.personality == 5)
    {
      game.battleManager.say(game.lines[10], this);
    }

    if (state.gender == 1 && state.personality == 1)
    {
      game.battleManager.say(game.lines[11], this);
    }
  }

  /**
   * Size in grid cells.
   */
  /** The same as getSize(). */
  public final int getJobRows()
  {
    return getSize();
  }

  /**
   * Side 1 always uses its monster's size, side 0 only when transformed; the default is 1.
   * getHeight and getShadowWidth follow the same pattern.
   */
  public final int getSize()
  {
    int size = 1;
    if (side == 1)
    {
      Character person = state.getMonster();
      if (person != null)
      {
        size = person.getSize();
      }
    }
    else
    {
      Character person = state.getMonster();
      if (isTransformed() && person != null)
      {
        size = person.getSize();
      }
    }
    return size;
  }

  public final int getHeight()
  {
    int height = 0;
    if (side == 1)
    {
      Character person = state.getMonster();
      if (person != null)
      {
        height = person.getHeight();
      }
    }
    else
    {
      Character person = state.getMonster();
      if (isTransformed() && person != null)
      {
        height = person.getHeight();
      }
    }
    return height;
  }

  public final int getShadowWidth()
  {
    int shadow = 12;
    if (side == 1)
    {
      Character person = state.getMonster();
      if (person != null)
      {
        shadow = person.getShadowWidth();
      }
    }
    else
    {
      Character person = state.getMonster();
      if (isTransformed() && person != null)
      {
        shadow = person.getShadowWidth();
      }
    }
    return shadow;
  }

  /**
   * A square 60 percent of the record scale, its corner 30 percent left of and 60 percent above
   * the position in slots[0], so layout must have run first.
   */
  public final int[] getHitRect()
  {
    int h = getRecord().getScale();
    anchor[0] = slots[0][5] + h * -30 / 100;
    anchor[1] = slots[0][6] + h * -60 / 100;
    anchor[2] = h * 60 / 100;
    anchor[3] = h * 60 / 100;
    return anchor;
  }

  /**
   * Modes 1 and 6 count as inactive.
   */
  public final boolean isActive()
  {
    return mode != 1 && mode != 6;
  }


  /**
   * Inside a step, insertPos moves to 0, so scripts pushed afterwards start the emptied queue.
   */
  public final void clearQueue()
  {
    queue.removeAllElements();
    if (insertPos != -1)
    {
      insertPos = 0;
    }
  }

  /** The same as pushHitSilent. */
  public final void pushHitTimed(Vector<int[]> buf, int targetUnit, int damage, int fx, int animation, int status)
  {
    pushHitSilent(buf, targetUnit, damage, fx, animation, status);
  }
}
