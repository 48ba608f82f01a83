package app.battle;

import app.friend.model.Friend;
import app.game.AnimationRecord;
import app.game.Character;
import app.game.CharacterRecord;
import app.game.Skill;
import app.game.Status;
import app.game.TaskRecord;
import game2.Game;
import ralrarex.android.ui.Canvas;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.DataIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One unit on the map: a hero, a friend's hero (heroInfo) or a visitor (side 2). It walks on a
 * page (map, posX/posY in page pixels, tileCol/tileRow, -1 off the grid), works at or attacks a
 * building (target), and holds the persistent battle values that its Combatants read through
 * Combatant.state: hp, morale, skill gauge, statusFlags and the four equip slots (0 costume/soul,
 * 1 vehicle, 2 hat, 3 accessory, see Character.slotNames).
 */
public final class Unit {
    private static Game game;

    public int id;
    /** The same as id (set together with it). */
    public int unitId;
    /** 0 own, 1 a friend's hero, 2 visitor/enemy, 3 and 4 special markers. */
    public int side;
    public int typeId;
    /** Index into Game.buttons (CharacterRecord, the body record), as Combatant.infoIndex. */
    public int recordIndex;
    public String label;
    public int gender;
    public int personality;
    public int lineIndex;
    public int hairColor;
    public int skinColor;
    public int eyeColor;
    public int cloth0 = -1;
    public int cloth1 = -1;
    public int cloth2 = -1;
    /** Base stats: hp, attack, defence, magic power, then two more (getStatFor(0..5)). */
    public int levelA, levelB, levelC, levelD, levelE, levelF;
    public Friend heroInfo;
    public boolean isNew;

    public int hp;
    public int maxHp;
    /** Morale gauge in battle; on the map the walking speed (getDefaultSpeed). */
    public int morale;
    public int skillGauge;
    public int statusFlags;
    public UnitState[] equipSlots = new UnitState[4];
    /** The same array as equipSlots. */
    public final UnitState[] souls = equipSlots;
    /** The unit's fighters in battle. */
    public Vector<Combatant> skills = new Vector<>();

    public TileGrid map;
    public int posX, posY;
    public int tileCol = -1, tileRow = -1;
    /** Place in the queue of units standing on one tile (-1 none), and the direction 0..3. */
    public int order = -1;
    public int facing;
    /** The unit's status, set by setStatus: 0 idle, 1 active, 4 working, 14 defeated, ... */
    public int action;
    public Building target;
    /** The unit's home building (null: homeless). */
    public Building owner;
    public Countdown carried;
    public int homeTimer;
    public int slotIndex = -1;
    public int buildingTypeId = -1;
    public int animTick;
    public int attackCount;
    public int killStyle;
    public int killValue;
    public int spriteBase;
    public Vector<int[]> effects = new Vector<>();
    /** Draw commands of this frame, as Combatant.slots: [0] kind (1 = body), [3] motion, [4] frame, [5] x, [6] y. */
    public int[][] actionQueue = new int[3][15];
    public int actionCount;

    private int[] savedLinks;
    private int[] savedSkills;

    /** For readState, which sets every field. */
    public Unit() {
        if (game == null) game = Game.getInstance();
    }

    /** A new unit takes the next free id from the counter shared with Combatant (saveData.values[14]). */
    public Unit(int side, int typeId) {
        this();
        this.side = side;
        this.typeId = typeId;
        this.morale = getDefaultSpeed();
        if (game.saveData != null) {
            this.id = game.saveData.values[14];
            this.unitId = this.id;
            boolean used;
            do {
                game.saveData.values[14] = (game.saveData.values[14] + 1) % Integer.MAX_VALUE;
                used = false;
                for (int i = 0; game.items != null && i < game.items.size(); i++) {
                    used |= game.items.elementAt(i).id == game.saveData.values[14];
                }
            } while (used);
        }
    }

    /** Walking speed in pixels per tick that an idle unit starts with. */
    public static int getDefaultSpeed() {
        return 2;
    }

    public final void setStatus(int status) {
        this.action = status;
        this.animTick = 0;
    }

    /** Drops the job the unit was given: its place on the tile and the countdown it carries. */
    public final void clearOrders() {
        this.order = -1;
        this.carried = null;
    }

    /** Drops this frame's queued draw commands. */
    public final void clearQueue() {
        this.actionCount = 0;
    }

    /** Leaves the target building, which forgets this unit as its worker and link. */
    public final void releaseTarget() {
        if (this.target != null) {
            if (this.target.target == this) this.target.setTarget(null);
            this.target.linked.removeElement(this);
        }
        this.target = null;
    }

    /**
     * A visitor (side 2) turns to the nearest finished building left on its page. True when one is
     * found; other units have no next target.
     */
    public final boolean seekNextTarget() {
        if (this.side != 2 || this.map == null) return false;
        Building best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < this.map.buildings.size(); i++) {
            Building b = this.map.buildings.elementAt(i);
            if (b.dead || b.isUnderConstruction() || !this.map.inBounds(b.col, b.row)) continue;
            Tile t = b.getTile();
            int dx = t.pixelX - this.posX, dy = t.pixelY - this.posY;
            if (dx * dx + dy * dy < bestDist) {
                bestDist = dx * dx + dy * dy;
                best = b;
            }
        }
        if (best == null) return false;
        this.target = best;
        setStatus(1);
        return true;
    }

    public final void resetAndIdle() {
        this.target = null;
        clearQueue();
        setStatus(0);
    }

    /** Plays a unit sound when the unit is on screen, or always when force is set. */
    public final void queueSound(int sound, boolean force) {
        if (force || isVisibleNow()) game.playUnitSound(sound);
    }

    /** On a shown page, on a visible tile, and not hidden by status bit 8. */
    public final boolean isVisibleNow() {
        return this.map != null && this.map.shown && !this.map.hidden && this.tileCol != -1
                && this.map.tiles[this.tileRow][this.tileCol].visible && !BitFlags.has(this.statusFlags, 8);
    }

    /** The same as getTile(). */
    public final Tile getTileUnit() {
        return getTile();
    }

    /** Tile under the unit, null off the grid. */
    public final Tile getTile() {
        return (this.map == null || this.tileCol == -1) ? null : this.map.tiles[this.tileRow][this.tileCol];
    }

    /**
     * Finds the tile under posX/posY and lays out this frame's body command (kind 1, motion 21, or
     * 22 with a target).
     */
    public final void refresh() {
        this.tileCol = this.tileRow = -1;
        if (this.map != null) {
            int[] cell = this.map.toCell(this.posX, this.posY);
            if (this.map.inBounds(cell[0], cell[1])) {
                this.tileCol = cell[0];
                this.tileRow = cell[1];
            }
        }
        int[] cmd = this.actionQueue[0];
        cmd[0] = 1;
        cmd[1] = game.items == null ? -1 : game.items.indexOf(this);
        cmd[3] = this.target != null ? 22 : 21;
        cmd[4] = this.animTick % Math.max(1, game.bodySprites.frames[cmd[3]].getFrameCount());
        cmd[5] = this.posX;
        cmd[6] = this.posY;
        this.actionCount = 1;
    }

    /**
     * One frame on the map: the animation advances, the home timer runs down, a unit sent to a
     * building (status 1 with a target on its page) walks toward the building's anchor at morale
     * pixels a frame and, once there, stays at it (status 4; one of the player's units becomes the
     * building's worker when the building has none), then the draw command is laid out again
     * (refresh).
     */
    public final void update() {
        this.animTick = (this.animTick + 1) % Integer.MAX_VALUE;
        if (this.homeTimer > 0) this.homeTimer--;
        if (this.action == 1 && this.target != null && this.map != null && this.target.board == this.map) {
            int[] anchor = this.target.getTile().getAnchorPosition();
            int dx = anchor[0] - this.posX, dy = anchor[1] - this.posY;
            int dist = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
            if (dist <= Math.max(this.morale, 1)) {
                this.posX = anchor[0];
                this.posY = anchor[1];
                setStatus(4);
                if (this.side != 2 && this.target.target == null) this.target.setTarget(this);
            } else {
                this.posX += dx * this.morale / dist;
                this.posY += dy * this.morale / dist;
            }
        }
        refresh();
    }

    /** Sum of the values of the unit's active equip part statuses that carry flag (a percent). */
    public final int updateDecay(long flag) {
        int sum = 0;
        for (int s = 0; s < this.equipSlots.length; s++) {
            if (this.equipSlots[s] == null || this.equipSlots[s].level == null) continue;
            int[][] parts = this.equipSlots[s].level.partsTable;
            for (int p = 0; p < parts.length; p++) {
                Status status = game.portraits[parts[p][0]];
                if (parts[p][3] == 1 && status.hasFlagBit(flag)) sum += status.value;
            }
        }
        return sum;
    }

    /** The same as getMonster(). */
    public final Character getAttackInfo() {
        return getMonster();
    }

    /** The soul (costume slot) the unit turns into, or null. */
    public final Character getMonster() {
        return this.equipSlots[0] == null ? null : this.equipSlots[0].level;
    }

    public final String getName() {
        if (this.heroInfo != null) return this.heroInfo.friendName.toString();
        return this.label != null ? this.label : getTemplate().title;
    }

    public final CharacterRecord getTemplate() {
        return game.buttons[this.recordIndex];
    }

    /** Vehicle animation of the first vehicle-kind equip slot, or null. */
    public final AnimationRecord getAnimation() {
        for (int s = 0; s < this.equipSlots.length; s++) {
            if (this.equipSlots[s] != null && this.equipSlots[s].level.kind == 1) {
                return game.animRecords[this.equipSlots[s].level.growthBonus];
            }
        }
        return null;
    }

    /** Stat i: 0 hp, 1 attack, 2 defence, 3 magic power, 4 and 5 the other two base stats. */
    public final int getStatFor(int i) {
        switch (i) {
            case 0: return this.levelA;
            case 1: return this.levelB;
            case 2: return this.levelC;
            case 3: return this.levelD;
            case 4: return this.levelE;
            default: return this.levelF;
        }
    }

    /** Base stat plus, when withSoul, the soul slot's value of the same type. */
    private int statWithSoul(int type, boolean withSoul) {
        int value = getStatFor(type);
        if (withSoul && this.equipSlots[0] != null) value += this.equipSlots[0].getValue(type);
        return value;
    }

    public final int getMaxHp(boolean withSoul) {
        return statWithSoul(0, withSoul);
    }

    public final int getAttack(boolean withSoul) {
        return statWithSoul(1, withSoul);
    }

    public final int getDefense(boolean withSoul) {
        return statWithSoul(2, withSoul);
    }

    public final int getMagicPower(boolean withSoul) {
        return statWithSoul(3, withSoul);
    }

    /** Speed rank 1..5 from the soul (part status flag 2048), 1 without one. */
    public final int getSpeedRank(boolean withSoul) {
        return (withSoul && this.equipSlots[0] != null) ? this.equipSlots[0].getItemBonus(this.heroInfo) : 1;
    }

    /** Morale rank from the soul (flag 4096), 1 without one. */
    public final int getMoraleRank() {
        return this.equipSlots[0] != null ? this.equipSlots[0].getItemBonusB(this.heroInfo) : 1;
    }

    /** Skill rank from the soul (flag 8192), 1 without one. */
    public final int getSkillRank() {
        return this.equipSlots[0] != null ? this.equipSlots[0].getItemBonusC(this.heroInfo) : 1;
    }

    /** The worn cloth (Game.events index, of cloth0..2) whose goal is slot i, -1 for none. */
    private int getPart(int i) {
        int[] clothes = {this.cloth0, this.cloth1, this.cloth2};
        for (int c = 0; c < clothes.length; c++) {
            if (clothes[c] != -1 && game.events[clothes[c]].goal == i) return clothes[c];
        }
        return -1;
    }

    public final int getWeapon() {
        return getPart(0);
    }

    public final int getGloves() {
        return getPart(1);
    }

    public final int getBelt() {
        return getPart(2);
    }

    public final int getShoes() {
        return getPart(3);
    }

    public final int getGlasses() {
        return getPart(4);
    }

    /** Personality row (kosei). */
    public final Skill getPage() {
        return game.switches[this.personality];
    }

    /** Hobby row (syumi). */
    public final TaskRecord getHeroSlot() {
        return game.bases[this.lineIndex];
    }

    /** Sum of the levels reached in the filled equip slots. */
    public final int getSlotTotal() {
        int total = 0;
        for (int s = 0; s < this.equipSlots.length; s++) {
            if (this.equipSlots[s] != null) total += this.equipSlots[s].position;
        }
        return total;
    }

    public final void draw(Canvas canvas, int x, int y, int motion, int frame) {
        draw(canvas, x, y, motion, frame, -1, 100);
    }

    /** Body with the worn parts, as Combatant draws it, holding item (-1 none) at scale percent. */
    public final void draw(Canvas canvas, int x, int y, int motion, int frame, int item, int scale) {
        int weapon = getWeapon() != -1 ? game.events[getWeapon()].requirementAt(0) : -1;
        int weaponTip = getWeapon() != -1 ? game.events[getWeapon()].requirementAt(1) : -1;
        int gloves = getGloves() != -1 ? game.events[getGloves()].requirementAt(0) : -1;
        int belt = getBelt() != -1 ? game.events[getBelt()].requirementAt(0) : -1;
        int shoe = getShoes() != -1 ? game.events[getShoes()].requirementAt(0) : -1;
        int glass = getGlasses() != -1 ? game.events[getGlasses()].requirementAt(0) : -1;
        game.drawUnitLayers(canvas, this.recordIndex, x, y, motion, frame, weapon, this.hairColor, gloves, belt, weaponTip,
                shoe, glass, this.skinColor, this.eyeColor, item, scale, -1);
    }

    /**
     * Links are saved as indexes (page in Game.mapData, building in its page, equip slot in
     * Game.armyList, combatant uid) and bound again by restoreState once every list is loaded.
     */
    public final void writeState(OutputStream out) throws IOException {
        int[] ints = {this.id, this.side, this.typeId, this.recordIndex, this.gender, this.personality, this.lineIndex,
                this.hairColor, this.skinColor, this.eyeColor, this.cloth0, this.cloth1, this.cloth2, this.levelA,
                this.levelB, this.levelC, this.levelD, this.levelE, this.levelF, this.hp, this.maxHp, this.morale,
                this.skillGauge, this.statusFlags, this.posX, this.posY, this.tileCol, this.tileRow, this.order,
                this.facing, this.action, this.homeTimer, this.slotIndex, this.buildingTypeId, this.attackCount,
                this.killStyle, this.killValue};
        for (int i = 0; i < ints.length; i++) DataIO.writeInt(out, ints[i]);
        DataIO.writeString(out, this.label);
        DataIO.writeBoolean(out, this.isNew);
        int page = this.map == null ? -1 : game.mapData.pages.indexOf(this.map);
        DataIO.writeInt(out, page);
        DataIO.writeInt(out, (page == -1 || this.target == null) ? -1 : this.map.buildings.indexOf(this.target));
        DataIO.writeInt(out, (page == -1 || this.owner == null) ? -1 : this.map.buildings.indexOf(this.owner));
        for (int s = 0; s < this.equipSlots.length; s++) {
            DataIO.writeInt(out, this.equipSlots[s] == null ? -1 : this.equipSlots[s].index);
        }
        DataIO.writeInt(out, this.skills.size());
        for (int i = 0; i < this.skills.size(); i++) DataIO.writeInt(out, this.skills.elementAt(i).uid);
    }

    public final void readState(InputStream in) {
        this.id = DataIO.readInt(in);
        this.unitId = this.id;
        this.side = DataIO.readInt(in);
        this.typeId = DataIO.readInt(in);
        this.recordIndex = DataIO.readInt(in);
        this.gender = DataIO.readInt(in);
        this.personality = DataIO.readInt(in);
        this.lineIndex = DataIO.readInt(in);
        this.hairColor = DataIO.readInt(in);
        this.skinColor = DataIO.readInt(in);
        this.eyeColor = DataIO.readInt(in);
        this.cloth0 = DataIO.readInt(in);
        this.cloth1 = DataIO.readInt(in);
        this.cloth2 = DataIO.readInt(in);
        this.levelA = DataIO.readInt(in);
        this.levelB = DataIO.readInt(in);
        this.levelC = DataIO.readInt(in);
        this.levelD = DataIO.readInt(in);
        this.levelE = DataIO.readInt(in);
        this.levelF = DataIO.readInt(in);
        this.hp = DataIO.readInt(in);
        this.maxHp = DataIO.readInt(in);
        this.morale = DataIO.readInt(in);
        this.skillGauge = DataIO.readInt(in);
        this.statusFlags = DataIO.readInt(in);
        this.posX = DataIO.readInt(in);
        this.posY = DataIO.readInt(in);
        this.tileCol = DataIO.readInt(in);
        this.tileRow = DataIO.readInt(in);
        this.order = DataIO.readInt(in);
        this.facing = DataIO.readInt(in);
        this.action = DataIO.readInt(in);
        this.homeTimer = DataIO.readInt(in);
        this.slotIndex = DataIO.readInt(in);
        this.buildingTypeId = DataIO.readInt(in);
        this.attackCount = DataIO.readInt(in);
        this.killStyle = DataIO.readInt(in);
        this.killValue = DataIO.readInt(in);
        this.label = DataIO.readString(in);
        this.isNew = DataIO.readBoolean(in);
        this.savedLinks = new int[3 + this.equipSlots.length];
        for (int i = 0; i < this.savedLinks.length; i++) this.savedLinks[i] = DataIO.readInt(in);
        this.savedSkills = new int[DataIO.readInt(in)];
        for (int i = 0; i < this.savedSkills.length; i++) this.savedSkills[i] = DataIO.readInt(in);
    }

    /** Binds the links readState kept as indexes; runs after the map, armyList and combatants are loaded. */
    public final void restoreState() {
        if (this.savedLinks == null) return;
        int[] l = this.savedLinks;
        this.map = l[0] == -1 ? null : game.mapData.pages.elementAt(l[0]);
        this.target = (this.map == null || l[1] == -1) ? null : this.map.buildings.elementAt(l[1]);
        this.owner = (this.map == null || l[2] == -1) ? null : this.map.buildings.elementAt(l[2]);
        for (int s = 0; s < this.equipSlots.length; s++) {
            this.equipSlots[s] = null;
            for (int i = 0; l[3 + s] != -1 && i < game.armyList.size(); i++) {
                if (game.armyList.elementAt(i).index == l[3 + s]) this.equipSlots[s] = game.armyList.elementAt(i);
            }
        }
        this.skills = new Vector<>();
        for (int k = 0; k < this.savedSkills.length; k++) {
            for (int i = 0; i < game.bonusList.size(); i++) {
                if (game.bonusList.elementAt(i).uid == this.savedSkills[k]) this.skills.addElement(game.bonusList.elementAt(i));
            }
        }
        this.savedLinks = null;
    }

    /** The unit's attack without its soul: the support attack's power. */
    public final int getPower() {
        return getAttack(false);
    }
}
