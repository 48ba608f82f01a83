package app.battle;

import app.game.Character;
import app.game.NpcRecord;
import app.game.Stage;
import app.game.Mission;
import app.game.Status;
import app.effects.Renderer;
import app.scene.BattleScreen2;
import game2.Game;
import ralrarex.android.math.Interpolation;
import ralrarex.android.ui.Canvas;
import ralrarex.android.util.Bits;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class BattleManager {
	private static Game game;

	public Vector<Combatant> units = new Vector<>();
	
	public Unit battleField;

	public Combatant activeUnit;

	public int levelId = -1;
	
	/** Battle metrics. */
	public int roundTimer = -1;
	public int cooldown;
	
	public Vector<int[]> floatingTexts;
	
	private static int effectSeq;

	public Vector<BattleMessage> messages;

	/**
	 * Set when a unit carries status flag 8192; units then keep their positions.
	 */
	public boolean usesFixedLayout = false;
	/** The same as usesFixedLayout (set together with it). */
	public boolean holdPosition = false;
	
	public static final int[] pointValues = { 10, 20, 5, 50, 2, 1000, 100, 200,
			50, 300, 25 };
	/** The same array as pointValues. */
	public static final int[] scoreRates = pointValues;
	
	public int nextUnitId = -1;
	public int spawnedCount = 0;
	public int killedCount = 0;
	public long prevTime;
	public long currentTime;
	public int turnDelta;
	
	public int animTimer;
	
	public Building pendingSummon;
	public int summonTimer;	
	public Vector<int[]> timedEffects;
	public Vector<int[]> pendingAttacks;
	
	public Combatant leader;
	public int pendingCount;

	public static int panelX = 288;

	public static int panelY = 160;
	public static int panelMaxX = 146;

	public static int panelMinX = 18;

	public boolean paused;

	public int effectSkill = -1;
	public int effectFrame = -1;
	public int effectY = -1;
	public int effectSoundId = -1;

	/** Monsters respawned during the battle (stage mode 1). */
	public Vector<Combatant> summons = new Vector<>();
	/** Set while the player picks a target; heroes hold their attacks. */
	public boolean selecting;
	/** The target side-1 attackers focus on, for focusTimer ticks. */
	public Combatant focusTarget;
	public int focusTimer;
	/** Hits of one element in a row; the chain breaks when comboTimer runs out. */
	public int comboCount;
	public int comboElement = -1;
	public int comboTimer;
	public int score;

	public BattleManager(Unit unit) {
		initialize();
		this.battleField = unit;
	}
	
	public BattleManager() {
		initialize();
	}
	
	/**
	 * First active, living unit carrying status flag 32768.
	 */
	private static Combatant findFlaggedUnit() {
		for (int i = 0; i < game.combatants.size(); i++) {
			Combatant u = game.combatants.elementAt(i);
			if (Bits.has(u.status, 32768) && u.isActive()
					&& u.getHp() > 0) {
				return u;
			}
		}
		return null;
	}
	
    public static Animation addSprite(int type, float x, float y, float width, float xspeed, int index) {
        Animation a = new Animation(type, x, y, width, xspeed, index);
        game.configs.addElement(a);
        return a;
    }
    
    public static Animation addSpriteSimple(int type, int index) {
        Animation a = new Animation(type, index);
        game.configs.addElement(a);
        return a;
    }

	public static void resetUnit(Combatant u) {
		u.clearQueueFlags();
		u.enterMode(2);
		u.status = Bits.clear(u.status, 512);
	}
	
	/**
	 * Whether any squad has already collected an item of this kind.
	 */
	public static boolean containsUnitType(NpcRecord a) {
		boolean found = false;
		for (int squad = 0; squad < game.squadItems.length; squad++) {
			Vector l = game.squadItems[squad];
			for (int i = 0; i < l.size(); i++) {
				int entry[] = (int[]) l.elementAt(i);
				if (game.itemTypes[entry[0]].key == a.key) {
					return true;
				}
			}
		}
		return found;
	}
	
	/**
	 * The x step is 20 px on screens up to 320 wide and 25 px otherwise. With panelY 160, idx 2
	 * and width 480, x is 222.
	 */
	public static float[] getSlotPosition(int idx) {
		return new float[] { 
				panelY + 12 + idx * (Renderer.getInstance().getWidth() <= 320 ? 20 : 25), 
				Renderer.getInstance().getHeight() - 218 + 105 + idx * 10 + 3 };
	}

	/**
	 * For i 100, j 50, side 1 and index 2, this gives (64, 14).
	 */
	public static float[] getPositionFor(int i, int j, int side, int index) {
		return new float[] {(float)(i - 20) - index * 16 + side * 16, 
				j - 36 };
	}
	
	/**
	 * prevTime keeps the old value. animTimer restarts at 20 and counts down in update().
	 */
	public final void advanceTime(int inc) {
		prevTime = currentTime;
		currentTime += inc;
		turnDelta = inc;
		animTimer = 20;
	}
	
	/** The same as add. */
	public final void queueAttack(int attacker, int target, int delay) {
		add(attacker, target, delay);
	}

	/**
	 * Queues an attack of unit <code>attacker</code> on unit <code>target</code>
	 * (indices into the unit list) after <code>delay</code> ticks.
	 */
	public final void add(int attacker, int target, int delay) {
		timedEffects.addElement(new int[] { delay, attacker, target });
	}
	
	/** Whether the line is still shown among the battle's messages, so a voice line is not repeated. */
	public static boolean hasSaid(String line) {
		BattleManager battle = game.battleManager;
		for (int i = 0; battle != null && battle.messages != null && i < battle.messages.size(); i++) {
			if (line != null && line.equals(battle.messages.elementAt(i).text)) return true;
		}
		return false;
	}

	/** A voice line of the speaker, shown as a message. */
	public final void say(String line, Combatant speaker) {
		addMessage(line, speaker, null, -1, -1);
	}

	public final void addScore(int points) {
		score += points;
	}

	public final boolean isWaiting() {
		return paused;
	}

	/** The battle goes on while any of its units is still active. */
	public final boolean isRunning() {
		return !allUnitsDown();
	}

	/** The same as isLeaderUnit. */
	public final boolean isMarked(Combatant u) {
		return isLeaderUnit(u);
	}

	public final boolean isLeaderUnit(Combatant u) {
		return (u == findLeaderUnit());
	}
	
	/**
	 * One frame of the battle: every combatant (Game.bonusList) steps (Combatant.update), then the
	 * battle's own timers, animations and timed attacks (update). The battle scene calls it once a
	 * frame.
	 */
	public final void step() {
		for (int i = 0; i < game.bonusList.size(); i++) {
			game.bonusList.elementAt(i).update();
			game.bonusList.elementAt(i).updateMode();
		}
		update();
	}

	/**
	 * The player's side of a new battle: a side-0 combatant for each unit of the party (squad 0 of
	 * Game.squadUnits, which Game.initBattle fills with the first five units), standing at its
	 * formation slot at full HP, in Game.combatants and, in slot order, in Game.formation.
	 */
	public final void setupParty() {
		Vector party = game.squadUnits[0];
		for (int i = 0; i < party.size() && i < 5; i++) {
			Unit unit = (Unit) party.elementAt(i);
			Combatant u = new Combatant(0, unit);
			unit.maxHp = u.getMaxHp();
			u.setHp(unit.maxHp);
			float[] xy = getSlotPosition(i);
			u.x = xy[0];
			u.y = xy[1];
			u.enterMode(2);
			u.applyPassives();
			game.combatants.addElement(u);
			game.formation.addElement(u);
		}
	}

	/**
	 * The player's command: each party member standing idle and able to act attacks the battle's
	 * target; its action gauge (a critical hit needs 75% of it) starts again from 0.
	 */
	public final void commandParty() {
		for (int i = 0; i < game.formation.size(); i++) {
			Combatant u = game.formation.elementAt(i);
			Combatant target = chooseTarget();
			if (target != null && u.mode == 2 && u.getHp() > 0 && u.canAct()) {
				u.act(target, false, true);
				u.actionGauge = 0;
				// the commanded combatant's ghost (GameScreen.draw, kind 8)
				app.effects.EffectPool.getInstance().obtain(app.effects.Renderer.getInstance(), 8, 0, 0, null, u);
			}
		}
	}

	/** Whether the side is beaten: none of its combatants still stands, or is still falling. */
	public static boolean isSideDown(int side) {
		for (int i = 0; i < game.combatants.size(); i++) {
			Combatant c = game.combatants.elementAt(i);
			if (c.side == side && c.isActive() && (c.getHp() > 0 || c.mode == 5)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Ends the battle. A victory grants the loot the defeated dropped (coins as money, gems as
	 * tickets, items one each), the rewards (grantRewards) and records the stage's clear; a
	 * defeat marks the stage lost. Both mark its result new. The battle's lists and the manager are then cleared.
	 */
	public final void finish(boolean won) {
		if (won) {
			for (int i = 0; i < game.configs.size(); i++) {
				Animation a = game.configs.elementAt(i);
				if (a.type == 2) {
					game.addMoney(a.index);
				} else if (a.type == 1) {
					game.addTickets(a.index);
				} else if (a.type == 0 && !a.showName) {
					game.buildingList[a.index].count++;
				}
			}
			grantRewards();
			// a first clear runs the stage's clear script (actionsB); recordLoss records the play
			// (its count by difficulty, which opens the stages that need it, the best time), not lost
			if (!game.stage.isNormalCleared()) {
				game.createElementChain(game.stage.actionsB, null, null, 0);
			}
			game.stage.recordLoss();
			game.stage.lost = false;
		} else {
			game.stage.markPending();
			game.stage.lost = true;
		}
		saveTime();
		game.configs.removeAllElements();
		game.combatants.removeAllElements();
		game.formation.removeAllElements();
		game.battleManager = null;
	}

	/**
	 * Draws the battle shifted by (offsetX, offsetY): every active combatant is laid out
	 * (Combatant.layout) and queued on the Game draw-command layer as the kind-17 command that
	 * Game.drawCommands draws ([1] its index in Game.bonusList), the layer is sorted and drawn, and
	 * the floating reward icons fly toward the battle scene's cursor.
	 */
	public final void draw(Canvas g, int offsetX, int offsetY, int layer) {
		game.resetRow(layer);
		for (int i = 0; i < game.bonusList.size(); i++) {
			Combatant c = game.bonusList.elementAt(i);
			if (!c.isActive()) continue;
			c.layout(offsetX, offsetY);
			for (int s = 0; s < c.ready; s++) {
				int[] slot = c.slots[s];
				game.addSpriteCommand(layer, slot[0], i, slot[2], slot[3], slot[4], slot[5], slot[6]);
			}
		}
		game.sortRow(layer);
		game.drawCommands(g, layer, -1);
		drawFloatingTexts(g, -offsetX, -offsetY, game.camera);
	}

	/**
	 * Called once per tick. The round timer runs only while this side has active units, the UI is
	 * in phase 0 and the timer is positive, so -1 disables it. When it reaches 0, the UI switches
	 * to phase 2 and is marked finished.
	 */
	public final void update() {
		if (animTimer > 0)
			animTimer--;
		if (getActiveUnits().size() > 0
				&& game.battleUi.phase == 0
				&& roundTimer > 0) {
			roundTimer--;
			if (roundTimer == 0) {
				game.battleUi.setPhase(2);
				game.battleUi.finished = true;
			}
		}
		// Both sound flags are cleared before the animations update, so each arrival sound plays at
		// most once per tick.
		Animation.introSoundPlayed = false;
		Animation.outroSoundPlayed = false;
		for (int i = game.configs.size() - 1; i >= 0; i--) {
			Animation a = game.configs.elementAt(i);
			a.update();
		}
		if (cooldown > 0) cooldown--;
		if (focusTimer > 0) focusTimer--;
		if (comboTimer > 0 && --comboTimer == 0) {
			comboCount = 0;
			comboElement = -1;
		}
		if (effectSkill != -1) effectFrame++;
		// Iterates backwards because entries are removed in place. Each icon first burns its wait
		// ticks (e[1]), then ages to 20. Every icon that finishes marks the current stage cleared
		// and sets cooldown to 10. Stage template 300 also grants achievement 32 once.
		for (int i = floatingTexts.size() - 1; i >= 0; i--) {
			int[] e = floatingTexts.elementAt(i);
			if (e[1] > 0) {
				/* in wait cycle */
				e[1]--;
			} else {
				e[0]++;
				if (e[0] >= 20) {
					floatingTexts.removeElementAt(i);
					Stage stage = game.getCurrentStage();
					stage.markCleared();
					if (stage.key == 300) {
						if (!game.hasAchievement(32)) 
							game.grantAchievement(32, null, null);
					}
					cooldown = 10;
				}
			}
		}
		/*
		 * Battle Messages
		 */
		for (int i = messages.size() - 1; i >= 0; i--) {
			BattleMessage m = messages.elementAt(i);
			// Messages age only while the UI mode is not 0. A message is dropped at age 104, so
			// one that addMessage pushed to 100 lasts 4 more ticks.
			if (game.battleUi.mode != 0) {
				m.age++;
				if (m.age >= 104) {
					messages.removeElementAt(i);
				}
			}
		}
		// summon: every active unit attacks the first ready unit at tick 60
		if (pendingSummon != null) {
                    summonTimer++;
                    // At tick 60, each active unit hits the first ready unit. Damage is summon
                    // level 6 plus a random bonus of up to 20%, e.g. 50 plus up to 10.
                    // The hits stop once no ready unit is left. The summon is cleared at tick 100
                    // either way.
                    if (summonTimer == 60) {
                            Vector<Combatant> v = getActiveUnits();
                            for(int i = 0; i < v.size(); i++) {
                                Combatant u = v.elementAt(i);
                                Vector<Combatant> ready = getReadyUnits();
                                if (ready.isEmpty()) break;
                                game.spawnSpriteAt(u.effects, 96, (int) u.x, (int) u.y, 0);
                                int dmg = pendingSummon.getLevel(6);
                                dmg += Game.randomInt(dmg * 20 / 100 + 1);
                                u.performAttack(ready.firstElement(), dmg, true, true, false, true, null, false, true);
                            }
                    }
                    if (summonTimer >= 100) {
			pendingSummon = null;
			summonTimer = 0;
                    }
		}
		for (int i = pendingAttacks.size() - 1; i >= 0; i--) {
			int[] action = pendingAttacks.elementAt(i);
			// Entries are {kind, amount, unitId, age} from addAttack. They are dropped once they
			// reach 100 ticks.
			action[3]++;
			if (action[3] >= 100)
				pendingAttacks.removeElementAt(i);
		}
		// Timed attacks are held while a living unit is in mode 14 or 15, or while either side has
		// no active unit. Their delays do not count down during that time.
		if (findSpecialUnit() != null) return;
		if (allUnitsDown() || noActiveUnits()) return;
		for(int i = timedEffects.size() - 1; i >= 0; i--) {
			int[] action = timedEffects.elementAt(i);
			action[0]--;
			if (action[0] <= 0) {
                            final Combatant atker = game.combatants.elementAt(action[1]);
                            final Combatant foe = game.combatants.elementAt(action[2]);
                            // An attack on a fallen target keeps its non-positive delay and is
                            // retried on every later tick.
                            if (foe.isFallen()) continue;
                            atker.act(foe, false, false);
                            if (timedEffects.size() <= 0) return;
                            timedEffects.removeElementAt(i);
			}
		}
	}

	/**
	 * useSkill puts the caster in mode 15, so while a living caster is in mode 14 or 15, update()
	 * holds the timed attacks.
	 */
	public static Combatant findSpecialUnit() {
		for(int i = 0; i < game.combatants.size(); i++) {
			Combatant c = game.combatants.elementAt(i);
			if (c.getHp() > 0 && 
					(c.mode == 14 || c.mode == 15))
				return c;
		}
		return null;
	}
	
	/** The same as hasSpecialUnit(): a skill (a living unit in mode 14 or 15) is under way. */
	public static boolean isEventRunning() {
		return hasSpecialUnit();
	}

	/** The same as hasSpecialUnit(). */
	public static boolean isFrozen() {
		return hasSpecialUnit();
	}

	/** The same as hasAttackerOfType(): a living side-1 unit is attacking (mode 4). */
	public static boolean isDialogOpen() {
		return hasAttackerOfType();
	}

	/** The same as getReadyUnits(). */
	public static Vector<Combatant> getHeroes() {
		return getReadyUnits();
	}

	public static boolean hasSpecialUnit() {
		return findSpecialUnit() != null;
	}

	public static boolean hasAttackerOfType() {
		boolean result = false;
		for(int i = 0; i < game.combatants.size(); i++) {
			Combatant c = game.combatants.elementAt(i);
			if (c.side == 1 && c.isActive()
					&& c.getHp() > 0
					&& c.mode == 4) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Active, living side-0 units without status flag 32768.
	 */
	public static Vector<Combatant> getReadyUnits() {
		Vector<Combatant> l = new Vector<Combatant>();
		for(int i = 0; i < game.combatants.size(); i++) {
			Combatant c = game.combatants.elementAt(i);
			if (c.side == 0) {
				if (Bits.has(c.status, 32768)) continue;
				if (!c.isActive()
						|| c.getHp() <= 0) continue;
				l.addElement(c);
			}
		}
		return l;
	}
	
	/**
	 * Adds reward points for the characters of the side-1 units.
	 */
	public static void grantRewards() {
		Vector<Combatant> l = getReadyUnits();
		int term = 0;
		for(int i = 0; i < l.size(); i++) {
			Combatant c = l.elementAt(i);
			term += c.countEffects(131072L);
		}
		for(int i = 0; i < game.combatants.size(); i++) {
			Combatant c = game.combatants.elementAt(i);
			if (c.side == 1) {
				if (Bits.has(c.status, 65536)) continue;
				if (c.state.equipSlots[0] == null) continue;
				Character ch = c.state.equipSlots[0].level;
				if (ch == null) continue;
				if (game.battleData.kind == 0 &&
						ch.growthRate == 1) {
					boolean done = false;
					for(int k = 0; k < game.rewardsB.size(); k++) {
						int[] s = game.rewardsB.elementAt(k);
						if (s[0] == ch.key) {
							s[1] += 50;
							done = true;
							break;
						}
					}
					if (!done) {
						game.rewardsB.addElement(new int[] { ch.key, 50 }); 
					}
				}
				if (c.getSkillLevel() != 0) {
					boolean done = false;
					for(int k = 0; k < game.rewardsA.size(); k++) {
						int[] s = game.rewardsA.elementAt(k);
						if (s[0] == ch.key) {
							s[1] += c.getSkillLevel() + term;
							done = true;
							break;
						}
					}
					if (!done) {
						game.rewardsA.addElement(new int[] { ch.key, c.getSkillLevel() + term });
					}
				}
			}
		}
	}
	
	/**
	 * Counts only transformed player units that are active, not fallen and without status 32768.
	 */
	public static int countReadyToMove() {
		int j = 0;
		for (int i = 0; i < game.formation.size(); i++) {
			Combatant u = game.formation.elementAt(i);
			if (u.isFallen() || !u.isActive()
					|| Bits.has(u.status, 32768))
				continue;
			if (u.isTransformed())
				j++;
		}
		return j;
	}
	
	/**
	 * No active units left?
	 * @return
	 */
	public static boolean noActiveUnits() {
		boolean ok = true;
		for(int i = 0; i < game.formation.size(); i++) {
			Combatant u = game.formation.elementAt(i);
			if (u.isActive()) {
				ok = false;
				break;
			}
		}
		return ok;
	}
	
	public static int countReadyUnits() {
		int j = 0;
		for (int i = 0; i < game.formation.size(); i++) {
			Combatant u = game.formation.elementAt(i);
			if (!u.isActive() || u.getHp() <= 0
					|| BitFlags.has(u.status, 32768)) 
				continue;
			j++;
		}
		return j;
	}
	
	public static int countIdleSprites() {
		int j = 0;
		for (int i = 0; i < game.configs.size(); i++) {
			Animation a = game.configs.elementAt(i);
			if (a.state == 0 
					&& a.type == 5)
				j++;
		}
		return j;
	}

	public static Vector<Animation> getIdleSprites() {
		Vector<Animation> l = new Vector<Animation>();
		for (int i = 0; i < game.configs.size(); i++) {
			Animation a = game.configs.elementAt(i);
			if (a.state == 0 
					&& a.type == 5)
				l.addElement(a);
		}
		return l;
	}
	
	public static int sumFinishedValue() {
		int j = 0;
		for (int i = 0; i < game.configs.size(); i++) {
			Animation a = game.configs.elementAt(i);
			if (a.state == 2 
					&& a.type == 5)
				j += a.index;
		}
		return j;
	}
		
	public static int sumSpriteValue() {
		int j = 0;
		for (int i = 0; i < game.configs.size(); i++) {
			Animation a = game.configs.elementAt(i);
			if (a.state == 1 && a.type == 5)
				j += a.index;
		}
		return j;
	}

	public static int sumSpriteScore() {
		int j = 0;
		for (int i = 0; i < game.configs.size(); i++) {
			Animation a = game.configs.elementAt(i);
			if (a.state == 1 && a.type == 5)
				j += Interpolation.interpolateInt(0, a.index, 10, a.frame, 0);
		}
		return j;
	}

	/**
	 * When positions are not fixed, there may be at most five ready units, one per tweaks row. All
	 * of them are placed around slot 1's x and slot 3's y. Afterwards every queue is cleared, and
	 * idle side-1 units return to mode 2.
	 */
	public final void layoutUnits() {
		Vector<Combatant> l = getReadyUnits();
		int tweaks[][] = new int[][] { {0, 0}, {32, 0}, {55, -4}, {-10, -5}, {20, -5} };
		for (int i = 0; i < l.size(); i++) {
			Combatant u = l.elementAt(i);
			u.clearQueueFlags();
			u.clearQueue();
			
			if (!usesFixedLayout) {
				float xy[] = getSlotPosition(1);
				float yt[] = getSlotPosition(3);
				u.x = xy[0] + tweaks[i][0];
				u.y = yt[1] + tweaks[i][1];
				u.jumpOffset = 0;
			}
			u.enterMode(17);
		}
		for(int i = 0; i < game.combatants.size(); i++) {
			Combatant c = game.combatants.elementAt(i);
			c.clearQueueFlags();
			c.clearQueue();
			if (c.side == 1) {
				if (!c.isBusy() && c.mode != 2)
					c.enterMode(2);
			}
		}
	}
	
	public final void layoutPlayerUnits() {
		for(int i = 0; i < game.combatants.size(); i++) {
			Combatant u = game.combatants.elementAt(i);
			if (u.side != 0) continue;
			if (!u.isActive() || u.getHp() <= 0)
				continue;
			if (!usesFixedLayout) {
				game.formation.size();
				// The slot index is the unit's position in game.combatants, not its position among
				// the player units.
				float[] xy = getSlotPosition(i);
				u.x = xy[0];
				u.y = xy[1];
			}
			u.enterMode(2);
		}
	}
	
	/**
	 * Adds a floating icon starting at (x, y); entries are
	 * {age, wait, x, y, icon, sequence}.
	 */
	/** The same as addFloatingText. */
	public final void spawnOrb(int x, int y, int icon) {
		addFloatingText(x, y, icon);
	}

	public final void addFloatingText(int x, int y, int icon) {
		floatingTexts.addElement(new int[] {0, 0, x, y, icon, effectSeq });
		effectSeq = (effectSeq + 1) % Integer.MAX_VALUE;
	}

	public final void applyItem(NpcRecord a, Combatant unit) {
		applyItem(a, unit, 0, true);
	}
	
	/**
	 * A unit may be null only for the effect parts. When add is true, the squad search reads
	 * unit.state. sellPrice gives 3 icons per point, e.g. 2 gives 6. maxStack and category heal
	 * that percent of max morale or agility, e.g. 25% of 80 is 20, with a minimum of 1. flags
	 * heals a fixed amount of HP, and its second effect starts 6 ticks later.
	 */
	public final void applyItem(NpcRecord a, Combatant unit, int time, boolean add) {
		if (a.sellPrice > 0 && unit != null) {
			int power = a.sellPrice * 300 / 100;
			if (power <= 0)
				power = 1;
			for(int i = 0; i < power; i++) {
				addFloatingText(
						(int) unit.x, (int) unit.y, unit.getFaction());
			}
		}
		if (a.maxStack > 0 && unit != null) {
			int when = a.maxStack;
			int mx_1 = unit.getMaxMorale();
			int power = mx_1 * when / 100;
			if (power <= 0) 
				power = 1;
			unit.addHealEvent(power, time);
			game.spawnEffect(game.battleUi.effectSheet, 166, (int) unit.x, (int) unit.y, time);
		}
		if (a.category > 0 && unit != null) {
			int ab = unit.getMaxAgility();
			int when = a.category;
			int power = ab * when / 100;
			if (power <= 0) 
				power = 1;
			unit.addMoraleDelayed(power, time);
			game.spawnEffect(game.battleUi.effectSheet, 166, (int) unit.x, (int) unit.y, time);
		}
		if (a.flags > 0 && unit != null) {
			unit.getMaxHp();
			unit.addDamageEvent(a.flags, time);
			game.spawnEffect(game.battleUi.effectSheet, 45, (int) unit.x, (int) unit.y + unit.width / 2, time);
			game.spawnEffect(game.battleUi.effectSheet, 67, (int) unit.x, (int) unit.y, time + 6);
		}
		if (add) {
                        if (a.key != 25)
                            addMessage(a.name, unit, null, 8, -1);
			// add to collected items
			int squad = -1;
			// Battles of kind 0 look in kind-1 squads without flag 2, other battles in those with
			// flag 2. In kind 0, a unit with status 32768 that is found in no squad falls back to
			// squad 0.
			if (game.battleData.kind == 0) {
				for (int i = 0; i < game.squads.length; i++) {
					if (game.squads[i] == null) continue;
					if (game.squads[i].kind == 1 
							&& !game.squads[i].hasFlag(2)) {
						Vector l = game.squadUnits[i];
						for(int j = 0; j < l.size(); j++) {
							Unit u = (Unit)l.elementAt(j);
							if (unit.state == u) {
								squad = i;
								break;
							}
						}
						if (squad != -1) break;
					}
				}
				if (squad == -1) {
					if (Bits.has(unit.status, 32768))
						squad = 0;
				}
			} else {
				for (int i = 0; i < game.squads.length; i++) {
					if (game.squads[i] == null) continue;
					if (game.squads[i].kind == 1 
							&& game.squads[i].hasFlag(2)) {
						Vector l = game.squadUnits[i];
						for(int j = 0; j < l.size(); j++) {
							Unit u = (Unit)l.elementAt(j);
							if (unit.state == u) {
								squad = i;
								break;
							}
						}
						if (squad != -1) break;
					}
				}
			}
			if (squad != -1) {
				if (!a.hasFlag(16) 
						|| !squadHasItem(a, unit)) {
					// record this action for display in rewards
					int t = (int) game.battleData.startTime / 20;
					game.squadItems[squad].addElement(new int[] {
							a.key, unit.state.unitId, t });
				}
			}
		}
	}

	/**
	 * Whether the squad of the given unit has already collected an item of this kind.
	 */
	public static boolean squadHasItem(NpcRecord a, Combatant ca) {
		boolean canAdd = false;
		int squad = -1;
		if (game.battleData.kind != 0) {
			squad = -1;
			for (int i = 0; i < game.squads.length; i++) {
				if (game.squads[i] == null) continue;
				if (game.squads[i].kind == 1 
						&& game.squads[i].hasFlag(2)) {
					Vector l = game.squadUnits[i];
					for(int j = 0; j < l.size(); j++) {
						Unit u = (Unit)l.elementAt(j);
						if (ca.state == u) {
							squad = i;
							break;
						}
					}
					if (squad != -1) break;
				}
			}
		} else {
			squad = -1;
			for (int i = 0; i < game.squads.length; i++) {
				if (game.squads[i] == null) continue;
				if (game.squads[i].kind == 1 
						&& !game.squads[i].hasFlag(2)) {
					Vector l = game.squadUnits[i];
					for(int j = 0; j < l.size(); j++) {
						Unit u = (Unit)l.elementAt(j);
						if (ca.state == u) {
							squad = i;
							break;
						}
					}
					if (squad != -1) break;
				}
				}
		}
		if (squad == -1 || game.squadItems == null) {
			
		} else {
			if (squad < game.squadItems.length) {
				Vector<int[]> items = game.squadItems[squad];
				for(int i = 0; i < items.size(); i++) {
					int[] item = items.elementAt(i);
					if (game.itemTypes[item[0]].key == a.key) {
						canAdd = true;
						break;
					}
				}
			}
		}
		return canAdd;
	}
	
    public final void addAttack(Mission building, Unit unit) {
    	pendingAttacks.addElement(new int[] { building.kind, building.amount, unit.unitId, 0 });
    }

    /** The same as spawnUnit. */
	public final Combatant spawnMonster(float x, float y, Character[][] equip, boolean temporary) {
		return spawnUnit(x, y, equip, temporary);
	}

    /**
     * Creates a unit equipped from a randomly chosen party slot.
     */
	public final Combatant spawnUnit(float x, float y,
			Character[][] equip, boolean temporary) {
		int level = Game.randomInt(equip.length);
		Character[] items = null;
		if (!temporary) {
			items = game.battleData.partyItems(level);
		} else {
			items = game.battleData.backupItems(level);
		}
		Unit unit = new Unit(2, 11);
		Combatant u = new Combatant(1, unit);
		u.skillSlot = level;

			int count = game.battleData.getItemCount();
			for (int i = 0; i < items.length; i++) {				
                            if (items[i] != null) {
                                unit.equipSlots[i] = new UnitState(items[i]);
                                unit.equipSlots[i].position = units.size() / 10 + count;
                            }
			}
		u.x = x;
		u.y = y;
		if (u.getRecord().category == 1) {
			u.y += 12;
		}
		u.facing = 1;
		u.resetTurn();
		unit.maxHp = u.getMaxHp();
		u.actionGauge = Game.max(Game.randomInt(u.getActionCost()) - 10, 0);
		u.setSkillGauge(Game.randomInt(u.getMaxSkillGauge()));
		if (u.state.getAttackInfo() != null) {
			u.status = Bits.set(u.status, 4096);
		}
		unit.setStatus(1);
		return u;
	}

	/**
	 * Also assigns the static game field that every static helper uses, so a manager must be built
	 * before they run. The lists are recreated, and panel bounds are centred from a 360-wide
	 * layout. For width 480: panelX 348, panelY 220, panelMaxX 206.
	 */
	public final void initialize() {
		game = Game.getInstance();
		messages = new Vector<>();
		floatingTexts = new Vector<>();
		timedEffects = new Vector<>();
		pendingAttacks = new Vector<>();
		panelX = (BattleScreen2.screenWidth - 360) / 2 + 288;
		panelY = panelX - 128;
		panelMaxX = (BattleScreen2.screenWidth - 360) / 2 + 18 + 128;
	}
	
	/**
	 * In kind-1 battles, five units are spawned into slots. Otherwise units is the same Vector as
	 * battleField.skills, so changes show in both. A null tower, or one with power -1, falls back.
	 * An active current building forces levelId 5.
	 */
	public final void setupUnits() {
		setupParty();
		currentTime = game.battleData.elapsed;
		if (game.battleData.kind == 1) {
			levelId = game.battleData.attack;
			Character[][] partyItems = game.battleData.allPartyItems();
			units = new Vector<>();
			for(int i = 0; i < 5; i++) {
				float xy[] = getSlotCoords(i, 5);
				Game.randomInt(partyItems.length);
				Combatant u = spawnUnit(xy[0], xy[1], partyItems, false);
				game.spawnedUnits.addElement(u.state);
				units.addElement(u);
				game.combatants.addElement(u);
			}
		} else {
			app.game.Building tower = battleField.getTile().getTerrain();
			if (tower == null) {
				tower = battleField.getTileUnit().getFallbackBuilding();
			} else {
				if (tower.power == -1) {
					tower = battleField.getTile().getTopTerrain();
				}
			}
			levelId = tower.power;
			if (battleField.getTileUnit().getCurrentBuilding() != null
					&& battleField.getTileUnit().getCurrentBuilding().active) {
				levelId = 5;
			}
			units = battleField.skills;
			for(int i = 0; i < units.size(); i++) {
				Combatant u = units.elementAt(i);
				game.combatants.addElement(u);
				if (u.getHp() > 0) {
					u.enterMode(2);
					int delay = 0;
					if (u.getTurnLimit() - 10 > 0) {
						delay = Game.max(Game.randomInt(u.getActionCost()) - 10, 0);
					}
					// Living units start with an action gauge of at least 10.
					u.actionGauge = delay + 10;
					u.setSkillGauge(Game.randomInt(u.getMaxSkillGauge()));
				}
				// One unit with status 8192 turns on fixed positions for all units.
				if (Bits.has(u.status, 8192)) {
					usesFixedLayout = true;
					holdPosition = true;
				}
				u.applyPassives();				
			}
		}
	}	
	
	/**
	 * Slot-based position of unit <code>idx</code> out of <code>num</code>.
	 * @param idx
	 * @param num
	 * @return
	 */
	public final static float[] getSlotCoords(int idx, int num) {
		float xy[] = new float[2];
		int x1 = panelMinX, x2 = panelMaxX;
		float dx = (float)((x2 - x1)) / num;
		float offset = x1 + dx / 2;
		int y1 = 107 + 49, y2 = y1 + 51;
		float dy = (float)((y2 - y1)) / num;
		float yoffset = y1 - dy / 2 + (Renderer.getInstance().getHeight() - 218);
		xy[0] = offset + (num - idx - 1) * dx;
		xy[1] = yoffset - (num - idx - 1) * dy;
		return xy;
	}

	/**
	 * True for an empty list. Only isActive() is checked, not hit points.
	 */
	public final boolean allUnitsDown() {
		boolean ok = true;
		for (int i = 0; i < units.size(); i++) {
			Combatant u = units.elementAt(i);
			if (u.isActive()) {
				ok = false;
				break;
			}
		}
		return ok;
	}

	public final class BattleMessage {

		public int amount;
		public String text;
		public Combatant source;
		public Combatant target;
		public int age;
		public int kind;

		public BattleMessage(String s, Combatant source, Combatant target, int a, int kind) {
			text = s;
			this.source = source;
			this.target = target;
			amount = a;
			this.kind = kind;
		}
		
	}
	
	/**
	 * Adds a message; older messages beyond the last three are aged out.
	 */
	/** The same as addMessage. */
	public final void showMessage(String s, Combatant source, Combatant target, int amount, int kind) {
		addMessage(s, source, target, amount, kind);
	}

	public final void addMessage(String s, Combatant source, Combatant target, int amount, int kind) {
		BattleMessage m = new BattleMessage(s, source, target, amount, kind);
		messages.addElement(m);
		if (game.battleUi.mode == 0) {
			m.age = 100;
		} else {
			for(int i = 0; i < messages.size() - 3; i++) {
				BattleMessage older = messages.elementAt(i);
				if (older.age < 100) 
					older.age = 100;
			}
		}
	}

	/**
	 * Restores the state written by {@link #save(OutputStream)}.
	 */
	public final void load(InputStream stream) {
		units = new Vector<>();
		short count = DataIO.readShort(stream);
		for (int i = 0; i < count; i++) {
			int id = DataIO.readInt(stream);
			Combatant u;
			int j = 0;
			while (true) {
				if (game.combatants.size() <= j) {
					u = null;
					break;
				}
				u = game.combatants.elementAt(j);
				if (id == u.id) {
					break;
				}
				j++;
			}
			if (u != null) {
				units.addElement(u);
			}
		}
		levelId = DataIO.readInt(stream);
		int fieldId = DataIO.readInt(stream);
		if (fieldId != -1) {
			battleField = game.getUnit(fieldId);
		}
		int activeId = DataIO.readInt(stream);
		// The active unit is looked up only among the units just loaded. If it is not found,
		// activeUnit keeps its previous value.
		if (activeId != -1) {
			for (int i = 0; i < units.size(); i++) {
				Combatant u = units.elementAt(i);
				if (u.id == activeId) {
					activeUnit = u;
					break;
				}
			}
		}
		roundTimer = DataIO.readInt(stream);
		cooldown = DataIO.readInt(stream);
		// The count and each entry length were written as one byte and come back as a signed byte,
		// and save writes at most 127 floating icons, each with 6 fields. Entries
		// are appended, which expects the list that initialize() created to still be empty.
		byte textCount = DataIO.readByte(stream);
		for (int i = 0; i < textCount; i++) {
			byte length = DataIO.readByte(stream);
			int[] text = new int[length];
			for (int j = 0; j < length; j++) {
				// Entry values went through a short, so x, y and icon must fit in 16 bits. The
				// sequence field keeps its low bit, so the even/odd curve choice in
				// drawFloatingTexts survives a save and load.
				text[j] = DataIO.readShort(stream);
			}
			floatingTexts.addElement(text);
		}
		effectSeq = DataIO.readInt(stream);
		effectSkill = DataIO.readInt(stream);
		effectFrame = DataIO.readInt(stream);
		effectY = DataIO.readInt(stream);
		effectSoundId = DataIO.readInt(stream);
		prevTime = DataIO.readLong(stream);
		currentTime = DataIO.readLong(stream);
		turnDelta = DataIO.readInt(stream);
		animTimer = DataIO.readInt(stream);
	}

	/**
	 * Writes the state that load(InputStream) reads back, in the same order. Counts and lengths of
	 * floating icons go out as a single byte each.
	 */
	public final void save(OutputStream stream) throws IOException {
		DataIO.writeShort(stream, (short) units.size());
		for (int i = 0; i < units.size(); i++) {
			DataIO.writeInt(stream, units.elementAt(i).id);
		}
		DataIO.writeInt(stream, levelId);
		DataIO.writeInt(stream, battleField != null ? battleField.unitId : -1);
		DataIO.writeInt(stream, activeUnit != null ? activeUnit.id : -1);
		DataIO.writeInt(stream, roundTimer);
		DataIO.writeInt(stream, cooldown);
		int textCount = Math.min(floatingTexts.size(), Byte.MAX_VALUE);
		stream.write((byte) textCount);
		for (int i = 0; i < textCount; i++) {
			int[] text = floatingTexts.elementAt(i);
			stream.write((byte) text.length);
			for (int j = 0; j < text.length; j++) {
				DataIO.writeShort(stream, (short) text[j]);
			}
		}
		DataIO.writeInt(stream, effectSeq);
		DataIO.writeInt(stream, effectSkill);
		DataIO.writeInt(stream, effectFrame);
		DataIO.writeInt(stream, effectY);
		DataIO.writeInt(stream, effectSoundId);
		DataIO.writeLong(stream, prevTime);
		DataIO.writeLong(stream, currentTime);
		DataIO.writeInt(stream, turnDelta);
		DataIO.writeInt(stream, animTimer);
	}

	/**
	 * Draws each floating icon along a curve towards the screen cursor.
	 */
	public final void drawFloatingTexts(Canvas g, int camX, int camY, BattleScreen2 scr) {
		for (int i = 0; i < floatingTexts.size(); i++) {
			int[] e = floatingTexts.elementAt(i);
			if (e[1] > 0) continue;
			int time = e[0];
			int x = e[2] - camX;
			int y = e[3] - camY;
			int icon = e[4];
			int dir = e[5];
			int xx = scr.cursorX;
			int yy = scr.cursorY;
			int slant = 60;
			int xy[] = new int[2];
			int level = Interpolation.interpolateInt(0, 4096, 20, time, 80);
			int yGap = (yy - y) / 2;			
			int lx = x - slant;
			// alternate the control point above and below
			Interpolation.bezierPoint(
					x, y, lx, dir % 2 == 0 ? y - yGap : yy + yGap, 
					xx, yy, level, xy);
			float fx = xy[0];
			float fy = xy[1];
			int atime = time - 20;

			Interpolation.interpolateInt(100, 75, 20, atime, -80);

			int d2 = Interpolation.interpolateInt(255, 32, 20, atime, 80);
			int colour = 255 - d2;
			g.setColor(1, d2, colour);
			game.resources.icons[218].draw(g, fx - 7.0F, fy - 7.0F, game.resources.iconFrame, icon == 0 ? 1 : icon);
			g.setColor(0, 255, 0);
		}
	}

	/**
	 * Queues the skill's animations and effects on its targets and on the user.
	 * @param ca
	 * @param ua
	 * @param a
	 */
	/** The same as useSkill. */
	public final boolean startSkill(Combatant ca, Combatant ua, Status a) {
		return useSkill(ca, ua, a);
	}

	public final boolean useSkill(Combatant ca, Combatant ua, Status a) {
		boolean result;
		if (a == null) {
			result = false;
		} else {
			if (a != null && ca != null) {
				String badx = "@@ useSkill " + ca.getName() + " " + a.label + " " + a.value + " " + a.duration + " " + a.slot;
			}
			ca.clearQueueFlags();
			Vector<Combatant> l = new Vector<Combatant>();
				if (a.hasFlag(2)) {
					if (ca.side == 0) {
						if (a.hasFlag(1)) {
							l = getActiveUnits();
						} else {
							l.addElement(ua);
						}
					} else {
						if (a.hasFlag(1)) {
							l = getReadyUnits();
							Combatant att = findFlaggedUnit();
							if (att != null) {
								l.addElement(att);
							}
						} else {
							l.addElement(ua);
						}
					}
				} else {
					if (ca.side == 0) {
						if (a.hasFlag(1)) {
							l = getReadyUnits();
							Combatant att = findFlaggedUnit();
							if (att != null) {
								l.addElement(att);
							}
						} else {
							l.addElement(ca);
						}
					} else {
						if (a.hasFlag(1)) {
							l = getActiveUnits();
						} else {
							l.addElement(ca);
						}
					}
				}
			int atime = 20;
			
			// start at the first frame marked -5 in the last row of the animation
			if (a.spriteIndex != -1) {
				int searchPos = game.skillTable.entries[a.spriteIndex].width();
				int row = game.skillTable.entries[a.spriteIndex].height() - 1;
				for(int i = 0; i < searchPos; i++) {
					int cell[] = game.skillTable.entries[a.spriteIndex].cellAt(i, row);
					if (cell[1] == -5) {
						atime = i + 20;
						break;
					}
				}
			}
                        int unitAtk = game.combatants.indexOf(ca);
			// Flag 4 first plays the caster's own animation, which pushes every target back by
			// that animation's width.
			if (a.hasFlag(4)) {
				game.spawnSprite(game.battleUi.effectSheet, a.spriteIndex + ca.facing, (int) ca.x, (int) ca.y, 200, atime, 52);
				atime += game.skillTable.entries[a.spriteIndex].width();
			}
			// keep track of longest time needed for the effect to finish
			int endTime = atime;
			for(int i = 0; i < l.size(); i++) {
				Combatant target = l.elementAt(i);
				int valu = ca.computeSkillValue(target, a);
				// Targets are staggered 10 ticks apart, e.g. the third target starts at atime +
				// 20.
				int t = atime + i * 10;
				{
					if (a.hasFlag(4)) {
						target.pushFlag(target.actions, t, false);
						endTime = t;
					} else {
						if (a.spriteIndex != -1) {
							if (a.hasEffect(96L)) {
								game.spawnSprite(target.effects, a.spriteIndex, (int) target.x, (int) target.y + target.width, 100, t, 52);
							} else {
								game.spawnSprite(target.effects, a.spriteIndex, (int) target.x, (int) target.y, target.getLevel(), t, 52);
							}
							if (a.hasEffect(128L)) {
								game.addEffect(target.effects, 217, (int) target.x, (int) target.y, t);
							}
							if (a.hasEffect(8L)) {
								game.addEffect(target.effects, 215, (int) target.x, (int) target.y, t);
							}
							if (a.hasEffect(16L)) {
								game.addEffect(target.effects, 216, (int) target.x, (int) target.y, t);
							}
							t += game.skillTable.entries[a.spriteIndex].width();
						}
						target.pushFlag(target.actions, t, false);
						if (i == l.size() - 1) {
							if (a.spriteIndex != -1) {
								endTime = t + game.skillTable.entries[a.spriteIndex].width();
							} else {
								endTime = t;
							}
						}
					}
					if (a.hasEffect(1L)) {
						target.pushSkill(target.actions, unitAtk, valu, a.effectId);
						if (a.hasEffect(2L)) {
							target.pushHitTimed(target.actions, unitAtk, 0, 300, 40, a.effectId);
						} else if (a.hasEffect(4L)) {
							target.pushHitTimed(target.actions, unitAtk, 0, 300, 40, a.effectId);
						} else if (a.hasEffect(128L)) {
							target.pushHitTimed(target.actions, unitAtk, 1, 200, 100, a.effectId);
						} 
					} else if (a.hasEffect(2L)) {
						target.pushHit(target.actions, unitAtk, a.value, a.duration, a.extra, a.effectId);
					} else if (a.hasFlagBit(4L)) {
						target.pushHit(target.actions, unitAtk, a.value, a.duration, a.extra, a.effectId);
					} else if (a.hasEffect(256L)) {
						target.pushAnim(target.actions, unitAtk, a.effectId);
					} else if (a.hasEffect(8L)) {
						target.pushHit(target.actions, unitAtk, a.value, a.duration, a.extra, a.effectId);
					} else if (a.hasEffect(16L)) {
						target.pushHit(target.actions, unitAtk, a.value, a.duration, a.extra, a.effectId);
					} else if (a.hasFlagBit(128L)) {
						target.pushHit(target.actions, unitAtk, a.value, a.duration, a.extra, a.effectId);
					} else if (a.hasEffect(274877906944L)) {
						int amount = target.getMaxHp() * a.value / 100;
						target.addDamageEvent(amount, t);
						Game.applyEffect(target.effects, (int) target.x, (int) target.y + target.width / 2, amount, t);
					}
				}
			}
			// The caster waits 30 ticks past the last target's effect. With effect 32 or 64 it
			// waits none and instead queues an end action.
			atime = endTime + 30;
			if (a.hasEffect(32L) || a.hasEffect(64L)) {
				atime -= 30;
			}
			ca.enterMode(15);
			ca.clearQueueFlags();
			ca.clearQueue();
			ca.pushFlag(ca.queue, atime, false);
			if (a.hasEffect(32L)
					|| a.hasEffect(64L)) {
				ca.pushEnd(ca.queue, a.effectId);
			} 
			ca.pushWait(ca.queue, 2);
			
			// effectFrame counts up in update() from here. effectY holds the caster's total wait.
			if (a.effectSkill != -1) {
				effectSkill = a.effectSkill;
				effectFrame = 0;
				effectY = atime;
			}
			if (a.soundId != -1) {
				effectSoundId = a.soundId;
			}
			result = true;
		}
		return result;
	}
	
	/** The same as getUnits(). */
	public final Vector<Combatant> getMonsters() {
		return getUnits();
	}

	public final Vector<Combatant> getUnits() {
		return units;
	}

	/** The same as getActiveUnits(). */
	public final Vector<Combatant> getLiveAllies() {
		return getActiveUnits();
	}

	public final Vector<Combatant> getActiveUnits() {
		Vector<Combatant> l = new Vector<>();
		for(int i = 0; i < units.size(); i++) {
			Combatant u = units.elementAt(i);
			if (u.isActive() && u.getHp() > 0)
				l.addElement(u);
		}
		return l;
	}

	public final boolean hasDeployedUnit() {
		boolean ok = false;
		for(int i = 0; i < units.size(); i++) {
			Combatant u = units.elementAt(i);
			if (u.getHp() <= 0) continue;
			ok = true;
			break;
		}
		return ok;
	}

	/**
	 * Saves the time.
	 */
	public final void saveTime() {
		game.battleData.elapsed = currentTime;
	}

	/**
	 * Keeps the current active unit while it is usable, else picks a living
	 * side-1 unit, preferring one with effect 32.
	 */
	/** The same as findActiveUnit(). */
	public final Combatant chooseTarget() {
		return findActiveUnit();
	}

	public final Combatant findActiveUnit() {
		if (activeUnit == null 
				|| !activeUnit.isActive() 
				|| activeUnit.isFallen()) {
			Combatant target = null;
			for(int i = 0; i < game.combatants.size(); i++) {
				Combatant c = game.combatants.elementAt(i);
				if (c.side != 1 || c.getHp() <= 0 || c.isFallen()) continue;
				if (c.countEffects(32L) <= 0) continue;
				target = c;
				break;
			}
			if (target == null) {
				for(int i = 0; i < game.combatants.size(); i++) {
					Combatant c = game.combatants.elementAt(i);
					if (c.side != 1 || c.getHp() <= 0 || c.isFallen()) continue;
					target = c;
					break;
				}
			}
			activeUnit = target;
		}
		return activeUnit;
	}
	
	/**
	 * The first unit in list order whose state has flag 4096, or null if there is none.
	 */
	/** The same as findLeaderUnit. */
	public final Combatant getLeader() {
		return findLeaderUnit();
	}

	public final Combatant findLeaderUnit() {
		for(int i = 0; i < units.size(); i++) {
			Combatant u = units.elementAt(i);
			if (BitFlags.has(u.state.statusFlags, 4096)) {
				return u;
			}
		}
		return null;
	}
	
	public final boolean hasLeader() {
		return findLeaderUnit() != null;
	}
	
}
