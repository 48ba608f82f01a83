package game2;

import app.battle.Animation;
import app.battle.BattleManager;
import app.battle.BoardCell;
import app.battle.ListEntry;
import app.battle.MapData;
import app.battle.SaveRecord;
import app.battle.Unit;
import app.core.AppManager;
import app.game.Blueprint;
import app.game.Building;
import app.game.CharacterRecord;
import app.game.Difficulty;
import app.game.Effect;
import app.game.Energy;
import app.game.Facility;
import app.game.GroupRecord;
import app.game.Item;
import app.game.LevelRecord;
import app.game.MapRecord;
import app.game.Milestone;
import app.game.Mission;
import app.game.Product;
import app.game.RequirementRecord;
import app.game.Stage;
import app.game.Task;
import app.game.TaskRecord;
import app.scene.Panel;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import ralrarex.android.resource.RecordStore;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Screen;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.Clock;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.Flags;
import ralrarex.android.util.SaveData;

/**
 * This screen owns the live game state that saveState turns into saveData blobs.
 */
public final class Game extends Screen {
	/**
	 * This selects the record number (saveSlot + 1) and the per-slot archive fields that saveState
	 * writes.
	 */
	public static int saveSlot;		//存档槽位
	public static final int[] ZERO_VALUES = {0};
	public static final int COLOR_BLACK = Canvas.rgb(0, 0, 0);
	public static String[] dataNames = {"data1", "data2", "data3", "data4", "data5"};
	public static final String LETTER_H = String.valueOf('H');

	public Clock timer;

	public Flags cacheA;
	public Flags cacheB;
	public Flags cacheC;
	public Flags cacheE;
	public Flags cacheF;

	public Item[] buildingList;
	public Building[] buildings2;

	public Vector<BoardCell> armyList;
	public BoardCell activeEntry;

	public SpriteSheet actionSprites;
	public SaveData archive;
	public SaveData saveData;					//存档数据

	public Mission[] shapes;

	public RequirementRecord[] animations;
	public MapRecord[] frames;

	public CharacterRecord[] buttons;
	public Vector<Unit> items;
	public Vector<Animation> configs;
	public Vector<int[]> eventQueue;
	public Vector<int[]> gridTable;		
	public Vector<int[]> flagList;

	public Vector[] groupLists;

	public MapData mapData;
	public int[] cachedCounts;

	public BattleManager currentState;
	public Stage[] linkedUnits;
	public app.game.Unit currentJob;
	public int[] cardCounts;
	public Vector commandList;

	public app.game.Unit[] heroes;
	public Difficulty[] blocks;
	public Energy[] beacons;

	public LevelRecord[] levelEntries;

	public TaskRecord[] bases;
	public Task[] events;

	public Milestone[] sectors;
	public Product[] blockers;
	public Blueprint[] doors;
	public GroupRecord[] bitmaps;
	public Effect[] effects;
	public Stage[] bombs;

	public int autoSaveTimer;
	private Flags bonusTimer;	
	private Flags cacheG;
	public Vector gameListeners;
	public int progress;
	public Panel panel;
	/**
	 * These fields start as empty containers, so saving before they are filled writes a count of 0
	 * instead of failing.
	 */
	public Facility[] units = new Facility[0];
	public Vector<ListEntry> bonusList = new Vector<>();
	public Vector<ListEntry> completedOrders = new Vector<>();
	public Vector[] cellUnits = new Vector[0];

	/**
	 * Serializes the live game state into numbered saveData blobs and stores it as record saveSlot
	 * + 1 of record store 0. Every field read here must be non-null except those with explicit
	 * null handling: currentState, currentJob, activeEntry, bonusList and completedOrders.
	 * progress moves in steps of 10, from 0 to 460.
	 */
	@Override
	public final void saveState(boolean autoSave) {
		// 标志位49为1时不进行自动存档
		if (saveData.ints[49] == 1) {
			// The skip applies only to automatic saves; a call with autoSave false always
			// proceeds.
			if(autoSave)
			return;
		}

		ByteArrayOutputStream stream = null;
		RecordStore session = null;
		// This is set before the try block, so the timer restarts even when the save fails.
		autoSaveTimer = 20;
		try {
			progress = 0;
			// 开始进行存档
			saveData.ints[20] = 109;
			archive.ints[18] = 109;
			saveData.longs[0] = timer.now();

			// 保存标志
			saveData.ints[17] = cacheA.value();
			saveData.ints[18] = cacheB.value();
			saveData.ints[34] = cacheC.value();
			saveData.ints[24] = bonusTimer.value();
			saveData.ints[25] = cacheE.value();
			saveData.ints[22] = cacheF.value();
			saveData.ints[23] = cacheG.value();

			progress = 10;
			// This assigns the array itself, so tables[0] and cardCounts share one array
			// afterwards.
			saveData.tables[0].values = cardCounts;

			progress = 20;
			// Any previous contents are dropped here; blob 1 at step 380 is written from this new
			// vector.
			gameListeners = new Vector();
			
			progress = 30;
			stream = new ByteArrayOutputStream();
			// Each array section starts with the full array length, null slots included, but a
			// null slot writes no bytes, so the records follow one another with no marker for the
			// gaps. Every array section below uses this layout except linkedUnits.
			DataIO.write(stream, buttons.length);
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i] != null) {
					buttons[i].writeState(stream);
				}
			}
			saveData.blobs[4] = stream.toByteArray();
			stream.close();

			progress = 40;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, units.length);
			for (int i = 0; i < units.length; i++) {
				if (units[i] != null) {
					units[i].save(stream);
				}
			}
			saveData.blobs[5] = stream.toByteArray();
			stream.close();

			progress = 50;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, events.length);
			for (int i = 0; i < events.length; i++) {
				if (events[i] != null) {
					Task task = events[i];
					// stream.write keeps only the low 8 bits, so a state above 255 or below 0 does
					// not survive; 300 is stored as 44.
					stream.write((byte) task.state);
					DataIO.write(stream, task.done);
					DataIO.write(stream, task.unlocked);
				}
			}
			saveData.blobs[6] = stream.toByteArray();
			stream.close();

			progress = 60;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, sectors.length);
			for (int i = 0; i < sectors.length; i++) {
				if (sectors[i] != null) {
					Milestone milestone = sectors[i];
					stream.write((byte) milestone.status);
					DataIO.write(stream, milestone.changed);
				}
			}
			saveData.blobs[7] = stream.toByteArray();
			stream.close();

			progress = 70;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, blockers.length);
			for (int i = 0; i < blockers.length; i++) {
				if (blockers[i] != null) {
					Product product = blockers[i];
					stream.write((byte) product.state);
					DataIO.write(stream, product.ready);
				}
			}
			saveData.blobs[8] = stream.toByteArray();
			stream.close();

			progress = 80;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, doors.length);
			for (int i = 0; i < doors.length; i++) {
				if (doors[i] != null) {
					stream.write((byte) doors[i].weight);
				}
			}
			saveData.blobs[9] = stream.toByteArray();
			stream.close();

			progress = 90;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, buildings2.length);
			for (int i = 0; i < buildings2.length; i++) {
				if (buildings2[i] != null) {
					buildings2[i].writeState(stream);
				}
			}
			saveData.blobs[10] = stream.toByteArray();
			stream.close();

			progress = 100;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, buildingList.length);
			for (int i = 0; i < buildingList.length; i++) {
				if (buildingList[i] != null) {
					buildingList[i].writeState(stream);
				}
			}
			saveData.blobs[11] = stream.toByteArray();
			stream.close();

			progress = 110;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, bombs.length);
			for (int i = 0; i < bombs.length; i++) {
				if (bombs[i] != null) {
					bombs[i].writeState(stream);
				}
			}
			saveData.blobs[12] = stream.toByteArray();
			stream.close();

			progress = 120;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, beacons.length);
			for (int i = 0; i < beacons.length; i++) {
				if (beacons[i] != null) {
					Energy energy = beacons[i];
					stream.write((byte) energy.type);
					DataIO.write(stream, energy.value);
					DataIO.write(stream, energy.maxValue);
				}
			}
			saveData.blobs[13] = stream.toByteArray();
			stream.close();

			progress = 130;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, heroes.length);
			for (int i = 0; i < heroes.length; i++) {
				if (heroes[i] != null) {
					heroes[i].writeState(stream);
				}
			}
			saveData.blobs[14] = stream.toByteArray();
			stream.close();

			progress = 140;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, blocks.length);
			for (int i = 0; i < blocks.length; i++) {
				if (blocks[i] != null) {
					blocks[i].writeState(stream);
				}
			}
			saveData.blobs[15] = stream.toByteArray();
			stream.close();

			progress = 150;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, levelEntries.length);
			for (int i = 0; i < levelEntries.length; i++) {
				if (levelEntries[i] != null) {
					stream.write((byte) levelEntries[i].loaded);
				}
			}
			saveData.blobs[16] = stream.toByteArray();
			stream.close();

			progress = 160;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, bases.length);
			for (int i = 0; i < bases.length; i++) {
				if (bases[i] != null) {
					TaskRecord taskRecord = bases[i];
					stream.write((byte) taskRecord.selected);
					DataIO.write(stream, taskRecord.index);
					DataIO.write(stream, taskRecord.bonus);
				}
			}
			saveData.blobs[17] = stream.toByteArray();
			stream.close();

			progress = 170;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, bitmaps.length);
			for (int i = 0; i < bitmaps.length; i++) {
				if (bitmaps[i] != null) {
					GroupRecord group = bitmaps[i];
					// The short casts keep 16 bits; a unitCount of 70000 is stored as 4464.
					DataIO.write(stream, (short) group.unitCount);
					DataIO.write(stream, (short) group.rewardId);
				}
			}
			saveData.blobs[18] = stream.toByteArray();
			stream.close();

			progress = 180;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, effects.length);
			for (int i = 0; i < effects.length; i++) {
				if (effects[i] != null) {
					effects[i].write(stream);
				}
			}
			saveData.blobs[19] = stream.toByteArray();
			stream.close();

			progress = 190;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, animations.length);
			for (int i = 0; i < animations.length; i++) {
				if (animations[i] != null) {
					stream.write((byte) animations[i].requiredLevel);
				}
			}
			saveData.blobs[20] = stream.toByteArray();
			stream.close();

			progress = 200;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, frames.length);
			for (int i = 0; i < frames.length; i++) {
				if (frames[i] != null) {
					MapRecord editor = frames[i];
					DataIO.write(stream, (short) editor.selectedIndex);
				}
			}
			saveData.blobs[21] = stream.toByteArray();
			stream.close();

			progress = 210;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, shapes.length);
			for (int i = 0; i < shapes.length; i++) {
				if (shapes[i] != null) {
					Mission mission = shapes[i];
					DataIO.write(stream, (short) mission.amount);
					DataIO.write(stream, mission.count);
				}
			}
			saveData.blobs[22] = stream.toByteArray();
			stream.close();

			progress = 220;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, armyList.size());
			for (int i = 0; i < armyList.size(); i++) {
				armyList.elementAt(i).write(stream);
			}
			saveData.blobs[25] = stream.toByteArray();
			stream.close();

			progress = 230;
			stream = new ByteArrayOutputStream();
			// Blob numbers do not follow step order; each section has a fixed index, so a reader
			// must go by index, not by the order of these steps.
			writeEntityList(stream, items);
			saveData.blobs[23] = stream.toByteArray();
			stream.close();
			progress = 240;
			stream = new ByteArrayOutputStream();
			mapData.write(stream);
			saveData.blobs[24] = stream.toByteArray();
			stream.close();

			progress = 250;
			stream = new ByteArrayOutputStream();
			// With no currentState the blob is zero bytes long rather than a zero count, so a
			// reader has to allow for an empty blob.
			if (currentState != null) {
				currentState.save(stream);
			}
			saveData.blobs[26] = stream.toByteArray();
			stream.close();
			progress = 260;
			stream = new ByteArrayOutputStream();
			// A null list is written as count 0, so it reads back like an empty list.
			if (bonusList == null) {
				DataIO.write(stream, 0);
			} else {
				DataIO.write(stream, bonusList.size());
				for (int i = 0; i < bonusList.size(); i++) {
					bonusList.elementAt(i).writeState(stream);
				}
			}
			saveData.blobs[27] = stream.toByteArray();
			stream.close();

			progress = 270;
			stream = new ByteArrayOutputStream();
			if (completedOrders == null) {
				DataIO.write(stream, 0);
			} else {
				DataIO.write(stream, completedOrders.size());
				for (int i = 0; i < completedOrders.size(); i++) {
					// Only each order's uid is kept; a reader has to match uids back to entries.
					DataIO.write(stream, completedOrders.elementAt(i).uid);
				}
			}
			saveData.blobs[28] = stream.toByteArray();
			stream.close();

			progress = 280;
			stream = new ByteArrayOutputStream();
			// The layout is the cell count, then per cell a unit count and each unit's index.
			// Inner vectors have no null check, and an element that is not a Unit throws and stops
			// the save.
			DataIO.write(stream, cellUnits.length);
			for (int i = 0; i < cellUnits.length; i++) {
				Vector vector = cellUnits[i];
				DataIO.write(stream, vector.size());
				for (int j = 0; j < vector.size(); j++) {
					DataIO.write(stream, ((Unit) vector.elementAt(j)).index);
				}
			}
			saveData.blobs[29] = stream.toByteArray();
			stream.close();

			progress = 290;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, linkedUnits.length);
			for (int i = 0; i < linkedUnits.length; i++) {
				// A null slot is written as -1 so every position keeps its place, unlike the
				// skipped slots in the other array sections.
				if (linkedUnits[i] == null) {
					DataIO.write(stream, -1);
				} else {
					DataIO.write(stream, linkedUnits[i].index);
				}
			}
			saveData.blobs[30] = stream.toByteArray();
			stream.close();

			progress = 300;
			stream = new ByteArrayOutputStream();
			// -1 stands for no current job, as with the null linkedUnits slots.
			DataIO.write(stream, currentJob == null ? -1 : currentJob.index);
			saveData.blobs[31] = stream.toByteArray();
			stream.close();

			progress = 310;
			stream = new ByteArrayOutputStream();
			// Thirteen values per animation in this fixed order; reading must use the same order.
			DataIO.write(stream, configs.size());
			for (int i = 0; i < configs.size(); i++) {
				Animation animation = (Animation) configs.elementAt(i);
				DataIO.write(stream, animation.x);
				DataIO.write(stream, animation.y);
				DataIO.write(stream, animation.progress);
				DataIO.write(stream, animation.frame);
				DataIO.write(stream, animation.type);
				DataIO.write(stream, animation.index);
				DataIO.write(stream, animation.showName);
				DataIO.write(stream, animation.extra);
				DataIO.write(stream, animation.state);
				DataIO.write(stream, animation.startX);
				DataIO.write(stream, animation.startY);
				DataIO.write(stream, animation.targetX);
				DataIO.write(stream, animation.targetY);
			}
			saveData.blobs[32] = stream.toByteArray();
			stream.close();

			progress = 320;
			stream = new ByteArrayOutputStream();
			// Each int array is stored as its length followed by its values, so {4, 7} becomes 2,
			// 4, 7.
			DataIO.write(stream, eventQueue.size());
			for (int i = 0; i < eventQueue.size(); i++) {
				int[] ints = (int[]) eventQueue.elementAt(i);
				DataIO.write(stream, ints.length);
				for (int j = 0; j < ints.length; j++) {
					DataIO.write(stream, ints[j]);
				}
			}
			saveData.blobs[33] = stream.toByteArray();
			stream.close();

			progress = 330;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, gridTable.size());
			for (int i = 0; i < gridTable.size(); i++) {
				int[] ints = (int[]) gridTable.elementAt(i);
				DataIO.write(stream, ints.length);
				for (int j = 0; j < ints.length; j++) {
					DataIO.write(stream, ints[j]);
				}
			}
			saveData.blobs[34] = stream.toByteArray();
						stream.close();

			progress = 340;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, flagList.size());
			for (int i = 0; i < flagList.size(); i++) {
				int[] ints = (int[]) flagList.elementAt(i);
				DataIO.write(stream, ints.length);
				for (int j = 0; j < ints.length; j++) {
					DataIO.write(stream, ints[j]);
				}
			}
			saveData.blobs[35] = stream.toByteArray();
			stream.close();

			progress = 350;
			stream = new ByteArrayOutputStream();
			// There are three levels of counts: the number of lists, then per list its number of
			// arrays, then per array its length before the values.
			DataIO.write(stream, groupLists.length);
			for (int i = 0; i < groupLists.length; i++) {
				Vector vector = groupLists[i];
				DataIO.write(stream, vector.size());
				for (int j = 0; j < vector.size(); j++) {
					int[] ints = (int[]) vector.elementAt(j);
					DataIO.write(stream, ints.length);
					for (int k = 0; k < ints.length; k++) {
						DataIO.write(stream, ints[k]);
					}
				}
			}
			saveData.blobs[36] = stream.toByteArray();
			stream.close();

			progress = 360;
			saveData.blobs[3] = encodeInts(cachedCounts);

			progress = 370;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, commandList.size());
			for (int i = 0; i < commandList.size(); i++) {
				((SaveRecord) commandList.elementAt(i)).write(stream);
			}
			saveData.blobs[2] = stream.toByteArray();
			stream.close();

			progress = 380;
			stream = new ByteArrayOutputStream();
			DataIO.write(stream, gameListeners.size());
			for (int i = 0; i < gameListeners.size(); i++) {
				DataIO.write(stream, (String) gameListeners.elementAt(i));
			}
			saveData.blobs[1] = stream.toByteArray();
			stream.close();

			progress = 390;
			if (activeEntry != null) {
				// indexOf also gives -1 when activeEntry is not in armyList, which reads back the
				// same as no entry. The index refers to the order written to blob 25 above.
				saveData.ints[42] = armyList.indexOf(activeEntry);
			} else {
				saveData.ints[42] = -1;
			}
			progress = 400;
			AppManager appManager = AppManager.login();
			saveData.blobs[0] = appManager.serialize();
			
			// 保存当前时间戳
			progress = 410;
			saveData.longs[2] = currentTime(true);

			progress = 420;
			// Slot 0 goes to record 1, slot 1 to record 2, and so on.
			session = RecordStore.open(0);
			// 存档
			session.writeRecord(saveSlot + 1, saveData.toBytes());

			progress = 430;
			// These archive fields change only after setRecord has returned, so a failed write
			// leaves the slot's listing as it was.
			archive.ints[saveSlot + 6] = 0;
			archive.strings[saveSlot + 3] = "" + timer.now();
			archive.strings[saveSlot + 2] = saveData.strings[0];

			progress = 440;
			saveStatRecords();

			progress = 450;
			progress = 460;
			// This is reached only when every step succeeded. On an exception the blobs keep their
			// bytes until the next save overwrites them.
			for (int i = 0; i < saveData.blobs.length; i++) {
				saveData.blobs[i] = new byte[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		
			// This closes a stream left open when an exception ended a step midway.
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}

			// 释放存储操作
			RecordStore.flush();
			// Release is called only when open succeeded; flush runs in every case.
			if (session != null)
				RecordStore.close();
		}
	}
}
