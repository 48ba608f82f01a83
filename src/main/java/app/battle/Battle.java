/*
 * Runs one timed contest between two economies that draw on a shared grid of unit slots. The
 * constructor sizes the grid and budgets from a Product level. update() is called once per tick:
 * it pays income, decides when to launch an attack wave or return a GameMenuScreen to the caller,
 * and moves unit entries through their 20-step life. spawnAttack and spawnDefense create unit
 * entries and then call raiseUnitCost, so each wave makes the next one dearer. Entries added by
 * queueAttack and queueDefense boost income and wave sizes through sumEffect until decayUnits
 * expires them, and the draw methods render attacksLanded, defensesLost and slots.
 */
package app.battle;

import java.util.Vector;

import game2.Game;
import ralrarex.android.ui.Canvas;
import app.game.Blueprint;
import app.game.Product;
import app.scene.GameMenuScreen;

public final class Battle {
    /**
     * Base wave sizes; getWaveSizes multiplies each by getWaveLevel, so they grow together and
     * stay in ascending order.
     */
    private static final int[] WAVE_SIZES = { 5, 25, 50, 100 };
    /**
     * Shared by all instances and fetched on the first construction.
     */
    public static Game game;
    public boolean enemyBossSpawned;
    public int attackStreak;
    public int waitTicks;
    public long startTime;
    public int pauseTicks;
    /**
     * Unit entries of eight ints: step, delay, row, column, a fixed -1, bar index, bar offset and
     * the cost at spawn time; update advances them and removes each one at step 20.
     */
    public Vector<int[]> activeDefenses;
    public Vector<int[]> activeAttacks;
    public int defensesFilled;
    public int bannerTimer;
    public int flashTimer;
    public int attackBonusTimer;
    public int playerGold;
    public int attackPowerBonus;
    public int attackCooldown;
    public int defenseCooldown;
    /**
     * Entries of {blueprint key, amount, remaining ticks}; sumEffect reads them and decayUnits
     * counts the last field down until the entry is removed.
     */
    public Vector<int[]> queuedDefenses;
    public Vector<int[]> queuedAttacks;
    /**
     * Rows of five slot counters; units claim one slot each from the first non-empty row, so rows
     * empty from the top.
     */
    public int[][] slots;
    public Product level;
    public int bossHP;
    public int defensePower;
    public int defenseBase;
    public int defensePool;
    public int spawnCooldown;
    public int defenseStreak;
    public int reserveCapacity;
    public String subtitleText;
    public Product unitType;
    public int tick;
    public int subtitleTimer;
    public int attackTimer;
    public int playerFunds;
    public int unitCost;
    public int previousCost;
    public int nextCost;
    public int attacksLanded;
    public int enemyGold;
    public int enemyReserve;
    public int enemyInitialReserve;
    public int enemyCapacity;
    public int attackBase;
    public int defensesLost;
    public String bannerText;
    public int defenseBonusTimer;

    /**
     * Takes unit cost, capacity and player gold from the level, and the enemy's reserve from the
     * first product's revenue; enemyInitialReserve keeps that starting reserve.
     */
    public Battle(Product level) {
        if (game == null) {
            game = Game.getInstance();
        }
        this.startTime = game.getTime();
        this.level = level;
        this.unitCost = this.level.minAmount;
        this.reserveCapacity = this.level.maxAmount;
        this.playerGold = this.level.slotCount;
        this.playerFunds = 0;
        this.unitType = Battle.game.products[0];
        this.enemyReserve = this.unitType.revenue();
        this.enemyGold = 0;
        this.enemyInitialReserve = this.unitType.revenue();
        // every row except the last starts with 50 units per slot
        this.slots = new int[this.reserveCapacity / 250 + 1][5];
        for (int p2 = 0; p2 < this.slots.length - 1; ++p2) {
            for (int p3 = 0; p3 < this.slots[p2].length; ++p3) {
                this.slots[p2][p3] = 50;
            }
        }
        this.activeAttacks = new Vector<>();
        this.activeDefenses = new Vector<>();
        this.queuedAttacks = new Vector<>();
        this.queuedDefenses = new Vector<>();
        setBanner("\u5f00\u59cb\u51b2\u523a\uff01");
        setSubtitle("\u5f00\u59cb\u51b2\u523a\uff01");
    }

    private void setBanner(final String s) {
        this.bannerText = s;
        this.bannerTimer = 20;
    }

    /**
     * Counts down the remaining-ticks field of each queued entry and removes it at zero. Iterating
     * from the end keeps indexes valid after a removal, and an entry whose stock was 1 or less
     * goes on its first pass.
     */
    private static void decayUnits(final Vector<int[]> vector) {
        for (int p2 = vector.size() - 1; p2 >= 0; --p2) {
            final int[] array = vector.elementAt(p2);
            --array[2];
            if (array[2] <= 0) {
                vector.removeElementAt(p2);
            }
        }
    }

    private void setSubtitle(final String s) {
        this.subtitleText = s;
        this.subtitleTimer = 20;
    }

    /**
     * Resets attackBase and attackPowerBonus to the current funds, then adds up to n attack
     * entries. The count is limited by the slot units left after subtracting the active defenses,
     * and each entry's delay makes it start one tick after the previous one.
     */
    private void spawnAttack(final int n) {
        Battle.game.playSound(18);
        Battle.game.playSound(42);
        this.attackBase = this.playerFunds;
        this.attackPowerBonus = this.playerFunds;
        this.attackCooldown = 40;
        Battle.game.imageSet.frames[146].getBounds();
        Battle.game.imageSet.frames[146].getBounds();
        int size = this.activeAttacks.size();
        // Works on a copy so the availability count leaves the real slots untouched.
        final int[][] array = new int[this.slots.length][this.slots[0].length];
        for (int i = 0; i < this.slots.length; ++i) {
            for (int j = 0; j < this.slots[i].length; ++j) {
                array[i][j] = this.slots[i][j];
            }
        }
        // slots already claimed by defending units are not available
        int n2 = this.activeDefenses.size();
        // Removes the defense count from the copy row by row, right to left within a row, emptying
        // whole slots first. With 60 active defenses and full 50-unit slots, one slot is cleared
        // and 10 more are taken from the next.
        for (int k = 0; k < array.length; ++k) {
            for (int l = array[k].length - 1; l >= 0; --l) {
                if (array[k][l] != 0) {
                    if (n2 >= array[k][l]) {
                        n2 -= array[k][l];
                        array[k][l] = 0;
                    } else {
                        array[k][l] -= n2;
                        n2 = 0;
                    }
                    if (n2 == 0) {
                        break;
                    }
                }
            }
            if (n2 == 0) {
                break;
            }
        }
        int n4 = 0;
        for (int n5 = 0; n5 < array.length; ++n5) {
            for (int n6 = array[n5].length - 1; n6 >= 0; --n6) {
                if (array[n5][n6] > 0) {
                    n4 += array[n5][n6];
                }
            }
        }
        int count;
        // Caps the wave at what remains, so a request of 100 with 40 units free adds 40 entries.
        if ((count = n) > n4) {
            count = n4;
        }
        for (int n7 = 0; n7 < count; ++n7) {
            // Places the unit on the progress bar: attacksLanded 10, size 2 and maxAmount 1000
            // give 1, so bar index 0 and offset 2.
            final int n8 = (this.attacksLanded + size) * 100 / this.level.maxAmount;
            // step, delay, row, column, -1, bar index, bar offset, cost
            final int[] array3 = {0, size, -1, -1, -1, n8 / 20, n8 % 20 * 2, this.unitCost};
            this.activeAttacks.addElement(array3);
            ++size;
            this.attackPowerBonus -= this.unitCost;
            this.attackCooldown += 4;
        }
        // The cost rises only after the loop, so every unit of this wave stores the same pre-rise
        // cost in its last field.
        this.raiseUnitCost(count);
    }

    public final int costOf(final int n) {
        return this.unitCost * n;
    }

    /**
     * Totals the amount field of queued entries whose blueprint has a positive component n. For n
     * 2 the amount is a percentage of slotMax (b true) or of the unit type's rate (b false), so
     * slotMax 40 with amount 25 adds 10. For n 4 the amount is added directly. Each counted entry
     * adds at least 1, and any other n returns 0.
     */
    public final int sumEffect(final Vector<int[]> vector, final int n, final boolean b) {
        int n2 = vector.size();
        int n3 = 0;
        while (--n2 >= 0) {
            final int[] array = vector.elementAt(n2);
            if (Battle.game.blueprints[array[0]].components[n] <= 0) {
                continue;
            }
            if (n == 2) {
                if (b) {
                    int n4 = this.level.slotMax * array[1] / 100;
                    if (n4 <= 0) {
                        n4 = 1;
                    }
                    n3 += n4;
                } else {
                    int n5 = this.unitType.rate() * array[1] / 100;
                    if (n5 <= 0) {
                        n5 = 1;
                    }
                    n3 += n5;
                }
            }
            if (n != 4) {
                continue;
            }
            if (b) {
                int n6 = array[1];
                if (n6 <= 0) {
                    n6 = 1;
                }
                n3 += n6;
            } else {
                int n7 = array[1];
                if (n7 <= 0) {
                    n7 = 1;
                }
                n3 += n7;
            }
        }
        return n3;
    }

    /**
     * Advances the contest by one tick and returns a GameMenuScreen when an event should be shown,
     * otherwise null. Timers and income come first so the wave decision sees this tick's funds.
     * Units then claim slots and finish, and queued effects and text timers expire last.
     */
    public final GameMenuScreen update() {
        GameMenuScreen screen = null;
        // Wraps to zero before overflowing, so the modulus checks below stay non-negative.
        this.tick = (this.tick + 1) % Integer.MAX_VALUE;
        // pauseTicks is not changed in this class; while it is non-zero, only the tick counter
        // moves.
        if (this.pauseTicks == 0) {
            if (this.flashTimer > 0) {
                --this.flashTimer;
            }
            if (this.attackTimer > 0) {
                --this.attackTimer;
            }
            if (this.defenseBonusTimer > 0) {
                --this.defenseBonusTimer;
            }
            if (this.attackCooldown > 0) {
                --this.attackCooldown;
            }
            if (this.defenseCooldown > 0) {
                --this.defenseCooldown;
            }
            // The player's income per payout: slotMax plus boosts from entries in queuedAttacks.
            // enemyRate is the enemy's income, boosted by queuedDefenses.
            final int playerRate = this.level.slotMax + this.sumEffect(this.queuedAttacks, 2, true);
            final int enemyRate = this.unitType.rate() + this.sumEffect(this.queuedDefenses, 2,
                    false);
            // Warm-up for ticks 1 to 19: each tick pays half the rate with no cap against the
            // remaining gold or reserve, and holds both cooldowns at 20.
            if (this.tick < 20) {
                this.playerFunds += playerRate / 2;
                this.playerGold -= playerRate / 2;
                this.attackPowerBonus += playerRate / 2;
                this.attackCooldown = 20;
                this.enemyGold += enemyRate / 2;
                this.enemyReserve -= enemyRate / 2;
                this.defensePower += enemyRate / 2;
                this.defenseCooldown = 20;
            } else if (this.tick % 20 == 0) {
                int income;
                if (playerRate > this.playerGold) {
                    income = this.playerGold;
                } else {
                    income = playerRate;
                }
                this.playerFunds += income;
                this.playerGold -= income;
                int enemyIncome;
                if (enemyRate > this.enemyReserve) {
                    enemyIncome = this.enemyReserve;
                } else {
                    enemyIncome = enemyRate;
                }
                this.enemyGold += enemyIncome;
                this.enemyReserve -= enemyIncome;
            }
            final int[] waveSizes = this.getWaveSizes();
            // Once funds cover the largest wave and no attack is running, this flag forces the
            // decision block below to run on this tick.
            if (this.playerFunds >= waveSizes[waveSizes.length - 1] * this.unitCost
                    && this.activeAttacks.size() == 0) {
                this.enemyBossSpawned = true;
            }
            // The decision block runs when the tick is a multiple of durability, the flag is set
            // or slotCount is not positive. It runs only while neither side has reached 50
            // percent.
            if ((this.tick % this.level.durability == 0 || this.enemyBossSpawned
                    || this.level.slotCount <= 0)
                    && !this.isDefenseBroken() && this.attacksLanded * 100 / this.level.maxAmount < 50) {
                if (this.spawnCooldown > 0) {
                    --this.spawnCooldown;
                }
                // Below 5 percent of slotCount (under 50 for a slotCount of 1000), the caller gets
                // menu entry 5, and spawning is held off for five durations.
                if (this.playerGold < this.level.slotCount * 5 / 100) {
                    screen = new GameMenuScreen(80);
                    screen.selectedIndex = 5;
                    screen.subIndex = 1;
                    screen.owner = this;
                    this.spawnCooldown = this.level.durability * 5;
                } else if (Game.random(this.level.lifespan) != 0 && this.waitTicks <=
                        this.level.lifespan && !this.enemyBossSpawned) {
                    ++this.waitTicks;
                } else {
                    // One roll in five, with no flag and no cooldown, picks a random blueprint
                    // carrying flag 2 for the caller's menu. A blueprint with a positive component
                    // 1 also sets the flag for the next pass.
                    if (!this.enemyBossSpawned && Game.random(5) == 0 && this.spawnCooldown == 0) {
                        final Vector<Blueprint> vector = new Vector<>();
                        for (int i = 0; i < Battle.game.blueprints.length; ++i) {
                            if (Battle.game.blueprints[i] != null && Battle.game.blueprints[i].hasFlag(2)) {
                                vector.addElement(Battle.game.blueprints[i]);
                            }
                        }
                        final Blueprint blueprint = vector.elementAt(Game
                                .random(vector.size()));
                        screen = new GameMenuScreen(80);
                        screen.selectedIndex = blueprint.key;
                        screen.subIndex = 1;
                        screen.owner = this;
                        if (blueprint.components[1] > 0) {
                            this.enemyBossSpawned = true;
                        }
                        this.spawnCooldown = this.level.durability * 5;
                    } else {
                        // A wave is planned only when none is in flight. The wanted size is
                        // Game.random(cooldown - hunger) plus hunger. When the flag is set the
                        // range widens to Game.random(cooldown) plus hunger, and after a long wait
                        // the size is cooldown itself; the result is then capped by
                        // reserveCapacity.
                        if (this.activeAttacks.size() == 0) {
                            int n3 = this.level.cooldown - this.level.hunger;
                            if (this.enemyBossSpawned) {
                                n3 = this.level.cooldown;
                            }
                            int e = Game.random(n3) + this.level.hunger;
                            if (this.waitTicks > this.level.lifespan) {
                                e = this.level.cooldown;
                            }
                            int wanted;
                            if ((wanted = e) > this.reserveCapacity) {
                                wanted = this.reserveCapacity;
                            }
                            // smallest affordable wave that covers the wanted size
                            int p = 0;
                            // Each size that covers the wanted count and is affordable overwrites
                            // p, so the last and smallest one wins. Sizes 5, 25, 50, 100 with
                            // wanted 30, unit cost 2 and funds 150 give 50; with funds under 100,
                            // p stays 0 and no wave starts.
                            for (int j = waveSizes.length - 1; j >= 0; --j) {
                                if (wanted <= waveSizes[j]) {
                                    final int costOf = this.costOf(waveSizes[j]);
                                    if (this.playerFunds >= costOf) {
                                        p = waveSizes[j];
                                    }
                                }
                            }
                            if (p > 0) {
                                this.spawnAttack(p);
                            }
                            // The flag clears whether or not a wave was afforded.
                            this.enemyBossSpawned = false;
                        }
                        screen = null;
                    }
                    this.waitTicks = 0;
                }
            }
            // Each defense waits out its delay, claims a slot at step 1 and counts as lost at step
            // 20. Iterating from the end keeps indexes valid when entries are removed.
            for (int k = this.activeDefenses.size() - 1; k >= 0; --k) {
                final int[] array = this.activeDefenses.elementAt(k);
                if (array[1] > 0) {
                    --array[1];
                    if (array[1] > 0) {
                        continue;
                    }
                }
                ++array[0];
                // Claims the rightmost non-empty slot of the first non-empty row and charges the
                // entry's stored cost. If every slot is empty, the row stays -1 and nothing is
                // charged.
                if (array[0] == 1) {
                    int n7 = 0;
                    Label_0772:
                    while (n7 < this.slots.length) {
                        for (int l = this.slots[n7].length - 1; l >= 0; --l) {
                            if (this.slots[n7][l] > 0) {
                                array[3] = l;
                                array[2] = n7;
                                break Label_0772;
                            }
                        }
                        ++n7;
                    }
                    if (array[2] != -1) {
                        --this.slots[array[2]][array[3]];
                        --this.reserveCapacity;
                        --this.enemyCapacity;
                        this.enemyGold -= array[7];
                        this.defensePower -= array[7];
                        ++this.defenseCooldown;
                    }
                } else {
                    if (array[0] < 20) {
                        continue;
                    }
                    ++this.defensesLost;
                    this.activeDefenses.removeElementAt(k);
                    if (this.activeDefenses.size() > 0) {
                        continue;
                    }
                    // When the last defense is gone, the cooldown resets at once.
                    this.defenseCooldown = 0;
                }
            }
            // Attacks follow the same life as defenses, but they claim slots left to right and
            // charge the player's funds.
            for (int index = this.activeAttacks.size() - 1; index >= 0; --index) {
                final int[] array5 = this.activeAttacks.elementAt(index);
                if (array5[1] > 0) {
                    --array5[1];
                    if (array5[1] > 0) {
                        continue;
                    }
                }
                ++array5[0];
                if (array5[0] == 1) {
                    int n12 = 0;
                    Label_1102:
                    while (n12 < this.slots.length) {
                        for (int n13 = 0; n13 < this.slots[n12].length; ++n13) {
                            if (this.slots[n12][n13] > 0) {
                                array5[3] = n13;
                                array5[2] = n12;
                                break Label_1102;
                            }
                        }
                        ++n12;
                    }
                    if (array5[2] != -1) {
                        --this.slots[array5[2]][array5[3]];
                        --this.reserveCapacity;
                        this.playerFunds -= array5[7];
                        this.attackPowerBonus -= array5[7];
                        ++this.attackCooldown;
                    }
                } else {
                    if (array5[0] < 20) {
                        continue;
                    }
                    ++this.attacksLanded;
                    this.activeAttacks.removeElementAt(index);
                    if (this.activeAttacks.size() > 0) {
                        continue;
                    }
                    this.attackCooldown = 0;
                }
            }
            decayUnits(this.queuedDefenses);
            decayUnits(this.queuedAttacks);
            if (this.subtitleTimer > 0) {
                --this.subtitleTimer;
                if (this.subtitleTimer == 0) {
                    this.subtitleText = null;
                }
            }
            if (this.bannerTimer > 0) {
                --this.bannerTimer;
                if (this.bannerTimer == 0) {
                    this.bannerText = null;
                }
            }
            // Streaks count consecutive ticks with units in flight and reset to zero on an empty
            // tick.
            if (this.activeDefenses.size() > 0) {
                ++this.defenseStreak;
            } else {
                this.defenseStreak = 0;
            }
            if (this.activeAttacks.size() > 0) {
                ++this.attackStreak;
            } else {
                this.attackStreak = 0;
            }
        }
        return screen;
    }

    /**
     * Adds a timed entry to queuedDefenses, which raises enemyRate and getWaveLevel while it
     * lasts; blueprint.stock is its lifetime in ticks.
     */
    public final void queueAttack(final Blueprint blueprint, final int n) {
        this.queuedDefenses.addElement(new int[] { blueprint.key, n, blueprint.stock });
        this.setSubtitle(blueprint.title);
    }

    /**
     * Draws five 15-pixel columns rightward from x n, each standing for 20 percent of
     * attacksLanded against maxAmount. Each column is clipped upward from y n2 to the filled part
     * of the frame height.
     */
    public final void drawAttackBar(final Canvas canvas, final int n, final int n2) {
        final int n3 = this.attacksLanded * 100 / this.level.maxAmount;
        final int n4 = Battle.game.imageSet.frames[146].getBounds()[3];
        Battle.game.imageSet.frames[146].getBounds();
        int i = 0;
        while (i < 5) {
            if (i != 0 && n3 < i * 20) {
                break;
            }
            // With 30 percent and a frame 40 high, column 0 gets (20 - 0) * 40 / 20 = 40 pixels
            // and column 1 gets (30 - 20) * 40 / 20 = 20; column 2 ends the loop because 30 < 40.
            final int n5 = (Game.clampInt(n3, i * 20, i * 20 + 20) - i * 20) * n4 / 20;
            int n6;
            // A non-zero percentage shows at least one pixel.
            if ((n6 = n5) == 0 && n3 != 0) {
                n6 = 1;
            }
            canvas.setClip(0.0f, n2 - n6, 360.0f, n6);
            Battle.game.imageSet.frames[146].draw(canvas, n + i * 15, n2, Battle.game.imageSet.image, 0);
            canvas.clearClip();
            ++i;
        }
    }

    /**
     * Works like spawnAttack for the enemy side: it resets defenseBase and defensePower to
     * enemyGold and limits the count by the units left after the active attacks. Unlike
     * spawnAttack, it does not lower defensePower or lengthen the cooldown for each unit.
     */
    public final void spawnDefense(final int n) {
        Battle.game.playSound(18);
        Battle.game.playSound(41);
        this.defenseBase = this.enemyGold;
        this.defensePower = this.enemyGold;
        this.defenseCooldown = 40;
        Battle.game.imageSet.frames[146].getBounds();
        Battle.game.imageSet.frames[146].getBounds();
        int size = this.activeDefenses.size();
        final int[][] array = new int[this.slots.length][this.slots[0].length];
        for (int i = 0; i < this.slots.length; ++i) {
            for (int j = 0; j < this.slots[i].length; ++j) {
                array[i][j] = this.slots[i][j];
            }
        }
        // slots already claimed by attacking units are not available
        int n2 = this.activeAttacks.size();
        for (int k = 0; k < array.length; ++k) {
            for (int l = array[k].length - 1; l >= 0; --l) {
                if (array[k][l] != 0) {
                    if (n2 >= array[k][l]) {
                        n2 -= array[k][l];
                        array[k][l] = 0;
                    } else {
                        final int[] array2 = array[k];
                        final int n3 = l;
                        array2[n3] -= n2;
                        n2 = 0;
                    }
                    if (n2 == 0) {
                        break;
                    }
                }
            }
            if (n2 == 0) {
                break;
            }
        }
        int n4 = 0;
        for (int n5 = 0; n5 < array.length; ++n5) {
            for (int n6 = array[n5].length - 1; n6 >= 0; --n6) {
                if (array[n5][n6] > 0) {
                    n4 += array[n5][n6];
                }
            }
        }
        int attacksLanded;
        if ((attacksLanded = n) > n4) {
            attacksLanded = n4;
        }
        for (int n7 = 0; n7 < attacksLanded; ++n7) {
            // The bar position comes from defensesLost, so defense entries follow drawDefenseBar.
            final int n8 = (this.defensesLost + size) * 100 / this.level.maxAmount;
            final int[] array3 = {0, size, -1, -1, -1, n8 / 20, n8 % 20 * 2, this.unitCost};
            this.activeDefenses.addElement(array3);
            ++size;
        }
        this.raiseUnitCost(attacksLanded);
    }

    /**
     * Adds a timed entry to queuedAttacks, which raises playerRate in update while it lasts, and
     * shows the blueprint title as the banner.
     */
    public final void queueDefense(final Blueprint blueprint, final int n) {
        this.queuedAttacks.addElement(new int[] { blueprint.key, n, blueprint.stock });
        this.setBanner(blueprint.title);
    }

    /**
     * Uses the same band drawing as drawAttackBar, but for defensesLost, with columns running
     * leftward from x n - 15.
     */
    public final void drawDefenseBar(final Canvas canvas, final int n, final int n2) {
        final int n3 = this.defensesLost * 100 / this.level.maxAmount;
        final int n4 = Battle.game.imageSet.frames[146].getBounds()[3];
        Battle.game.imageSet.frames[146].getBounds();
        int i = 0;
        while (i < 5) {
            if (i != 0 && n3 < i * 20) {
                break;
            }
            final int n5 = (Game.clampInt(n3, i * 20, i * 20 + 20) - i * 20) * n4 / 20;
            int n6;
            if ((n6 = n5) == 0 && n3 != 0) {
                n6 = 1;
            }
            canvas.setClip(0.0f, n2 - n6, 360.0f, n6);
            Battle.game.imageSet.frames[146].draw(canvas, n - 15 - i * 15, n2, Battle.game.imageSet.image, 0);
            canvas.clearClip();
            ++i;
        }
    }

    /**
     * True once half of maxAmount is lost, after integer division: for maxAmount 1000 this needs
     * 500, since 499 gives 49.
     */
    public final boolean isDefenseBroken() {
        return this.defensesLost * 100 / this.level.maxAmount >= 50;
    }

    /**
     * Draws the first non-empty row and the row after it as five 15-pixel columns; each column's
     * clipped height shows how full its slot is.
     */
    public final void drawUnits(final Canvas canvas, final int n, final int n2) {
        final int n3 = Battle.game.imageSet.frames[146].getBounds()[3];
        Battle.game.imageSet.frames[146].getBounds();
        // first row that still holds units
        int i = -1;
        for (int n5 = 0; n5 < this.slots.length; ++n5) {
            for (int n6 = 0; n6 < this.slots[n5].length; ++n6) {
                if (this.slots[n5][n6] > 0) {
                    i = n5;
                    break;
                }
            }
            if (i != -1) {
                break;
            }
        }
        if (i != -1) {
            // The next row is drawn first and tinted, then the colour is set back and the first
            // row is drawn over it.
            for (int j = i + 1; j >= i; --j) {
                if (j < this.slots.length) {
                    for (int k = 0; k < this.slots[j].length; ++k) {
                        // Fill as a percentage of a 50-unit slot: 25 units give 50, so half the
                        // frame height; a non-zero fill shows at least one pixel.
                        final int n7 = this.slots[j][k] * 100 / 50;
                        final int n8 = k * 15 + n;
                        int n9;
                        if ((n9 = n3 * (n7 % 102) / 100) == 0 && n7 % 102 != 0) {
                            n9 = 1;
                        }
                        canvas.setClip(n, n2 - n9, 360.0f, n9);
                        if (j != i) {
                            canvas.setColor(0, 128, 127);
                        }
                        Battle.game.imageSet.frames[146].draw(canvas, n8, n2, Battle.game.imageSet.image, 0);
                        if (j != i) {
                            canvas.setColor(0, 255, 0);
                        }
                        canvas.clearClip();
                    }
                }
            }
        }
    }

    /**
     * Wave level 2 turns 5, 25, 50, 100 into 10, 50, 100, 200; a new array is built on each call.
     */
    public final int[] getWaveSizes() {
        final int[] array = new int[Battle.WAVE_SIZES.length];
        final int waveLevel = this.getWaveLevel();
        for (int i = 0; i < Battle.WAVE_SIZES.length; ++i) {
            array[i] = Battle.WAVE_SIZES[i] * waveLevel;
        }
        return array;
    }

    /**
     * One plus the component-4 amounts of queuedDefenses, so with nothing queued the level is 1.
     */
    public final int getWaveLevel() {
        return this.sumEffect(this.queuedDefenses, 4, false) + 1;
    }

    /**
     * True when the enemy reserve is spent, or when reserve and gold together cannot pay for the
     * smallest wave at the current unit cost.
     */
    public final boolean isDepleted() {
        final int[] waveSizes = this.getWaveSizes();
        return this.enemyReserve <= 0 || this.enemyReserve + this.enemyGold <
                waveSizes[0] * this.unitCost;
    }

    /**
     * Raises the unit cost by twice the wave's percentage share of maxAmount, using integer
     * division at each step. For example, 50 units out of 1000 is 5 percent, giving a 10 percent
     * rise, so a cost of 20 becomes 22; fewer than 10 units out of 1000 give no rise. Both the old
     * and new cost are kept, and flashTimer starts at 40.
     */
    private void raiseUnitCost(final int n) {
        final int n2 = n * 100 / this.level.maxAmount * 200 / 100;
        this.previousCost = this.unitCost;
        this.unitCost = this.unitCost + this.unitCost * n2 / 100;
        this.nextCost = this.unitCost;
        this.flashTimer = 40;
    }
}
